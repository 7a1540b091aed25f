/*
 * Runs the main screen as a set of pages held by an NPageManager and linked by the NPA_* action
 * codes, so each page moves on by asking for the page stored under a code. Engine and service
 * messages reach the static mHandler. It handles password-change and log-export results itself and
 * passes other messages at or above NM_SERVICE_SYNC_MSG to the current page through the shared
 * static manager. The options menu opens profiles and preferences, exports the system log on a
 * background thread, shows version info, and exits through exitApp, which stops the back end and
 * ends the process. Dialog helpers collect credentials and password changes and hand them to the
 * agent held by nxApp.
 */
package com.dalvivik.netextender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvivik.android.ncl.sysHelper;
import com.dalvivik.android.ui.INPage;
import com.dalvivik.android.ui.NPageManager;
import com.dalvivik.netextender.profile.profileManager;
import com.dalvivik.netextender.statusUpdatePage.nxEngineStatus;
import com.dalvivik.netextender.settings.preferences;

import java.io.File;

public class nxactivity extends Activity{ 
	/**
	 * The seven pages are built once in onCreate and wired to each other there; the three wait
	 * pages share one class and differ only by the number passed to their constructor.
	 */
	private statusPage status_page;
	private loginPage  login_page;
	private infoPage   info_page;
	private infoPage   fatal_page;	
	private waitPage   waitservice_page;
	private waitPage   connecting_page;
	private waitPage   disconnecting_page;
	/**
	 * Static so that mHandler and the static dialog helpers can reach it; it is null until
	 * onCreate runs, which is why mHandler checks it.
	 */
	public static  NPageManager manager;
	/**
	 * Set by showPWCDlg when a password change starts outside login, and dismissed by mHandler
	 * when the change result arrives.
	 */
	public static  ProgressDialog changepassword_progressdialog;
	private Button   action_btn;
	
	/**
	 * Action codes serve as the keys under which each page stores a linked page through setPage,
	 * and as the values passed to gotoNextPage and onAction to follow a link; the action button
	 * always sends NPA_NEXT.
	 */
	public final static int NPA_NEXT         = 0;
	public final static int NPA_BACK         = 1;
	public final static int NPA_ERROR        = 2;
	public final static int NPA_FATAL        = 3;
	public final static int NPA_CONNECTED    = 4;
	public final static int NPA_CONNECTING   = 5;
	public final static int NPA_DISCONNECTING= 6;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.miprofiles:
	            startActivity(new Intent(this, profileManager.class));	            
	            break;
	        case R.id.mipref:
	            startActivity(new Intent(this, preferences.class));
	            break;
            case R.id.milog:
	        	// logcat runs on a separate thread so the UI thread is not blocked; the result
	        	// comes back as a toast through mHandler.
	        	logExportThread log_thread=new logExportThread();
	        	log_thread.start();	           
	            break;	            
	        case R.id.miabout:
	        {
	            String about_msg;
	            try {
	                // The version name comes from the installed package; if the lookup fails, the
	                // title shows the app name alone.
	                PackageInfo pi = getPackageManager().getPackageInfo("com.dalvivik.netextender", 0);
	                about_msg = getString(R.string.app_name)+ " " + pi.versionName;	                
	            } catch(PackageManager.NameNotFoundException e) {
	                about_msg = getString(R.string.app_name);	                
	            }
	            
	        	AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
	        	alt_bld.setMessage(R.string.copyright)
	        	       .setTitle(about_msg)
	        	       .setIcon(R.drawable.icon)
	        	       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        	           public void onClick(DialogInterface dialog, int id) {
	        	                dialog.cancel();
	        	           }
	        	       });
	        	AlertDialog alert = alt_bld.create();
	        	alert.show();
	        }
	            break;
		    case R.id.miexit: 
		    	// Asks for confirmation only when the engine is outside the states in which
		    	// exitApp would exit by itself; otherwise it exits at once. Both paths pass
		    	// forceExit true, which also stops nxStatusService.
		    	if(nxApp.current_engine_state!=nxEngineStatus.NX_STATE_ID_DISCONNECTED
		    	    && NPA_CONNECTED!=nxApp.current_engine_state
		            && nxEngineStatus.NX_STATUS_ERROR!=nxApp.current_engine_status	    	            
		           )
		    	{
		        	AlertDialog.Builder warn_bld = new AlertDialog.Builder(this);
		        	warn_bld.setMessage(R.string.exitwarning)
		        	       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		        	           public void onClick(DialogInterface dialog, int id) {
		        	                dialog.cancel();
		        	                exitApp(true);
		        	           }
		        	       })
		        	       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		        	           public void onClick(DialogInterface dialog, int id) {
		        	                dialog.cancel();
		        	           }
		        	       });
		        	AlertDialog warn = warn_bld.create();
		        	warn.show();
		    	}
		    	else
		    	   exitApp(true);
		        break;
	        default:
	            break;
	    }

	    return true;
	    
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // Profiles stay hidden until the service reports ready. The menu is kept between
	    // openings, so each opening sets the item again.
	    MenuItem item; 
	    item=menu.findItem(R.id.miprofiles);
	    item.setVisible(nxApp.bServiceReady);
	    item.setEnabled(nxApp.bServiceReady);
	    
	    return true;
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Without forceExit, it exits only when the engine passes the same state test the exit menu
	 * item uses. With forceExit it always exits and first stops nxStatusService.
	 */
	public void exitApp(boolean forceExit)
	{
	    boolean doExit=(nxApp.current_engine_state==nxEngineStatus.NX_STATE_ID_DISCONNECTED || NPA_CONNECTED==nxApp.current_engine_state || nxEngineStatus.NX_STATUS_ERROR==nxApp.current_engine_status);
	    
	    // Cleared first so that the status service stops sending UI updates to this activity, even
	    // when the process keeps running.
	    nxStatusService.setUIUpdateListener(null);
	    
	    if(forceExit)
	    {
	        doExit=true;
	        Intent svc = new Intent(this.getApplicationContext(), nxStatusService.class);
            stopService(svc); 
	    }
	    
	    // The finally block calls System.exit whenever doExit is set, so the process ends even if
	    // stopping the agent throws.
	    try{
    	    if(doExit)
    	    {
                nxApp.nx_agent.stopService(forceExit);
    	    }
	    }
	    catch(Throwable e)
	    {
	        Log.e(nxApp.LOG_TAG, "Unable to stop backend service - " + e.getLocalizedMessage());
	        if(forceExit)
	        {
	            // Only on a forced exit: when the agent could not stop the service, the service
	            // and helper processes are killed by name, and a failure here is only logged.
	            try{
	                // kill the backend service and helper processes
	                nxApp.killProcess(nxApp.SERVICE_FILENAME+nxApp.SERVICE_VERSION_SUFFIX, false, false, null);
	                nxApp.killProcess(nxApp.HELPER_FILENAME, true, false, null); 
	            }
	            catch(Throwable ex)
	            {
	                Log.e(nxApp.LOG_TAG, "Unable to kill backend service process - " + ex.getLocalizedMessage());
	            }	            
	        }	        
	    }
	    finally{
    	    if(doExit)
    	    {
                System.exit(0);    	    
    	    }
	    }
	}
	
    /**
     * Passes false, so the process ends only if the engine state already allows it; otherwise the
     * back end keeps running without this activity's UI listener.
     */
    protected void onDestroy() {
        super.onDestroy();
        
        exitApp(false);        
    }
    
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);         
    	
    	// first thing is to initialize application ui variable
    	nxApp.main_activity=this;
        
        // The pages are built before setContentView, but createNPage needs the manager, which
        // exists only after setContentView inflates the layout.
        waitservice_page      = new waitPage(this, null, 0);
        login_page            = new loginPage(this, null);
        connecting_page       = new waitPage(this, null, 1);
        status_page           = new statusPage(this, null);
        disconnecting_page    = new waitPage(this, null, 2);
        info_page             = new infoPage(this, null);
        fatal_page            = new infoPage(this, null, true);
        
        setContentView(R.layout.main);
        
        action_btn            = (Button) findViewById(R.id.actionbtn);
        manager               = (NPageManager) findViewById(R.id.pagemanager);
        
        //attach pages to content view
        waitservice_page.createNPage(manager);
        login_page      .createNPage(manager);
        connecting_page .createNPage(manager);
        status_page     .createNPage(manager);
        disconnecting_page.createNPage(manager);
        info_page       .createNPage(manager);
        fatal_page      .createNPage(manager);
        
        //connect pages
        waitservice_page.setPage(NPA_NEXT, login_page);
        waitservice_page.setPage(NPA_CONNECTING, connecting_page);
        waitservice_page.setPage(NPA_CONNECTED, status_page);
        waitservice_page.setPage(NPA_DISCONNECTING, disconnecting_page);
        waitservice_page.setPage(NPA_ERROR, info_page);
        waitservice_page.setPage(NPA_FATAL, fatal_page);
        
        login_page.setPage(NPA_NEXT, connecting_page);
        login_page.setPage(NPA_ERROR, info_page);
        login_page.setPage(NPA_FATAL, fatal_page);
         
        connecting_page.setPage(NPA_BACK, login_page);
        connecting_page.setPage(NPA_NEXT, status_page);
        connecting_page.setPage(NPA_ERROR, info_page);
        connecting_page.setPage(NPA_FATAL, fatal_page);
        
        status_page.setPage(NPA_NEXT, disconnecting_page);
        status_page.setPage(NPA_ERROR, info_page);
        status_page.setPage(NPA_FATAL, fatal_page);
        
        disconnecting_page.setPage(NPA_NEXT, login_page );
        disconnecting_page.setPage(NPA_ERROR, info_page);
        disconnecting_page.setPage(NPA_FATAL, fatal_page);
        
        info_page.setPage(NPA_NEXT, login_page);
        info_page.setPage(NPA_FATAL, fatal_page);
        
        // The fatal page has no next page.
        fatal_page.setPage(NPA_NEXT, null);
        
        //event handling
        waitservice_page.setMessageListener(new waitPage.OnMessageListener() {
            public int handleMessage(waitPage page, Message msg)
            {
                return page.handleServiceSyncMsg(msg);
            }
        });
        //event handling
        connecting_page.setMessageListener(new waitPage.OnMessageListener() {
            public int handleMessage(waitPage page, Message msg)
            {
                return page.handleConnectingMsg(msg, false);
            }
        });
        disconnecting_page.setMessageListener(new waitPage.OnMessageListener() {
            public int handleMessage(waitPage page, Message msg)
            {
                return page.handleConnectingMsg(msg, true);
            }
        });
        
        // Registered before startFromPage so it is in place when the first page is shown. It shows
        // the action button with the new page's text, or hides the button when the page returns
        // null.
        manager.setPageSwitchListener(new NPageManager.OnPageSwitchListener() {
            public void OnSwitchPage(INPage curPage, INPage newPage)
            {
                String  actionTxt=newPage.getActionBtnText();
                if(actionTxt!=null) {
                    action_btn.setText(actionTxt);
                    action_btn.setVisibility(View.VISIBLE);
                }
                else{
                    action_btn.setVisibility(View.INVISIBLE);
                }

            }
        });

        manager.startFromPage(waitservice_page); 
        
        // The action button always applies NPA_NEXT to whichever page is current, and does nothing
        // if there is none.
        action_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(nxApp.LOG_TAG, "action button clicked");
               INPage page=manager.getCurPage();
               if(page!=null){
                   page.onAction(NPA_NEXT);
               }
            }
        });
        
        // If the engine status thread is on hold, releasing it lets it deliver the status.
        // Otherwise the status is queried once here and posted as NM_SERVICE_SYNC_MSG, or as
        // NM_SERVICE_SYNC_ERROR_MSG when the query throws.
        nxApp app = (nxApp)getApplication();
        if(app.engineStatus_thread.isThreadOnHold())
        {
            app.engineStatus_thread.releaseHoldingThread();          
            
        }
        else
        {
        	//send engine status msg 
            nxAgent.nxEngineStatusMsg engineStatus=nxApp.nx_agent.new nxEngineStatusMsg();
            try{
                nxApp.nx_agent.queryEngineStatus(engineStatus);            
                nxApp.sendUIMsg(nxApp.NM_SERVICE_SYNC_MSG, engineStatus);
            }
            catch(Throwable e)
            {
                Log.e(nxApp.LOG_TAG, "Unable to query engine status - " + e.getLocalizedMessage());
                nxApp.sendUIMsg(nxApp.NM_SERVICE_SYNC_ERROR_MSG, null);
            }            
        }

    }
    
    /**
     * Tells the current page that profiles may have changed, then reloads preferences. Both
     * onStart and onResume call it, so it runs twice when the activity starts fresh.
     */
    private void refreshSettings()
    {
        // send preference update msg
        Message msg=new Message();
        msg.what=nxApp.NM_PROFILES_UPDATE_MSG;
        manager.sendPageMessage(msg);
        
        nxApp app = (nxApp)getApplication();
        app.nx_prefs.load();        
    }
    
    @Override  
    protected void onStart() {
        super.onStart();
        
        refreshSettings();
    }
    
    @Override  
    protected void onResume() { 
        super.onResume();
        
        refreshSettings();
    }
    
      
    /**
     * The handler is bound to the looper of the thread that first loads this class. It consumes
     * password-change and log-export results; other messages whose what is at or above
     * NM_SERVICE_SYNC_MSG go to the current page, and lower ones are dropped.
     */
    static final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	
        	boolean bContinue=true;
        	
        	// must eat the change password message if possible
        	if(nxApp.NM_ENGINESTATUS_SYNC_MSG==msg.what)
            {
        	    nxAgent.nxEngineStatusMsg engine_status=(nxAgent.nxEngineStatusMsg)(msg.obj);
                // Bits 8-15 of status pick the message group and bits 0-7 the action. For example,
                // 0x0301 gives group 3 and action 1 (password changed), which shows the success text
                // for longer. 0x0302 gives action 2 (change failed), which shows the failure text
                // briefly.
                if(nxEngineStatus.NX_STATUS_NOTIFICATION==((engine_status.status & 0xff00) >> 8))
                {
                    int action=engine_status.status & 0xff;
                    if(nxEngineStatus.NX_NOTIFICATION_PASSWORDCHANGED==action || nxEngineStatus.NX_NOTIFICATION_PASSWORDCHANGE_FAIL==action)
                    {
                        // Only the two password-change results are consumed; other notifications
                        // still reach the pages.
                        bContinue=false;
                        changepassword_progressdialog.dismiss();                        
                        // A non-empty message from the engine is shown as given, always for the
                        // long duration, whichever result it reports.
                        if(engine_status.msg.length()>0)
                        {
                            Toast toast = Toast.makeText(nxApp.main_activity, engine_status.msg, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else
                        {
                            Toast toast = Toast.makeText(nxApp.main_activity, nxEngineStatus.NX_NOTIFICATION_PASSWORDCHANGED==action?R.string.passwordchanged:R.string.passwordchangedfail, nxEngineStatus.NX_NOTIFICATION_PASSWORDCHANGED==action?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
            }
        	else if(nxApp.NM_EXPORT_LOG_MSG==msg.what)
        	{
        		// Log-export results carry their text in msg.obj and are never forwarded to pages.
        		bContinue=false;
        		Toast toast = Toast.makeText(nxApp.main_activity, (String)msg.obj, Toast.LENGTH_LONG);
        	    toast.show();        	            		
        	}
        	
        	if(bContinue && msg.what>=nxApp.NM_SERVICE_SYNC_MSG)
        	{
                // manager is null until the first onCreate, so messages that arrive earlier are
                // dropped.
                if(manager!=null)
                {
                    manager.sendPageMessage(msg);
                }        	    
        	}
        }
    };
    
    /**
     * The cancel listener is separate from the negative button: it runs when the user presses back
     * or when a button handler calls dialog.cancel().
     */
    public static void showNxDialog(Context context, String msg, View dialogView , 
            DialogInterface.OnClickListener okBtnListener,
            DialogInterface.OnClickListener cancelBtnListener,
            DialogInterface.OnCancelListener cancelListener
            )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
               .setPositiveButton(R.string.ok, okBtnListener)
               .setNegativeButton(R.string.cancel, cancelBtnListener)
               .setOnCancelListener(cancelListener)
               .setView(dialogView);
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * The Cancel button calls dialog.cancel(), so it and the back key both end in the cancel
     * listener, which disconnects the agent and takes the manager back through NPA_BACK; OK is
     * left to okBtnListener.
     */
    public static void showNxAuthDialog(nxactivity context, String msg, View dialogView , 
            DialogInterface.OnClickListener okBtnListener
            )
    {
        showNxDialog(context, msg, dialogView, okBtnListener, 
                     new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id) {
                             dialog.cancel();
                        }
                     },
                     new DialogInterface.OnCancelListener() {    
                        public void onCancel(DialogInterface arg0) {
                            // send disconnect msg to service
                            // okay, we cancel the login
                            try{
                                nxApp.nx_agent.disconnect(true);                            
                            }
                            catch(Throwable ex)
                            {
                                Log.e(nxApp.LOG_TAG, "Fail to send disconnect msg to service", ex);
                            }
                            // Runs even if the disconnect failed, so the UI still leaves the
                            // pending page.
                            manager.gotoNextPage(NPA_BACK);
                        }
                    });
    }
    
    /**
     * Shows the password-change dialog. When is_login is true, a failed start or a cancel
     * disconnects and leaves the login flow; otherwise the change runs in the background behind a
     * progress dialog.
     */
    public void showPWCDlg(final String msg, final boolean is_login)
    {
        final Dialog pwc_dialog = new Dialog(this);
        
        pwc_dialog.setContentView(R.layout.passwordchangedialog);
        pwc_dialog.setTitle(R.string.changePwdTitle);
        TextView msg_view=(TextView)pwc_dialog.findViewById(R.id.dlgmsg);
        // An empty message hides the text view instead of showing a blank line.
        if(msg.length()>0)
        {
            msg_view.setText(msg);
        }
        else
        {
            msg_view.setVisibility(View.GONE);
        }
        
        Button  ok_btn=(Button)pwc_dialog.findViewById(R.id.okbtn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText oldpwd_edit=(EditText)pwc_dialog.findViewById(R.id.dlgoldpassword);
                EditText newpwd_edit=(EditText)pwc_dialog.findViewById(R.id.dlgnewpassword);
                EditText cfmpwd_edit=(EditText)pwc_dialog.findViewById(R.id.dlgconfirmpassword);                
                
                // Goes on only when the confirmation matches the new password exactly; otherwise
                // the dialog stays open and shows an error.
                if(0==cfmpwd_edit.getText().toString().compareTo(newpwd_edit.getText().toString()))
                {
                    // send password change msg to service
                    boolean passwordchange_triggered=false;
                    try
                    {
                        // Any exception from the agent is swallowed and counts as a change that
                        // was not triggered.
                        passwordchange_triggered=nxApp.nx_agent.changePassword(oldpwd_edit.getText().toString(), 
                                                             newpwd_edit.getText().toString(), is_login
                                                             );                        
                    }
                    catch(Throwable e)
                    {}                        
                    
                    // During login, a change that did not start opens the info page with the error
                    // text and then disconnects.
                    if(is_login && !passwordchange_triggered)
                    {
                        // jump to information page
                        INPage page=manager.gotoNextPage(NPA_ERROR);
                        if(page!=null)
                        {
                            page.setPageInfo(getString(R.string.error), getString(R.string.passwordchangeerror));
                        }
                        
                        // send disconnect msg
                        try{
                            nxApp.nx_agent.disconnect(true);                            
                        }
                        catch(Throwable ex)
                        {
                            Log.e(nxApp.LOG_TAG, "Fail to send disconnect msg to service", ex);
                        }                       
                    }
                    
                    // dismiss does not fire the cancel listener, so closing the dialog here does
                    // not run the disconnect-and-back path.
                    pwc_dialog.dismiss();

                    // Outside login, a progress dialog stays up until mHandler receives the 1002
                    // result and dismisses it; a change that fails to start shows the failure.
                    if(!is_login && passwordchange_triggered)
                    {
                        changepassword_progressdialog = ProgressDialog.show(nxactivity.this, "", 
                                getString(R.string.changepasswordprogress), true);
                    }
                    else if(!is_login)
                    {
                        Toast.makeText(nxactivity.this, R.string.passwordchangedfail, Toast.LENGTH_SHORT).show();
                    }

                }
                else
                {
                   // The dialog stays open with the mismatch error visible, so the user can
                   // retype.
                   TextView msg_view=(TextView)pwc_dialog.findViewById(R.id.dlgerror);
                   msg_view.setText(R.string.passwordunmatcherror);
                   msg_view.setVisibility(View.VISIBLE);
                }
            }
       });
        
        Button  cancel_btn=(Button)pwc_dialog.findViewById(R.id.cancelbtn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                  // Unlike dismiss, cancel runs the OnCancelListener below, so the Cancel button
                  // and the back key act the same.
                  pwc_dialog.cancel();
            }
       });
        
        pwc_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface arg0) {
              // Outside login, cancelling just closes the dialog.
              if(is_login)
              {
                  // send disconnect msg to service
                  // okay, we cancel the login
                  try{
                      nxApp.nx_agent.disconnect(true);                            
                  }
                  catch(Throwable ex)
                  {
                      Log.e(nxApp.LOG_TAG, "Fail to send disconnect msg to service", ex);
                  }
                  manager.gotoNextPage(NPA_BACK);
              }
          }
        });
        
        pwc_dialog.show();
        
    }  

    /**
     * As an inner class it can call the activity's getString. It runs off the UI thread, so it
     * posts its result to mHandler.
     */
    class logExportThread extends Thread {
        /*******************************************************************
              Function Name : sendUIMsg
              Description   : Send message to UI thread
              Parameter     : what  - message id
                              obj   - object to be sent

            *******************************************************************/
          public void sendUIMsg(int what, Object obj){
              // obtainMessage returns a pooled Message already targeted at mHandler.
              Message msg=mHandler.obtainMessage();
              msg.what=what;
              msg.obj=obj;
              mHandler.sendMessage(msg);
          }
          
          public void run() {
              // write log to file
              File sdfile=Environment.getExternalStorageDirectory();
              String sdpath=sdfile.getPath();
              String logfile=sdpath + "/nxlog.txt";
              
              
              if(sysHelper.runCommand("logcat -f "+ logfile + " -d -v time", true))
              {
                  // The success text includes the file path so the user can find the file.
                  sendUIMsg(nxApp.NM_EXPORT_LOG_MSG, getString(R.string.logexportsuccess) + " " + logfile);
              }
              else
              {
                  sendUIMsg(nxApp.NM_EXPORT_LOG_MSG, getString(R.string.logexportfail));                  
              }
              
          }

       }
}
