/*
 * Backs a list view with profileItem entries, which are added one at a time or swapped in as a
 * whole list. Checked flags can be toggled one by one or all at once, and each such change calls
 * notifyDataSetInvalidated so the rows are redrawn. Each row is drawn by a profileView, which is
 * reused when the list supplies a recycled view.
 */
package com.dalvivik.netextender.profile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class profileListAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<profileItem> mItems = new ArrayList<profileItem>();
	
	public profileListAdapter(Context context) {
		mContext = context;
	}
	
	public void addItem(profileItem it) {mItems.add(it);}
	/**
	 * Keeps the caller's list by reference, so later addItem and checked changes act on that same
	 * list.
	 */
	public void setListItems(List<profileItem> lit) {mItems = lit;}
	public int getCount() {return mItems.size();}
	public Object getItem(int position) {return mItems.get(position);}
	public void setChecked(boolean value, int position) {
		 mItems.get(position).setChecked(value);
		 notifyDataSetInvalidated();		 
	}
	public boolean getChecked(int position) {
		 return mItems.get(position).getChecked();
	}
	public List<profileItem> getCheckedItems() {
		List<profileItem> items = new ArrayList<profileItem>();		 
		 for (profileItem item : mItems) {
			 if (item.getChecked()) items.add(item);
		 }
		 return items;
	}
	public void selectAll() {
		 for (profileItem item : mItems) {
			 item.setChecked(true);
		 }
		 notifyDataSetInvalidated();
	}
	public void deselectAll() {
		 for (profileItem item : mItems) {
			 item.setChecked(false);
		 }
		 notifyDataSetInvalidated();
	}
	public boolean areAllItemsSelectable() {return true;}
	/**
	 * The row id is just the position, so ids are not stable when the list contents change.
	 */
	public long getItemId(int position) {return position;}

	// Create a View to display the profileView<br>
	// at <code>position</code> in <code>mItems</code>
	public View getView(int position, View convertView, ViewGroup parent) {
		profileItem src = mItems.get(position);
		profileView pv;
		if (convertView == null) {
			pv = new profileView(mContext, src); 
		} 
		else {
			// Assumes every recycled view came from this method, and rebinds it to the new item
			// instead of inflating the layout again.
			pv = (profileView)convertView;
			pv.setProfile(src);
		}
		return pv;
	}
}
