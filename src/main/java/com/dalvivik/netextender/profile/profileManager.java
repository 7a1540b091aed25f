/*
 * Lists the profiles reported by the shared nx agent and lets the user check rows by tapping.
 * Checked profiles, a single profile or all profiles can then be removed through the options menu
 * or a long-press context menu. Both menus share one inflate routine, one item handler and one
 * prepare routine. After each removal the adapter is rebuilt from a fresh agent query, which also
 * clears every checked flag. The adapter is first created in onStart, so the click and menu
 * callbacks rely on onStart having run.
 */
package com.dalvivik.netextender.profile;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvivik.netextender.R;
import com.dalvivik.netextender.nxAgent;
import com.dalvivik.netextender.nxApp;

public class profileManager extends ListActivity {
	

	private ListView mListView;
	private profileListAdapter pla;
	
	/**
	 * Builds a new adapter on each call. If the query throws, the error is only logged and an
	 * empty or partly filled list is shown.
	 */
	private void refreshProfiles() {
		pla = new profileListAdapter(this);
		
		//add profiles
		try{
			nxAgent.nxProfile[] profiles = nxApp.nx_agent.queryProfiles();
			for (nxAgent.nxProfile profile : profiles) {
				// Each profile's server becomes the row text and getProfileHint its hint, and
				// every row starts unchecked.
				pla.addItem(new profileItem(profile.server, nxAgent.getProfileHint(profile), false));
			}
		}
		catch (Throwable t){
			Log.e(nxApp.LOG_TAG, "Fail to query profiles from service - " + t.getMessage());
		}		

		setListAdapter(pla);
	}
	@Override
	/** Called when the activity is first created. */ 
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.profiles);
		//make profiles
		mListView = getListView();
		mListView.setItemsCanFocus(false);
		registerForContextMenu(mListView);
		setResult(RESULT_OK);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		refreshProfiles();
	}	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Flips the tapped row's checked flag, and the adapter's invalidation redraws its
		// checkbox.
		pla.setChecked(!pla.getChecked(position), position);
		super.onListItemClick(l, v, position, id);
	}
	private boolean PMCreateMenu(Menu menu, int menuid){

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(menuid, menu);
		return true;
	}
	
	private boolean onPMItemSelected(MenuItem item){
		boolean bRet = false;
		AdapterView.AdapterContextMenuInfo menuInfo;
		
		// Options-menu and context-menu ids for the same action share a case, so both menus route
		// here. An unknown id leaves bRet false, so the caller falls back to the superclass.
		switch (item.getItemId()) {
		case R.id.pcmiremove:
		case R.id.pmiremove:			
			for (profileItem profile_it : pla.getCheckedItems()){
				// The id is the upper-cased text, the hint in parentheses and a trailing '\0'
				// char; e.g. text "abc" and hint "h" give "ABC(h)" followed by '\0'.
				String strID = profile_it.getText().toUpperCase() + "(" + profile_it.getHint() + ")" + '\0';
				try{
					nxApp.nx_agent.removeProfile(strID);
				}
				catch (Throwable t){
					Log.e(nxApp.LOG_TAG, "Fail to remove profile - " + strID + " - " + t.getMessage());
				}
			}
			// A failed removal is only logged, and the list is refreshed once after all attempts,
			// showing whatever the agent still reports.
			refreshProfiles();
			bRet = true;
			break;
		case R.id.pcmiremoveall:
		case R.id.pmiremoveall:
			try{
				nxApp.nx_agent.removeAllProfiles();
			}
			catch (Throwable t){
				Log.e(nxApp.LOG_TAG, "Fail to remove all profiles - " + t.getMessage());
			}
			refreshProfiles();
			bRet = true;
			break;
		case R.id.pcmiremovethis:
			try {
				menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();				
			} catch (ClassCastException e) {
				Log.e(nxApp.LOG_TAG, "bad menuInfo", e);				
				bRet = false;
				break;
			}
			// menuInfo.position is the long-pressed row, regardless of which rows are checked.
			profileItem profile_it = (profileItem) pla.getItem(menuInfo.position);
			String strID = profile_it.getText().toUpperCase() + "(" + profile_it.getHint() + ")" + '\0';
			try{
				nxApp.nx_agent.removeProfile(strID);
			}
			catch (Throwable t){
				Log.e(nxApp.LOG_TAG, "Fail to remove profile - " + strID + " - " + t.getMessage());
			}
			refreshProfiles();
			bRet = true;
			break;	
		case R.id.pmiclose:
			finish();
			bRet = true;
			break;
		}
		return bRet;		
	}
	
	/**
	 * Shows remove-all only when the list has rows, and remove only when at least one row is
	 * checked. is_context picks which menu's ids to look up, so the inflated menu must contain
	 * both ids for that flavour.
	 */
	public boolean onPreparePMMenu(Menu menu, boolean is_context)
	{
		if (pla.getCount() <= 0) {
			menu.findItem(is_context ? R.id.pcmiremoveall:R.id.pmiremoveall).setVisible(false).setEnabled(false);
		}
		else {
			menu.findItem(is_context ? R.id.pcmiremoveall:R.id.pmiremoveall).setVisible(true).setEnabled(true);
		}
		if (pla.getCheckedItems().isEmpty()){
			menu.findItem(is_context ? R.id.pcmiremove:R.id.pmiremove).setVisible(false).setEnabled(false);
		}
		else {
			menu.findItem(is_context ? R.id.pcmiremove:R.id.pmiremove).setVisible(true).setEnabled(true);
		}
		return true;		
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return PMCreateMenu(menu, R.menu.profilemenu);
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean bRet = onPMItemSelected(item);
		if (!bRet){
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return onPreparePMMenu(menu, false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
	        View v,
	        ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		PMCreateMenu(menu, R.menu.profilecontextmenu);
		onPreparePMMenu(menu, true);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(((profileItem)pla.getItem(info.position)).getText());
		} catch (Throwable e) {
			Log.e(nxApp.LOG_TAG, "bad menuInfo", e);
			// On a bad menuInfo the header stays unset and the item with id 0 is removed.
			menu.removeItem(0);
		}

	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean bRet = onPMItemSelected(item);
		if (!bRet){
			bRet = super.onContextItemSelected(item);
		}
		return bRet;
	}



}
