/*
 * Shows the about screen, and when its market button is tapped it opens a chooser for a view
 * intent whose URI depends on the compile-time APP_MARKET constant.
 */
package com.velvaro.hicalc.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.velvaro.hicalc.R;

public class AboutActivity extends Activity implements View.OnClickListener {

    private static enum AppMarkets {
        GOOGLE,
        AMAZON
    };
    /**
     * Fixed at compile time; it alone decides which URI onClick builds.
     */
    private static final AppMarkets APP_MARKET = AppMarkets.GOOGLE;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about);
        
        findViewById(R.id.btn_market).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Uri uri = null;
        
        switch(APP_MARKET) {
        case AMAZON:
            uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.himoney");
            break;
        // GOOGLE falls here, so only AMAZON gets the web link.
        default:
            uri = Uri.parse("market://search?q=pname:com.himoney");
            break;
        }
        
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // The chooser lets the user pick which installed app handles the link.
        startActivity(Intent.createChooser(it, getText(R.string.open_market)));
    }
}
