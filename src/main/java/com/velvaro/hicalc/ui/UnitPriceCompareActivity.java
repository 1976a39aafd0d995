/*
 * Compares unit prices of products grouped into sets by measure type (weight, volume, count,
 * length) and shows them in an expandable list, one group per set and one child per item. The sets
 * live in a static list that is loaded from a SQLite database in onCreate only when that list is
 * null, shared with the detail screen through getAllSets, and written back in full in onStop. Each
 * item's per-unit price is converted to a base unit (gram, milliliter, millimeter) so items
 * entered in different units can be sorted, and each item's percent above the cheapest is computed
 * from that sorted order. Context menus delete items or sets, clear a set, or pick one unit in
 * which all of a set's prices are displayed.
 */
package com.velvaro.hicalc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvaro.hicalc.R;
import com.velvaro.hicalc.utils.SystemUtils;
import com.velvaro.hicalc.widget.LocationButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class UnitPriceCompareActivity extends Activity 
	  implements OnClickListener, OnChildClickListener{
	/**
	 * Ordinals matter: they index the unit_type_list string array and are stored as unit_type in
	 * the database, so reordering the constants changes saved data and titles.
	 */
	protected enum UnitType{WEIGHT, VOLUME, EACH, LENGTH};
	
	/**
	 * Natural order is ascending by price_for_cmp, so sorting puts the cheapest item first, which
	 * calcDiffPercent relies on.
	 */
	public static class CompareItem implements Comparable<CompareItem>{
		/**
		 * setValue divides this by 100 when deriving price_per_unit; it is read from the database
		 * as an int.
		 */
		long price;
		double quantity;
		int unit_index;   // index on names of units
		public double loc_lat, loc_long;
		public String loc_address;
		String note;
		
		/**
		 * Price per one of the item's own unit: price 250 with quantity 2 gives 250 / 200 = 1.25.
		 * A zero quantity makes it Infinity, or NaN when price is also 0.
		 */
		double price_per_unit;
		/**
		 * Filled by CompareSet.calcCmpPrice with the price per base unit; it stays 0 until that
		 * runs, since setValue does not set it.
		 */
		double price_for_cmp;  // price can be compared
		/**
		 * Rounded percent above the set's first (cheapest) item, set by calcDiffPercent; 0 marks
		 * the cheapest and any tie with it.
		 */
		int percent_more;
		public CompareItem (long price, double quantity, int u_index, String note,
				double lat, double lon, String addr){
			setValue (price, quantity, u_index, note, lat, lon, addr);
		}

		/**
		 * Recomputes price_per_unit but not price_for_cmp or percent_more, which need the owning
		 * set's type, so calcCmpPrice, a sort and calcDiffPercent are needed afterwards for
		 * ordering and percents to match the new values.
		 */
		public void setValue(long price, double quantity, int unitIndex,
				String note, double lat, double lon, String addr) {
			this.price = price;
			this.quantity = quantity;
			this.unit_index = unitIndex;
			this.note = note;
			this.loc_lat = lat;
			this.loc_long = lon;
			this.loc_address = addr;
			this.price_per_unit = this.price / (this.quantity * 100);
		}

		/**
		 * Uses explicit tests rather than subtraction so fractional differences are not lost; NaN
		 * on either side falls through to 0 (equal).
		 */
		@Override
		public int compareTo(CompareItem other) {
			if (other.price_for_cmp > this.price_for_cmp){
				return -1;
			}else if (other.price_for_cmp < this.price_for_cmp){
				return 1;
			}
			return 0;
		}
	}
	/**
	 * Stored as the tag of each row view so a recycled view can be recognised as built for a group
	 * or for a child row.
	 */
	class ViewHolder{
		boolean isGroupView;
	}
	class GroupHolder extends ViewHolder {
		ImageView ivIndicator;
		TextView tvUnitTitle;
		View btnAdd;
	}
	class ChildHolder extends ViewHolder {
		TextView tvTitle, tvUnitPrice, TvOthers, TvDifPerc;
		View v2ndLine;
	}
	/**
	 * Items of one unit type; the unit indexes of its items and uniform_u_index all point into
	 * mUnitNames.get(type).
	 */
	public static class CompareSet{
		UnitType type;
		List<CompareItem> items;
		int latest_u_index;  // index on names of units
		int uniform_u_index;   // index of unit to display price
		public CompareSet (UnitType t) {
			this.type = t;
			this.latest_u_index = 0;
			this.items = new ArrayList<CompareItem>();
			// -1 means no uniform unit: each item shows its price in its own unit.
			this.uniform_u_index = -1;
		}
		/**
		 * Divides the per-unit price by the unit's size in the base unit, giving price per gram,
		 * milliliter or millimeter; 5.00 per kg gives 5.00 / 1000 = 0.005 per gram. A unit index
		 * outside the listed cases leaves price_for_cmp unchanged.
		 */
		public void calcCmpPrice(CompareItem item){
			switch(this.type){
			case WEIGHT:  // to gram
				switch(item.unit_index){
				case 0: item.price_for_cmp = item.price_per_unit;            // g
						break;
				case 1: item.price_for_cmp = item.price_per_unit / 1000;     // kg
						break;
				case 2: item.price_for_cmp = item.price_per_unit / 28.3495;  //oz
						break;
				case 3: item.price_for_cmp = item.price_per_unit / 453.592;  // lb 
						break;
				}
				break;
			case VOLUME:  // to milliliter
				switch(item.unit_index){
				case 0: item.price_for_cmp = item.price_per_unit;            // ml
						break;
				case 1: item.price_for_cmp = item.price_per_unit / 10;       // cl
						break;
				case 2: item.price_for_cmp = item.price_per_unit / 1000;     // liter
						break;
				case 3: item.price_for_cmp = item.price_per_unit / 29.5735;  // oz 
						break;
				case 4: item.price_for_cmp = item.price_per_unit / 3785.411784 ; // gallon 
				}
				break;
			case EACH:
				item.price_for_cmp = item.price_per_unit;
				break;
			case LENGTH:  // to millimeter
				switch(item.unit_index){
				case 0: item.price_for_cmp = item.price_per_unit;            // mm
									break;
				case 1: item.price_for_cmp = item.price_per_unit / 10;       // cm
					        break;
				case 2: item.price_for_cmp = item.price_per_unit / 1000;     // meter
							break;
				case 3: item.price_for_cmp = item.price_per_unit / 25.4;     // in 
							break;
				case 4: item.price_for_cmp = item.price_per_unit / 304.8;    // ft
							break;
				case 5: item.price_for_cmp = item.price_per_unit / 914.4;    // yard
							break;
					
				}
			}
		}
		/**
		 * Inverse of calcCmpPrice: multiplies a base-unit price by the target unit's size, so
		 * 0.005 per gram becomes 0.005 * 453.592 ≈ 2.27 per lb. An unknown target unit returns 0.
		 */
		private double convertUnitPrice (double price, int target_unit){
			double ret = 0;
			switch(this.type){
			case WEIGHT:  // from gram
				switch(target_unit){
				case 0: ret = price;            // g
						break;
				case 1: ret = price * 1000;     // kg
						break;
				case 2: ret = price * 28.3495;  //oz
					break;
				case 3: ret = price * 453.592;  // lb
					break;
				}
				break;
			case VOLUME:  // from milliliter
				switch(target_unit){
				case 0: ret = price;            // ml
						break;
				case 1: ret = price * 10;       // cl
						break;
				case 2: ret = price * 1000;     // liter
						break;
				case 3: ret = price * 29.5735;  // oz 
						break;
				case 4: ret = price * 3785.411784;           // gallon 
							break;
				}
				break;
			case EACH:
				ret = price;
				break;
			case LENGTH:  // from millimeter
				switch(target_unit){
				case 0: ret = price;            // mm
							break;
				case 1: ret = price * 10;       // cm
							break;
				case 2: ret = price * 1000;     // meter
							break;
				case 3: ret = price * 25.4;     // in 
							break;
				case 4: ret = price * 304.8;    // ft
							break;
				case 5: ret = price * 914.4;    // yard
							break;			
				}
			}
			return ret;
		}
		public void calcDiffPercent(){
			// items are sorted, the first one is the cheapest
			if (items.size() > 0){
				// Precondition: items are sorted by compareTo and each has price_for_cmp computed;
				// an empty set is left untouched.
				CompareItem item_base = items.get(0);
				item_base.percent_more = 0;
				double base_price_for_cmp = item_base.price_for_cmp;
				for (int i=1; i<items.size(); ++i){
					CompareItem citem = items.get(i);
					// Relative difference to the cheapest: with base 0.005 and this item 0.006,
					// (0.006 - 0.005) / 0.005 = 0.2, stored as 20.
					double dblCmp = citem.price_for_cmp - base_price_for_cmp;
					dblCmp /= base_price_for_cmp;
					citem.percent_more = (int)(Math.round(100 * dblCmp));
				}
			}
		}
		/**
		 * Get string of unit price
		 */
		public String getUnitPriceStr (int item_index) {
			CompareItem item = this.items.get (item_index);
			double price = item.price_per_unit;
			int unit_name_index = item.unit_index;
			// An item already in the uniform unit keeps its own per-unit price; otherwise the
			// base-unit price is scaled into the uniform unit, so 0.005 per gram shown in kg
			// becomes 5.00/kg.
			if (uniform_u_index >= 0 && uniform_u_index != item.unit_index){
				price = this.convertUnitPrice(item.price_for_cmp, this.uniform_u_index);
				unit_name_index = uniform_u_index;
			}
			// The unit name array comes from the outer class's static map, which initUnitNames
			// must have filled before any row is drawn.
			return String.format("%.2f/%s", price, mUnitNames.get(type)[unit_name_index]);
	    }	
	}

	/**
	 * Reads the static mSets on each call, so after any change to the sets a notifyDataSetChanged
	 * call is what redraws the list.
	 */
	private class CmpSetExpandableListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mInflater;
        /**
         * Attached to each group's add button; it reads the group position from the button's tag.
         */
        private View.OnClickListener mClickListener;
        private final Drawable mGroupExpanded, mGroupCollapsed, mGroupEmpty;
        
        public CmpSetExpandableListAdapter(Context context, View.OnClickListener listener) {
            mInflater = LayoutInflater.from(context);
            mClickListener = listener;
            mGroupExpanded = context.getResources().getDrawable(R.drawable.group_expanded);
            mGroupCollapsed = context.getResources().getDrawable(R.drawable.group_collapsed);
            mGroupEmpty = context.getResources().getDrawable(R.drawable.group_empty);
        }

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mSets.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are positions, which shift when items are removed; hasStableIds reports false
			// accordingly.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ChildHolder childHolder;
			// Reuses a recycled view only if it was built as a child row; a group row's view is
			// replaced by a fresh inflation. Every convertView is expected to carry a ViewHolder
			// tag set by this adapter.
			if (convertView == null ||
					((ViewHolder)convertView.getTag()).isGroupView){
				convertView = mInflater.inflate(R.layout.unit_price_compare_item, null);
				childHolder = new ChildHolder();
				childHolder.tvTitle = (TextView)convertView.findViewById(R.id.tv_title);
				childHolder.tvUnitPrice = (TextView)convertView.findViewById(R.id.tv_unit_price);
				childHolder.TvOthers = (TextView)convertView.findViewById(R.id.tv_others);
				childHolder.TvDifPerc = (TextView)convertView.findViewById(R.id.tv_dif_percent);
				childHolder.v2ndLine = convertView.findViewById(R.id.rl_2nd_line);
				childHolder.isGroupView = false;
				convertView.setTag(childHolder);
			}else{
				childHolder = (ChildHolder)convertView.getTag();
			}
			CompareSet set = mSets.get(groupPosition);
			CompareItem item = set.items.get(childPosition);
			// First line: price, quantity to three decimals and the name of the unit the item was
			// entered in.
			String tvCmpItemStr = String.format("%s / %.3f%s",
					SystemUtils.FakeFloat.toString(item.price),
					item.quantity, mUnitNames.get(set.type)[item.unit_index]);
			childHolder.tvTitle.setText(tvCmpItemStr);
			childHolder.tvUnitPrice.setText(set.getUnitPriceStr(childPosition));
			// Green marks the cheapest item and any tie with it (percent_more of 0); all others
			// are white.
			int clr = Color.WHITE;
			if (item.percent_more == 0){
				clr = Color.GREEN;
			}
			childHolder.tvUnitPrice.setTextColor(clr);
			// Others
			tvCmpItemStr = LocationButton.getLocationStr(UnitPriceCompareActivity.this, 
					item.loc_lat, item.loc_long, item.loc_address);
			// The second line appears only when there is a percent, a note or a location to show;
			// item.note must be non-null here since its length is read.
			if (item.percent_more > 0 || item.note.length() > 0 || tvCmpItemStr.length() > 0){
				childHolder.v2ndLine.setVisibility(View.VISIBLE);
				// Location text comes first, with the note on a new line below when both exist;
				// with only a location, the string from getLocationStr is kept as is.
				if (item.note.length() > 0 && tvCmpItemStr.length() > 0){
					tvCmpItemStr += "\n" + item.note;
				}else if (item.note.length() > 0){
					tvCmpItemStr = item.note;
				}
				childHolder.TvOthers.setText(tvCmpItemStr);
				// Reused for the percent, left blank for the cheapest item; 20 becomes +20%.
				tvCmpItemStr = "";
				if (item.percent_more > 0){
					tvCmpItemStr = String.format("+%d%%", item.percent_more);
				}
				childHolder.TvDifPerc.setText(tvCmpItemStr);
			}else{
				childHolder.v2ndLine.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mSets.get(groupPosition).items.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mSets.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mSets.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
            // Mirror of getChildView: a recycled child-row view is discarded and a group layout
            // inflated, and the add button's listener is set once per inflated view.
            if (convertView == null ||
            		!((ViewHolder)convertView.getTag()).isGroupView){
                convertView = mInflater.inflate(R.layout.unit_price_compare_set, null);
                GroupHolder groupHolder = new GroupHolder();            
                groupHolder.ivIndicator = (ImageView)convertView.findViewById(R.id.iv_indicator);
                groupHolder.tvUnitTitle = (TextView)convertView.findViewById(R.id.tv_unit_title);
                groupHolder.btnAdd = convertView.findViewById(R.id.btn_add);
                groupHolder.btnAdd.setOnClickListener(mClickListener);
				groupHolder.isGroupView = true;
                convertView.setTag(groupHolder);
            }
            GroupHolder groupHolder = (GroupHolder)convertView.getTag();
            CompareSet set = mSets.get(groupPosition);
            // Empty sets get their own icon whether expanded or not.
            if (set.items.size() == 0){
                groupHolder.ivIndicator.setImageDrawable(mGroupEmpty);
            }else{
            	if (isExpanded){
            		groupHolder.ivIndicator.setImageDrawable(mGroupExpanded);
            	}else{
            		groupHolder.ivIndicator.setImageDrawable(mGroupCollapsed);
            	}
            }
            String strUniformUnit = "";
            if (set.uniform_u_index >= 0){
            	strUniformUnit = " (" + mUnitNames.get(set.type) [set.uniform_u_index] + ")";
            }
            // The title is the type name at the enum's ordinal in unit_type_list, followed by the
            // uniform unit in parentheses when one is chosen.
            String strTypeTitle = getBaseContext().getResources().getStringArray(R.array.unit_type_list)
            	[set.type.ordinal()];
            groupHolder.tvUnitTitle.setText(strTypeTitle + strUniformUnit);
            // Set on every bind because a recycled view can move to another group position; the
            // add-button listener in onCreate reads this tag.
            groupHolder.btnAdd.setTag(groupPosition);
            return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
    }

	/**
	 * Key for the int array {set index, item index} sent to the detail screen, and also for
	 * mSelectedSet in saved instance state.
	 */
	protected static final String CMP_SET_AND_ITEM_INDEX = "cmp set & item index";
	/**
	 * Static so the list outlives a recreated screen and is shared with the detail screen; null
	 * until initCompareSet loads it, and again after onDestroy when finishing.
	 */
	private static List<CompareSet> mSets;
	// The detail screen edits these sets in place.
	public static List<CompareSet> getAllSets() {
		return mSets;
	}
	/**
	 * Item index sent to the detail screen when it is opened from a group's add button rather than
	 * from an existing child.
	 */
	protected static final int INVALID_INDEX = -1;
	/**
	 * Filled once per process from string arrays, one array per UnitType.
	 */
	private static HashMap<UnitType, String[]> mUnitNames = null;
	private ExpandableListView mELVSets;
	/**
	 * Group and child last opened in the detail screen; mSelectedSet is the group expanded in
	 * onActivityResult.
	 */
	private int mSelectedSet = -1, mSelectedItem = -1;
	private static final String TAG="UnitPriceCompareActivity";
	private BaseExpandableListAdapter mListAdapter;      
	/**
	 * Groups the unit entries of the submenu so they can be made exclusively checkable.
	 */
	private static final int SUB_MENU_GROUP_ID = 256;
    private static final int MENU_DEL = Menu.FIRST;
    private static final int MENU_CLEAR = Menu.FIRST + 1;
    private static final int MENU_SUB_MENU = Menu.FIRST + 2;
    /**
     * With Menu.FIRST being 1, these are 4 and 5: unit i gets id MENU_SUB_BASE + i, and the
     * inputed-unit entry maps to 4 - 5 = -1 in onContextItemSelected, the no-uniform-unit value.
     */
    private static final int MENU_SUB_INPUTED_UNIT = Menu.FIRST + 3;
    private static final int MENU_SUB_BASE = Menu.FIRST + 4;
    /**
     * Group and child pressed for the open context menu, kept from onCreateContextMenu until
     * onContextItemSelected; a child of -1 means the group itself.
     */
    private int mSelectedGroup;
    private int mSelectedChild;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unit_price_compare);
		// A recreated screen still expands the set that the detail screen returns to.
		if (savedInstanceState != null)
			mSelectedSet = savedInstanceState.getInt(CMP_SET_AND_ITEM_INDEX, -1);
		
		// for Admob
		SystemUtils.InsertAdMob(this);

		// Unit names must exist before the adapter binds any row; sets are loaded only if the
		// static list is null.
		initUnitNames ();
		initCompareSet ();
		
		findViewById(R.id.btn_new_set).setOnClickListener(this);
		findViewById(R.id.btn_reset_all).setOnClickListener(this);

        mELVSets = (ExpandableListView)findViewById(R.id.unit_price_sets);
        // Removes the built-in arrow; getGroupView draws its own indicator image.
        mELVSets.setGroupIndicator(null);
        
        // The add button opens the detail screen for its set with INVALID_INDEX as the item index
        // and remembers the set so onActivityResult expands it.
        mListAdapter = new CmpSetExpandableListAdapter(
                this,
                new OnClickListener() {
					public void onClick(View v) {
						mSelectedSet = (Integer)v.getTag();
						Intent it = new Intent();
						it.setClass(UnitPriceCompareActivity.this, UnitPriceDetailActivity.class);
						it.putExtra(CMP_SET_AND_ITEM_INDEX, new int []{mSelectedSet, INVALID_INDEX});
						startActivityForResult(it, 0);
					}
                }
		);
        mELVSets.setAdapter(mListAdapter);
        // The activity builds the menu itself in onCreateContextMenu.
        mELVSets.setOnCreateContextMenuListener(this);
        mELVSets.setOnChildClickListener(this);
	}

	private void initUnitNames() {
		// Later activity instances reuse the static map.
		if (mUnitNames == null){
		mUnitNames = new HashMap<UnitType, String []>();
		mUnitNames.put(UnitType.WEIGHT, getResources().getStringArray(R.array.weight_unit_list));
		mUnitNames.put(UnitType.VOLUME, getResources().getStringArray(R.array.volume_unit_list));
		mUnitNames.put(UnitType.EACH, getResources().getStringArray(R.array.each_unit_list));
		mUnitNames.put(UnitType.LENGTH, getResources().getStringArray(R.array.length_unit_list));
		}
		
	}

	/**
	 * Loads only when no list survives in the static field, so a recreated screen keeps its
	 * in-memory edits.
	 */
	private void initCompareSet() {
	if (mSets == null){	
		try{
		  // Load set data from database
		  UPC_DBHelper upcDBOpenHelper = new UPC_DBHelper(this);
		  SQLiteDatabase database = upcDBOpenHelper.getReadableDatabase();
		  mSets = upcDBOpenHelper.loadCmpSets (database);
		  upcDBOpenHelper.close();
		  
		  // Calculate price for compare and percent more
		  for (CompareSet set : mSets) {
			// Base-unit prices must be set before the sort and percents below, since loaded items
			// start with price_for_cmp of 0.
			for (CompareItem item: set.items){
				set.calcCmpPrice(item);
			}
			Collections.sort(set.items);
			set.calcDiffPercent();
		  }
		  
		}catch(SQLiteException e){
			// Any database error while loading falls back to an empty list, which the check below
			// fills with default sets.
			mSets = new ArrayList<CompareSet>();
		}
	}
	  // A first run, a failed load or a saved empty list all start with one empty set per
	  // UnitType, in enum order.
	  if (mSets.size() == 0){	
         // Add set 
         for (UnitType t:UnitType.values()){
         	mSets.add(new CompareSet(t));
         }
      }
	}

	/**
	 * Writes the whole list on every stop so edits from this screen and the detail screen persist;
	 * saveCmpSets replaces all stored rows.
	 */
	@Override
	protected void onStop() {
	  	// update database 
	  	UPC_DBHelper upcDBOpenHelper = new UPC_DBHelper(this);
	  	SQLiteDatabase database = upcDBOpenHelper.getWritableDatabase();
	  	upcDBOpenHelper.saveCmpSets(database, mSets);
	  	upcDBOpenHelper.close();
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the set index is kept; onCreate reads it back so the return from the detail screen
		// expands the right group.
		outState.putInt(CMP_SET_AND_ITEM_INDEX, mSelectedSet);
	}

	@Override
	protected void onDestroy() {
		// Released only when the screen is left. A recreated screen keeps the sets, with what the
		// detail screen saved into them meanwhile; else the next onCreate reloads from the database.
		if (isFinishing()) {
			mSets.clear();
			mSets = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// Delete is offered for both groups and children; the other entries only for groups.
		menu.add(0, MENU_DEL, 0, this.getText(R.string.g_btn_del));
		ExpandableListContextMenuInfo info=(ExpandableListContextMenuInfo)menuInfo;
		// Kept in fields because onContextItemSelected receives only the menu item.
		mSelectedGroup = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		if (ExpandableListView.getPackedPositionType(info.packedPosition) ==
				ExpandableListView.PACKED_POSITION_TYPE_GROUP){
			menu.add(0, MENU_CLEAR, 0, this.getText(R.string.clear_one_cmp_set));
			// add submenu for unit
			SubMenu subMenu = menu.addSubMenu(0, MENU_SUB_MENU, 0, R.string.unify_unit_type);
			// Entry for showing each item in its own unit; its order 0 puts it before the unit
			// entries, which take orders 1 to n.
			subMenu.add(SUB_MENU_GROUP_ID, MENU_SUB_INPUTED_UNIT, 0, R.string.use_inputed_unit);
			CompareSet set = mSets.get(mSelectedGroup);
			String units[] = mUnitNames.get(set.type);
			for (int i=0; i<units.length; ++i){
				subMenu.add(SUB_MENU_GROUP_ID, MENU_SUB_BASE + i, i+1, units[i]);
			}
			subMenu.setGroupCheckable(SUB_MENU_GROUP_ID, true, true);
			// uniform_u_index + 1 maps -1 to the inputed-unit entry at position 0 and unit i to
			// position i + 1.
			MenuItem item = subMenu.getItem(set.uniform_u_index + 1);
			item.setChecked(true);
			
			// -1 tells onContextItemSelected that the whole set is targeted.
			mSelectedChild = -1;
		}else{
			mSelectedChild=ExpandableListView.getPackedPositionChild(info.packedPosition);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id){
		case MENU_DEL: // delete one item from a set
			if (mSelectedChild < 0){	// whole set
				mSets.remove(mSelectedGroup);
			}else{
				mSets.get(mSelectedGroup).items.remove(mSelectedChild);
				// Removing the cheapest item changes the base of every percent, so they are
				// recomputed from the new first item; removing any other item leaves the order and
				// the base as they were.
				if (mSelectedChild == 0)
					mSets.get(mSelectedGroup).calcDiffPercent();
			}
			break;
		case MENU_CLEAR: // clear items of current group
			// The emptied set stays in the list and is shown with the empty icon.
			mSets.get(mSelectedGroup).items.clear();
			break;
		case MENU_SUB_MENU:
			// Choosing the submenu entry only opens the submenu; nothing changes.
			return true;
		default:
			// Any other id is a submenu entry: MENU_SUB_BASE + i gives unit index i, and the
			// inputed-unit entry gives -1.
			mSets.get(mSelectedGroup).uniform_u_index = id - MENU_SUB_BASE;
		}
		// Redraws from mSets; changes reach the database only in onStop.
		mListAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public void onClick(View v) {
		// Only two buttons register this listener, so anything other than the new-set button is
		// taken as the reset button.
		if (v.getId() != R.id.btn_new_set){	// Reset All
			mSets.clear ();
			// Reset discards all sets and items, restoring one empty set per type as on a first
			// run.
			for (UnitType t:UnitType.values()){
	         	mSets.add(new CompareSet(t));
	         }
			mListAdapter.notifyDataSetChanged();
			return;
		}
		// New Set
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// items
		ArrayAdapter<CharSequence> adapter =
				ArrayAdapter.createFromResource(this, R.array.unit_type_list, R.layout.simple_list_item);
		builder.setTitle(R.string.cmp_set_dlg_title).setAdapter(adapter, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				// The dialog's rows come from unit_type_list, so the row index is taken as the
				// enum ordinal.
				mSets.add(new CompareSet(UnitType.values()[which]));
				mListAdapter.notifyDataSetChanged();
			}
		}).show();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Stored so onActivityResult knows which group to expand after the detail screen returns.
		mSelectedSet = groupPosition;
		mSelectedItem = childPosition;
		Intent it = new Intent();
		it.setClass(this, UnitPriceDetailActivity.class);
		it.putExtra(CMP_SET_AND_ITEM_INDEX, new int []{mSelectedSet, mSelectedItem});
		startActivityForResult(it, 0);
		// Returning true marks the click as handled.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen edits mSets in place, so any non-cancel result needs only a redraw and
		// the group expansion; mSelectedSet may have been restored from instance state if this
		// screen was recreated.
		if (resultCode != RESULT_CANCELED){
			mELVSets.expandGroup(mSelectedSet);
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Stores sets in CMP_SETS with _id equal to the list position, and items in CMP_ITEMS tied to
	 * their set by set_id holding that same position.
	 */
	private class UPC_DBHelper extends SQLiteOpenHelper{
		private static final String DB_NAME = "upc.db";
		private static final int DB_VERSION = 2;
		/**
		 * Column order shared by the item INSERT in saveCmpSets and the SELECT in loadCmpSets,
		 * whose getters read by position.
		 */
		private final String ITEM_FIELDS = "set_id, price, quantity, uindex, loc_lat, loc_lon, loc_addr, note";

		public UPC_DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try{
				// A failure to create the tables is reported with a toast rather than thrown.
				db.execSQL("CREATE TABLE CMP_SETS (_id integer, unit_type integer, latest_uindex integer, uniform_uindex integer)");
				db.execSQL("CREATE TABLE CMP_ITEMS (set_id integer, price integer, quantity real, uindex integer, loc_lat real, loc_lon real, loc_addr text, note text)");
			}catch (SQLiteException e){
				Toast.makeText(UnitPriceCompareActivity.this, 
						UnitPriceCompareActivity.this.getText(R.string.err_database).toString(), 
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			Log.d(TAG, String.format("onUpgrade: v%d to v%d", oldVersion, newVersion));
			// Version 1 tables lacked uniform_uindex; the default of -1 gives upgraded sets no
			// uniform unit.
			if (oldVersion < 2){
				db.execSQL("ALTER TABLE CMP_SETS ADD uniform_uindex INTEGER DEFAULT -1");
			}
		}
		/**
		 * Load all comparison sets from database
		 */
		public ArrayList<CompareSet> loadCmpSets(SQLiteDatabase database) {
			ArrayList<CompareSet> cmpSets = new ArrayList<CompareSet>();
			// Ordered by _id so each set's list index equals the position it was saved at, which
			// item rows refer to; unit_type is an enum ordinal.
			Cursor c = database.rawQuery("SELECT unit_type, latest_uindex, uniform_uindex FROM CMP_SETS ORDER BY _id", null);
			// On an empty result the cursor is already after the last row, so the loop body never
			// runs.
			c.moveToFirst();
			
  	  	    while (!c.isAfterLast()){
  	  	    	int type = c.getInt(0);
  	  	    	CompareSet set = new CompareSet(UnitType.values()[type]);
  	  	    	set.latest_u_index = c.getInt(1);
  	  	    	set.uniform_u_index = c.getInt(2);
  	  	    	set.items = new ArrayList<CompareItem>();
  	  	    	cmpSets.add(set);
  	  	    	c.moveToNext();
  	  	    }
  	  	    c.close();
  	  	    
  	  	    // Load compare items
  	  	    c = database.rawQuery("SELECT " + ITEM_FIELDS + " FROM CMP_ITEMS", null);
  	  	    c.moveToFirst();
			
  	  	    while (!c.isAfterLast()){
  	  	    	// set_id is used directly as a list index, so this relies on saved _id values
  	  	    	// running 0 to n-1 as saveCmpSets writes them.
  	  	    	int set_pos = c.getInt(0);
  	  	    	int price = c.getInt(1);
  	  	    	double quantity = c.getDouble(2);
  	  	    	int u_index = c.getInt(3);
  	  	    	double lat = c.getDouble(4);
  	  	    	double lon = c.getDouble(5);
  	  	    	String addr = c.getString(6);
  	  	    	String note = c.getString(7);
  	  	    	CompareItem item = new CompareItem (price, quantity, u_index, note, lat, lon, addr);
  	  	    	// Add to set list
  	  	    	cmpSets.get(set_pos).items.add(item);
  	  	    	c.moveToNext();
  	  	    }
  	  	    c.close();
			return cmpSets;
		}

		/* Save all compare sets and items
		 * 
		 */
		public boolean saveCmpSets(SQLiteDatabase database, List<CompareSet> sets) {
			boolean ret = true;
			// All deletes and inserts run in one transaction; if any statement throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back, leaving the
			// previous rows in place and returning false.
			database.beginTransaction();
            try{
              database.execSQL("DELETE FROM CMP_SETS");
              database.execSQL("DELETE FROM CMP_ITEMS");
              for (int i=0; i<sets.size(); ++i){
            	CompareSet set = sets.get(i);
            	// _id is the list position i, the same value written to each item's set_id below.
            	database.execSQL("INSERT INTO CMP_SETS (_id, unit_type, latest_uindex, uniform_uindex) " +
            			"VALUES " + String.format("(%d, %d, %d, %d)", i, set.type.ordinal(),
            					set.latest_u_index, set.uniform_u_index));
                for (CompareItem item : set.items){
                	// Double.toString does not depend on locale, so the quantity always uses a
                	// dot; the location helper must yield the three values for loc_lat, loc_lon
                	// and loc_addr to match the eight columns, and the note is quoted after
                	// passing through getSqlSafeString.
                	database.execSQL(
                			String.format("INSERT INTO CMP_ITEMS (%s) VALUES (%s)",
                					ITEM_FIELDS,
                					String.format("%d, %d, %s, %d, %s, '%s'", i, item.price, Double.toString(item.quantity),
                							item.unit_index,
                							SystemUtils.getLocLLISqlStr(item.loc_lat, item.loc_long, item.loc_address, false),
                							SystemUtils.getSqlSafeString(item.note))
                					));
                }
              }
              database.setTransactionSuccessful();
            } catch (SQLiteException e){
            	Log.e(TAG, "saveCmpSets() failed");
            	ret = false;
            }
            database.endTransaction();
            return ret;
		}
		
	}

}
