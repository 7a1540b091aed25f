package com.dalvivik.netextender;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.dalvivik.android.ui.INPage;
import com.dalvivik.android.ui.INPageManager;
import com.dalvivik.android.ui.NPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class loginPage extends NPage
{
	private AutoCompleteTextView server;
	private EditText user;
	private EditText password;
	private EditText domain;
	private Spinner  options;
	private nxAgent.nxProfile[] profiles;
	private nxactivity nx_activity;
	
	/* This constructor is used by the layout inflater */
	public loginPage (Context context, AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}
	public loginPage (Context context) { 
		super(context);
		init(context);
	}
	protected void init(Context context)
	{
		// The context must be an nxactivity, or this cast throws ClassCastException. Both
		// constructors come through here, so the activity is set before any page callback.
		nx_activity = (nxactivity)context;
		
		super.init(context);
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	@Override
	public void createNPage (INPageManager page_manager)
	{
		super.createNPage(page_manager);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		inflater.inflate(R.layout.login, this, true);

		server = (AutoCompleteTextView)findViewById(R.id.serverlist);
		/* without the following, the full list would not show until a character is pressed from the input */
		server.setThreshold(0);
		user = (EditText)findViewById(R.id.username);
		password = (EditText)findViewById(R.id.password);
		domain = (EditText)findViewById(R.id.domainlist);
		options = (Spinner)findViewById(R.id.loginoptions);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getContext(), R.array.loginoptions, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		options.setAdapter(adapter);


		server.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The drop-down filters its rows by the text typed, so the row itself names its
                // profile. Choosing a server fills in its other fields.
                loadProfile(((profileHash)adapterView.getItemAtPosition(i)).profile);
            }
        });
		
		server.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(final View v, boolean hasFocus) {
				if (hasFocus) {
					/* Tapping on the input field will show the full drop down menu list */
					if (server.getText().length() == 0)
					{
						server.showDropDown();
					}
				} else {
					server.dismissDropDown();
				}
			}
		});
	}
	@Override
	public String getActionBtnText()
	{
		return getContext().getString(R.string.connect);
	}
	
	@Override 
	public void onAction(int action)
	{ 
		/* Hide software keyboard */
		InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(getWindowToken(), 0);

		super.onAction(action);
		
		// Only NPA_NEXT builds a profile and connects; other actions get just the keyboard hiding
		// and the base handling.
		if (action == nxactivity.NPA_NEXT)
		{ 
			/* Construct the profile object with information from Login page */
			nxAgent.nxProfile profile = nxApp.nx_agent.new nxProfile();
			profile.server   = server.getText().toString();
			profile.user     = user.getText().toString();
			profile.password = password.getText().toString();
			profile.domain   = domain.getText().toString();

			/* save options */
			int position = options.getSelectedItemPosition();
			// Spinner position 0 saves the password and the user, position 1 the user, and any
			// other position nothing. loadProfile picks positions in the same order, so the
			// spinner array and these actions must change together.
			if (0 == position) {
				nxApp.profile_save_action = nxAgent.nxIPCProto.PROFILE_ACTION_SAVE_PASSWORD | nxAgent.nxIPCProto.PROFILE_ACTION_SAVE_USER;
			}
			else if (1 == position) {
				nxApp.profile_save_action = nxAgent.nxIPCProto.PROFILE_ACTION_SAVE_USER;
			}
			else {
				nxApp.profile_save_action = 0;
			}

			/* log into server */
			try {
				/* connect to the server with options */
				nxApp app = (nxApp)nx_activity.getApplication();
				nxApp.prefs prefs = app.nx_prefs;
				nxAgent.nxProxySettings proxy_settings = nxApp.nx_agent.new nxProxySettings();

				//update latest prefs
				prefs.load();
				proxy_settings.fromPrefs(prefs.proxy);
				
				//force to set the latest proxy settings into agent
				nxApp.nx_agent.setProxySettings(proxy_settings);
				
				//reset cached engine status to force state update event.
				app.engineStatus_thread.resetCachedEngineStatus();
				
				nxApp.nx_agent.connect(profile);
				// Set only when connect returns without throwing.
				nxApp.fresh_connect = true;
			}
			catch (Throwable t)
			{
				/* jump into info page */
				INPage nextpage = manager.gotoNextPage(nxactivity.NPA_ERROR);
				if (nextpage != null) {
					nextpage.setPageInfo(getContext().getString(R.string.error),getContext().getString(R.string.connectError)+t.getMessage());
				}
			}
			
			
		}
	}

	@Override
	public int onMessage(Message msg)
	{ 
		// A nonzero result from the base class means the message was already handled, so the
		// checks below are skipped.
		int result = super.onMessage(msg);
		
		/* all additional errors will jump into info page */
		if ((0 == result) && (nxApp.NM_SERVICE_SYNC_ERROR_MSG == msg.what))
		{ 
			INPage nextpage = manager.gotoNextPage(nxactivity.NPA_FATAL);

			/* displaying the error */
			if (nextpage != null) {
				nextpage.setPageInfo(getContext().getString(R.string.error),getContext().getString(R.string.serviceSyncError));
			}
			result = 1; //handled;
		}
				
		if (0 == result)
		{
			if (nxApp.NM_PROFILES_UPDATE_MSG == msg.what) 
			{ /* update the profile info */
				refreshProfiles();
				result = 1; //handled;
			}
		}
		return result;
	}
	
	private class profileHash extends HashMap<String,String>
	{
		private static final long serialVersionUID = 2494036022758633375L;
		private nxAgent.nxProfile profile;

		public void addProfile(nxAgent.nxProfile profile){
			this.profile = profile;
			put("server",profile.server);
			put("hint", nxAgent.getProfileHint(profile));
		}
		
		public String toString(){
			return get("server");
		}
	}
	
	/**
	 * Selects position 0 when a password is stored, 1 when only the password is empty, and 2 when
	 * user and password are both empty. profile.user and profile.password must not be null.
	 */
	private void loadProfile(nxAgent.nxProfile profile)
	{
		user.setText(profile.user);
		password.setText(profile.password);
		domain.setText(profile.domain);

		options.setSelection(0);
		if (0 >= profile.password.length()) {
			if (0 >= profile.user.length())
				options.setSelection(2);
			else options.setSelection(1);
		}
	}
	
	private void refreshProfiles()
	{ 
		String default_profile_id = "";
		/* query default profile - IPC */ 
		/* the IPC-based service and agent may not be ready at this time, so handle the exception here! */
		try { /* query default profile from service */
			default_profile_id = nxApp.nx_agent.queryDefaultProfile();
		}
		catch (Throwable t) { Log.e(nxApp.LOG_TAG,"Fail to query default profile from service - "+t.getMessage());}

		/* get the profile info */
		profiles = new nxAgent.nxProfile[0];
		List<profileHash> fillMaps = new ArrayList<profileHash>();
		int default_item_pos = -1;
		try {
			profiles = nxApp.nx_agent.queryProfiles();
			for(int i=0; i<profiles.length; i++)
			{
				profileHash map = new profileHash();
				map.addProfile(profiles[i]);
				fillMaps.add(map);
				
				// When several profiles match the default key, the last one wins. If the default
				// query failed, the key keeps its initial value.
				if (0 == default_profile_id.compareTo(nxAgent.getProfileID(profiles[i]))) {
					default_item_pos = i;
				}
			}
		}
		catch (Throwable t) {Log.e(nxApp.LOG_TAG,"Fail to query profiles from service - "+t.getMessage());}

		String[] from = { "server","hint" };
		SimpleAdapter profiles_adapter = new SimpleAdapter( 
				getContext(), 
				fillMaps, 
				R.layout.profileitem, 
				from, 
				new int[] {R.id.profileserver, R.id.profilehint});
		server.setAdapter(profiles_adapter);
		
		// Without a matching default, the server and other fields are left as they were.
		if (0 <= default_item_pos)
		{
			server.setText(profiles[default_item_pos].server);
			server.setListSelection(default_item_pos);
			
			loadProfile(profiles[default_item_pos]);
		}
	}
	
	@Override
	public void preDisplayPage()
	{
		super.preDisplayPage();
		
		// The save action is reset each time the page is shown, so only the spinner choice made in
		// onAction sets it.
		nxApp.profile_save_action = 0;
		
		/* slowly update the engine status */
		nxApp app = (nxApp)nx_activity.getApplication();
		// While this page shows, engine status is polled every 1000 ms; exitPage restores the 150
		// ms busy interval.
		app.setEngineStatusUpdateInterval(nxApp.LAZY_UPDATE_INTERVAL);
		
		refreshProfiles();
	}
	@Override
    public void exitPage() {
        super.exitPage();

        nxApp app = (nxApp)nx_activity.getApplication();
        app.setEngineStatusUpdateInterval(nxApp.BUSY_UPDATE_INTERVAL);
    }
}
