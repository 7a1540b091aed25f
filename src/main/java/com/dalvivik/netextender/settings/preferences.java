/*
 * Shows the preference screen from an XML resource and turns the proxy entry into a dialog that
 * edits server, port, user and password. The fields are filled from a private shared-preferences
 * file when the dialog opens. They are written back to it when the first button is pressed, and
 * the second button cancels without saving. The static selfActivity field is the context used to
 * inflate and show the dialog.
 */
package com.dalvivik.netextender.settings;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalvivik.netextender.R;
import com.dalvivik.netextender.nxactivity;

public class preferences extends PreferenceActivity {
	

	public static final String PROXY_PREFERENCE_ID = "proxysettings";

	public static final String PROXY_SERVER_KEY = "server";
	public static final String PROXY_PORT_KEY = "port";
	public static final String PROXY_USER_KEY = "user";
	public static final String PROXY_PASSWORD_KEY = "password";

	/**
	 * Set in onCreate and never cleared, so it points to the most recently created instance.
	 */
	static preferences selfActivity;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selfActivity = this;
        
        addPreferencesFromResource(R.xml.preferences);
        
        Preference proxyPref = findPreference(PROXY_PREFERENCE_ID);
        proxyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            
            
            	LayoutInflater inflater = (LayoutInflater) preferences.selfActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
            	final View proxy_dialog = inflater.inflate(R.layout.proxy, (ViewGroup) findViewById(R.id.dlgroot));
        		//initialize
        		EditText server = (EditText) proxy_dialog.findViewById(R.id.proxyserver);
        		EditText port = (EditText) proxy_dialog.findViewById(R.id.proxyport);
        		EditText user = (EditText) proxy_dialog.findViewById(R.id.proxyuser);
        		EditText password = (EditText) proxy_dialog.findViewById(R.id.proxypassword);
        		
        		SharedPreferences customSharedPreference = getSharedPreferences("nxProxySettingsSharedPrefs", MODE_PRIVATE);
        		server.setText(customSharedPreference.getString(PROXY_SERVER_KEY, ""));
        		// A missing port shows as 1080, and the stored int is turned into text for the
        		// field.
        		port.setText(Integer.toString(customSharedPreference.getInt(PROXY_PORT_KEY, 1080)));
        		user.setText(customSharedPreference.getString(PROXY_USER_KEY, ""));
        		password.setText(customSharedPreference.getString(PROXY_PASSWORD_KEY, ""));
            	
            	nxactivity.showNxDialog(preferences.selfActivity, 
            			getString(R.string.configproxy), 
						proxy_dialog, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								// Looks the fields up again through proxy_dialog, which the
								// listener can capture because it is final.
								EditText server = (EditText) proxy_dialog.findViewById(R.id.proxyserver);
								EditText port = (EditText) proxy_dialog.findViewById(R.id.proxyport);
								EditText user = (EditText) proxy_dialog.findViewById(R.id.proxyuser);
								EditText password = (EditText) proxy_dialog.findViewById(R.id.proxypassword);
								
				        		// Blank or non-numeric port text falls back to 1080; e.g. "abc"
				        		// saves 1080 while "8080" saves 8080. Any other parsable int, even
				        		// out of port range, is saved as typed.
				        		int portNum = 1080;
				        		try{
				        			portNum = Integer.parseInt(port.getText().toString());
				        		}
				        		catch(NumberFormatException e){
				        			
				        		}

				        		SharedPreferences customSharedPreference = getSharedPreferences("nxProxySettingsSharedPrefs", MODE_PRIVATE);
				        		SharedPreferences.Editor editor = customSharedPreference.edit();
				        		editor.putString(PROXY_SERVER_KEY, server.getText().toString());
				        		editor.putInt(PROXY_PORT_KEY, portNum);
				        		editor.putString(PROXY_USER_KEY, user.getText().toString());
				        		editor.putString(PROXY_PASSWORD_KEY, password.getText().toString());
								// commit writes all four keys together, synchronously, before the
								// dialog is dismissed.
								editor.commit();
								
								dialog.dismiss();
								
								}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface arg0) {
							}
						});
            		
            	
				
				
				
                // Returning true marks the preference click as handled.
                return true;
            }
        });
    }
}
