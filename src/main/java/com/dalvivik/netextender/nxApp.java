package com.dalvivik.netextender;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalvivik.android.ncl.sysHelper;
import com.dalvivik.netextender.statusUpdatePage.nxEngineStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
* Android application object.  This class handles the initialization of the
* netextender application. It creates the agent object and a thread to continually query
*  the service status, forwarding status updates to the main activity.
*/
public class nxApp extends Application {
	// application level message type 
	static final int NM_SERVICE_SYNC_MSG            = 1000;
	static final int NM_SERVICE_SYNC_ERROR_MSG      = 1001;
	static final int NM_ENGINESTATUS_SYNC_MSG       = 1002;
	static final int NM_SERVICE_NO_PRIVILEGE_MSG    = 1003;
	static final int NM_SERVICE_START_ERROR_MSG     = 1004;
	static final int NM_INIT_UPDATE_MSG             = 1005;
	static final int NM_PROFILES_UPDATE_MSG         = 1006;
	static final int NM_EXPORT_LOG_MSG              = 1007;
	static final int NM_NO_CONNECTION               = 1008;

	// native binaries management - deploy or run
	static final String SERVICE_PATH  = "/data/data/com.dalvivik.netextender/";
	public static final String LOG_TAG  = "NetExtender.nxclient";

	public static final int LOG_LEVEL = Log.INFO;
	
	static final String SERVICE_VERSION_SUFFIX = ".5.5.24";
	
	static final String SERVICE_FILENAME = "nxservd";
	static final String HELPER_FILENAME = "nxhelper";
	static final String ON_DEVICE_HELPER_FILENAME = SERVICE_PATH+HELPER_FILENAME;
	static final String OPTION_FILENAME = "nxppp";
	
	static final int FILE_COPY_BUFFER_SIZE = 4096;
	static final String ON_DEVICE_SERVICE_FILENAME = SERVICE_PATH+SERVICE_FILENAME;
	static final String ON_DEVICE_OPTION_FILENAME = SERVICE_PATH+OPTION_FILENAME;

	/* agent thread update interval (milli-second) */
	public static final int BUSY_UPDATE_INTERVAL = 150;
	public static final int LAZY_UPDATE_INTERVAL = 1000;
	public static final int LOOSE_UPDATE_INTERVAL = 500;
	
	public static final int PWD_EXPIRE_WARNING_DAYS = 15;
    public static nxactivity main_activity;

	/* indicates a fresh connection. */
	public static boolean fresh_connect = false;
	
	public static final nxAgent nx_agent = new nxAgent();
	public static final nxNetworkListener nx_netlistener = new nxNetworkListener();

	/* application preferences variables */
	public prefs nx_prefs = new prefs();
	
	public static String notification_content_text = "";
	/**
	 * Set by the login page and sent to the service once per connection by the sync thread.
	 */
	public static int profile_save_action = 0;
	
	public static boolean bServiceReady = false;
	public static int current_engine_state  = 0;
	public static int current_engine_step   = 0;
	public static int current_engine_status = 0;
	
	public final serviceSyncThread engineStatus_thread = new serviceSyncThread();
	/**
	 * The interval is read on every polling pass, so a change takes effect after the current
	 * sleep.
	 */
	public void setEngineStatusUpdateInterval(int milliseconds) { engineStatus_thread.setQueryInterval(milliseconds); };
	
	public NotificationManager mNM;
	private PendingIntent contentIntent;
	private Notification notification;
	
	public void onCreate()
	{
		// Preferences are loaded and the interval set before the thread starts; the thread then
		// waits on bHold before doing any service work.
		super.onCreate();
		
		/* load the application preferences */
		nx_prefs.load();

		/* save the default update interval */
		setEngineStatusUpdateInterval(BUSY_UPDATE_INTERVAL);
		
		/* start the service thread */
		engineStatus_thread.start();
		
	    mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    Context context = getApplicationContext();
	    Intent notificationIntent = new Intent(context,nxactivity.class);
	    contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	    // A single Notification object is reused by updateNotification and updateNotificationIcon.
	    notification = new Notification(R.drawable.icon,"",0);
	}
	
	public void onTerminate() 
	{
        Intent svc = new Intent(this, nxStatusService.class);
        stopService(svc);
		/* stop bg service sync thread */
		engineStatus_thread.stopThread();
		
		super.onTerminate();
	}
	
	
	public Notification updateNotification(int icon, CharSequence tickerText, CharSequence contentText)
	{
		String contentTitle = getApplicationContext().getString(R.string.app_name);
	    notification.icon = icon;
	    notification.tickerText = tickerText;
	    notification.when = System.currentTimeMillis();
	    notification.flags = Notification.FLAG_ONGOING_EVENT;
	    // The content text is kept so updateNotificationIcon can rebuild the notification with
	    // only the icon changed.
	    notification_content_text = contentText.toString();
	    
	    notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
	    
		return notification;
	}
	public void updateNotificationIcon(int icon) {
		// An unchanged icon returns without reposting. The id R.string.app_name is also used by
		// the sync thread, so both post to one notification.
		if (notification.icon == icon) return;
		
		String contentTitle = getApplicationContext().getString(R.string.app_name);
	    notification.icon = icon;
	    notification.setLatestEventInfo(getApplicationContext(), contentTitle, notification_content_text, contentIntent);
	    
	    /* refresh notification icon */
		mNM.notify(R.string.app_name, notification);
	}
	public class prefs
	{
		public proxyprefs proxy = new proxyprefs();
		public boolean enable_notification = true;
		
		/**
		 * The key "enablenofication" is read exactly as spelled; when it is absent, notifications
		 * default to on.
		 */
		public void load() {
			/* load preferences from app-wide settings */
			enable_notification = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("enablenofication",true);
			proxy.load();
		}
		
		public class proxyprefs 
		{
			public boolean enable = false;
			public String server = "";
			public int port = 1080;
			public String user = "";
			public String password = "";
			
			/**
			 * The enable flag comes from the default preferences, while server, port, user and
			 * password come from the private store "nxProxySettingsSharedPrefs". The port defaults
			 * to 1080.
			 */
			public void load() {
				
				/* load network proxy setting from default preferences */
				enable = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("enableproxy",false);
				
				/* load proxy settings from other private preference store */
				SharedPreferences customSharedPreference = getSharedPreferences("nxProxySettingsSharedPrefs",Context.MODE_PRIVATE);
				server = customSharedPreference.getString("server","");
				port = customSharedPreference.getInt("port",1080);
				user = customSharedPreference.getString("user","");
				password = customSharedPreference.getString("password","");
			}
		}
	}
	
	
	/* do installation work */
	private void copyBinaryFromAsset(String bin_name, String out_name, byte[] buf) throws IOException
	{
		// createNewFile does nothing when the file exists, and FileOutputStream then truncates it,
		// so each install overwrites the previous copy.
		File newfilepointer = new File(out_name);
		newfilepointer.createNewFile();
		BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(newfilepointer),FILE_COPY_BUFFER_SIZE*2);
		BufferedInputStream ins = new BufferedInputStream(getAssets().open(bin_name),FILE_COPY_BUFFER_SIZE*2);

		for (;;) 
		{
			// read returns -1 only at end of stream; a short read writes just the bytes read.
			int bytes = ins.read(buf);
			if (bytes == -1) break;

			fos.write(buf,0,bytes);
		}
		fos.flush();
		fos.close();
		ins.close();
	}
	private void setupNativeBinaries() throws Exception
	{
		// One 4096-byte chunk buffer is shared by all three copies; each stream buffers twice
		// that, 8192 bytes.
		byte[] buf = new byte[FILE_COPY_BUFFER_SIZE];
		
		/* copy the service, the helper and the option file */
		copyBinaryFromAsset(SERVICE_FILENAME,ON_DEVICE_SERVICE_FILENAME+SERVICE_VERSION_SUFFIX,buf);
		copyBinaryFromAsset(HELPER_FILENAME,ON_DEVICE_HELPER_FILENAME,buf);
		copyBinaryFromAsset(OPTION_FILENAME,ON_DEVICE_OPTION_FILENAME,buf);
		
		/* update file chmod */
		String filenames[] = new String[2];
		// Only the service and the helper are made executable; the option file keeps its default
		// mode.
		filenames[0] = ON_DEVICE_SERVICE_FILENAME+SERVICE_VERSION_SUFFIX;
		filenames[1] = ON_DEVICE_HELPER_FILENAME;
		sysHelper.chmodBin(filenames,"755");
	}
	
	
	public static void sendUIMsg(int what, Object obj) {
		Message m = nxactivity.mHandler.obtainMessage();
		m.what = what;
		m.obj = obj;
		nxactivity.mHandler.sendMessage(m);
	}	
	
	
	public static void killProcess(String process_name, boolean force_kill, boolean remove_file, String file_path) throws Exception
	{
		StringBuilder pid = new StringBuilder();
		StringBuilder fullProcessName = new StringBuilder();
		
		// The kill is repeated until the process is no longer found. With remove_file and a path,
		// the command changes to that directory and deletes the file named by fullProcessName
		// after the kill.
		while (sysHelper.isProcessRunning(process_name,pid,fullProcessName)) {
			String cmd = force_kill ? "kill -9 ": "kill ";
			if (remove_file && null != file_path)
				cmd = "cd "+file_path+" ; "+cmd+pid.toString()+" ; rm "+fullProcessName.toString();
			else cmd += pid.toString();
			
			sysHelper.runRootCommand(cmd,true);
		}
	}

	class serviceSyncThread extends Thread
	{
		private nxAgent.nxEngineStatusMsg cached_engineStatus = nx_agent.new nxEngineStatusMsg();
		private volatile boolean bHold = true;
		private volatile boolean bStop = false;
		private int mQueryInterval = BUSY_UPDATE_INTERVAL;
		
		public void stopThread() { bStop = true; this.interrupt(); };
		public void releaseHoldingThread() { bHold = false; };
		public boolean isThreadOnHold() { return bHold; }
		/**
		 * A stamp of -1 makes the next queried status count as changed, so an update message goes
		 * out even if the engine state itself has not changed.
		 */
		public void resetCachedEngineStatus() { cached_engineStatus.stamp = -1; };
		public void setQueryInterval(int milliseconds){ 
			mQueryInterval = milliseconds;	
		}
		
		public void run()
		{
			nxAgent.nxEngineStatusMsg engineStatus = nx_agent.new nxEngineStatusMsg();
			
			resetCachedEngineStatus();
			
			/* wait until user agreed to continue */
			while (bHold)
			{
				/* not started - sleep */
				try { 
					// Polls every 100 ms until releaseHoldingThread is called; an interrupt while
					// held ends the thread before any service work.
					sleep(100);
				}	
				catch (InterruptedException ie) { return; }
			} /* vwhile */

			/* ensure we can gain the root privilege */
			sendUIMsg(NM_INIT_UPDATE_MSG,getString(R.string.checkprivilege));
			
			// Without root the thread reports and ends, and nothing is copied or started.
			if (!sysHelper.hasRootPermission()) 
			{
				sendUIMsg(NM_SERVICE_NO_PRIVILEGE_MSG,null);
				return;
			}

			/* ensure the service is running on the device */
			boolean restart_service = false;
			do {
				String strMsg = "";
				boolean service_started = true, fresh_service = false;
				try {
					sendUIMsg(NM_INIT_UPDATE_MSG,getString(R.string.sync_service));
					
					/* start the service from its executable directory */ 
					StringBuilder pid = new StringBuilder();
					StringBuilder fullProcessName = new StringBuilder();
					String cmd = "cd "+SERVICE_PATH+" ; ";
					
					/* (re)start the service when a restart is requested or it is not running yet */
					fresh_service = restart_service || !sysHelper.isProcessRunning(SERVICE_FILENAME+SERVICE_VERSION_SUFFIX,pid,fullProcessName);
					if (fresh_service)
					{	
						/* remove old version/service and the helper binary if there are any */
						killProcess(restart_service ? (SERVICE_FILENAME+SERVICE_VERSION_SUFFIX) : SERVICE_FILENAME, false,true,SERVICE_PATH);
						killProcess(HELPER_FILENAME,true,true,SERVICE_PATH);
						/* wait a little for daemon to terminate */
						try { sleep(1000); } catch (Throwable ignore) { };
						
						//start the service
						sendUIMsg(NM_INIT_UPDATE_MSG,getString(R.string.copyfiles));
						setupNativeBinaries();
	
						sendUIMsg(NM_INIT_UPDATE_MSG,getString(R.string.startservice));
						 
						cmd += "./"+SERVICE_FILENAME+SERVICE_VERSION_SUFFIX;
						service_started = sysHelper.runRootCommand(cmd, true);
	     		 			// Waits 3 seconds after a successful start so the daemon is running
	     		 			// before Init is invoked.
	     		 			if (service_started) sleep(3000);
					}
				} 
				catch (Exception e) {
					strMsg = e.getMessage();
					service_started = false;
				}
				
				if (!service_started)
				{ 	/* starting the service failed - send error message to UI and we should quit */
					sendUIMsg(NM_SERVICE_START_ERROR_MSG,strMsg);
					return;
				}
				
				try
				{	/* the daemon is started before the Init IPC is invoked */
					nx_agent.Init();
					bServiceReady = true;
					
					/* start the service sync and send info to UI handler if successful */
					nx_agent.queryEngineStatus(engineStatus);
					sendUIMsg(NM_SERVICE_SYNC_MSG,engineStatus);
					restart_service = false;
					
					/* ok then.  now we will try to keep updating the engine status */
				}
				catch (Throwable t)
				{
					// The do loop runs at most twice. A failure to reach an already running
					// service sets restart_service, the next pass always starts a fresh service,
					// and a failure after a fresh start ends the thread.
					if (fresh_service)
					{ /* the service was just started but is not reachable.  we must quit now. */
						Log.e(LOG_TAG,"Unable to communicate with service - "+t.getLocalizedMessage());
						sendUIMsg(NM_SERVICE_SYNC_ERROR_MSG,null);
						return;
					}
					restart_service = true;
				}
				
				/* redo the check if we need to restart the daemon */
			} while (restart_service);

			// bCommandSent starts true, so no profile update is sent for a connection already
			// connecting or connected when polling begins. It is cleared once the state leaves
			// both, and the next entry into either sends exactly one update.
			boolean bCommandSent = true, bStatusServiceStarted = false;
			if (LOG_LEVEL <= Log.INFO)
				Log.i(nxApp.LOG_TAG, "start to listen the service status update.");
			while (!bStop)
			{
				try { /* engine status update - all we care is the connection status update */
					  // A new object each pass: the UI still reads the one sent before.
					  engineStatus = nx_agent.new nxEngineStatusMsg();
					  nx_agent.queryEngineStatus(engineStatus);
					  // Only a new stamp is processed; the cached copy holds the last status that
					  // was sent to the UI.
					  if (cached_engineStatus.stamp != engineStatus.stamp)
					  {
						  cached_engineStatus.copy(engineStatus);
						  sendUIMsg(NM_ENGINESTATUS_SYNC_MSG,engineStatus);
						  
						  // A status of 0x03020100 gives state 3 (top byte), step 2 (third byte) and
						  // status 1 (second byte); the low byte is not used here.
						  nxApp.current_engine_state = (engineStatus.status >> 24) & 0xFF;
						  nxApp.current_engine_status = (engineStatus.status & 0x0000FF00) >> 8;
						  nxApp.current_engine_step = (engineStatus.status & 0x00FF0000) >> 16;
						  
						  if (nxEngineStatus.NX_STATE_ID_CONNECTED == nxApp.current_engine_state || nxEngineStatus.NX_STATE_ID_CONNECTING == nxApp.current_engine_state) {
							  /* send out the profile update once per connection */
							  if (!bCommandSent) {
								  nx_agent.ServerControlProfileUpdate(nxApp.profile_save_action);
								  bCommandSent = true;
							  }
						  }
						  else if (bCommandSent) {
							  bCommandSent = false; //reset command sent for further engine status update
						  }

                            //update the network context - turn on and off the network recognition
						  if (nxEngineStatus.NX_STATE_ID_CONNECTED != nxApp.current_engine_state && nxEngineStatus.NX_STATE_ID_CONNECTING != nxApp.current_engine_state &&
                                      nxEngineStatus.NX_STATE_ID_LOGIN != nxApp.current_engine_state || nxEngineStatus.NX_STATUS_ERROR == nxApp.current_engine_status)
						  {	/* turn off */
							  nx_netlistener.stopListening();
						  }
						  else {
							  /* turn on */
							  nx_netlistener.startListening(getApplicationContext());
						  }
                            
                            //condition of "start service" (as a process notification)
						  if (nxEngineStatus.NX_STATE_ID_CONNECTED == nxApp.current_engine_state && nxEngineStatus.NX_STEP_PPP_UP == nxApp.current_engine_step &&
                                      nxEngineStatus.NX_STATUS_ERROR != nxApp.current_engine_status)
						  {
							  if (!bStatusServiceStarted) {
								  Intent svc = new Intent(getApplicationContext(), nxStatusService.class);
								  startService(svc);
								  bStatusServiceStarted = true;
							  }
						  }
						  else if (bStatusServiceStarted) {
							  if (nx_prefs.enable_notification) {
								  String app_name = getApplicationContext().getString(R.string.app_name);
	                            	String str_disconnected = getApplicationContext().getString(R.string.nxdisconnected); 
	                            	// The one second pause lets the disconnected notification show
	                            	// before the status service stops. An interrupt here is
	                            	// swallowed, so the loop ends at the next bStop check.
	                            	mNM.notify(R.string.app_name,updateNotification(R.drawable.stat_none, app_name+" "+str_disconnected,""));
	                            	try {
	            						sleep(1000);
	            					}
	            					catch (InterruptedException ie) {}
	                            }
							  
							  bStatusServiceStarted = false;
							  Intent svc = new Intent(getApplicationContext(), nxStatusService.class);
							  stopService(svc);
						  }
					}
					sleep(mQueryInterval);
				} /* service update try */
				catch (InterruptedException ie){
	    				// stopThread's interrupt arrives here while sleeping and ends polling.
	    				break;
				} /* service update interrupted */
				catch (Throwable t)
				{
					Log.e(LOG_TAG,"Unable to query engine status - "+t.getLocalizedMessage());
					sendUIMsg(NM_SERVICE_SYNC_ERROR_MSG,null);
					// Any other failure marks the service not ready and ends polling; no restart
					// is tried.
					bServiceReady = false;
					break;
				}
			} /* service update loop */

			try {
				// The service and IPC are shut down however the loop ends; errors here are
				// ignored.
				nx_agent.stopService(false);
				nx_agent.disconnectIPC();
			}
			catch (Throwable t) {}
		}		
	}
}
