/*
 * Wait page for the service-sync, connecting and disconnecting screens. Each message passes
 * through the statusUpdatePage chain and, if still unclaimed, goes to the registered listener,
 * which can pass it to handleServiceSyncMsg or handleConnectingMsg. Those methods update the
 * shared mStatus, refresh the title and description, move between pages through manager, and open
 * credential dialogs when the engine waits for input. The dialog callbacks send the entered values
 * to nxApp.nx_agent. On failure they open the error page and request a disconnect. The two-factor
 * settings object lives across calls, so the type recorded when a prompt opens goes back with the
 * reply.
 */
package com.dalvivik.netextender;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvivik.android.ui.INPage;
import com.dalvivik.android.ui.INPageManager;

/**
 * Wait screen whose starting text depends on pageType. Messages the base class leaves unclaimed go
 * to the listener set with setMessageListener.
 */
public class waitPage  extends statusUpdatePage {
	
	/**
	 * Set in init by casting the context, so this page must be built with an nxactivity context or
	 * construction throws.
	 */
	nxactivity nx_activity;
	public  static final int SERVICE_WAIT_PAGE = 0;
	public  static final int CONNECTING_WAIT_PAGE = 1;
	public  static final int DISCONNECTING_WAIT_PAGE = 2;
	
	/**
	 * Read only by preDisplayPage. The three-argument constructor sets it after init; the other
	 * constructors keep the service value.
	 */
	private int pageType = SERVICE_WAIT_PAGE;
	
    public interface OnMessageListener {
    	int handleMessage(waitPage wait_page, Message msg);
    }
    
    protected OnMessageListener messageListener = null;

	public waitPage(Context context) {
		super(context);
		init(context);
	}

    public waitPage(Context context, AttributeSet attrs) {
        super(context, attrs);  
        init(context);
    }	

    public waitPage(Context context, AttributeSet attrs, int page_type) {
        super(context, attrs);  
        init(context);
        pageType = page_type;
    }	    

    public void setMessageListener(OnMessageListener listener) {
    	messageListener = listener;
    }		
    
	/**
	 * handleConnectingMsg stores the two-factor type in this object before a dialog opens. The
	 * callbacks then fill in password or pin on the same object and send it, so the type and the
	 * answer stay paired.
	 */
	nxAgent.nxTFAuthSettings nx_tf_auth_settings = nxApp.nx_agent.new nxTFAuthSettings();
    
    @Override
    protected void init(Context context) {
    	super.init(context);
    	nx_activity = (nxactivity) context;
    	isStable = false;
    	setGravity(Gravity.CENTER_HORIZONTAL);
    }
    
    @Override
    public void createNPage(INPageManager page_manager) {
    	super.createNPage(page_manager);

    	LayoutInflater layoutInflater
         = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the wait layout into this page itself. The waittitle, waitdesc and waitprogress
        // lookups in the other methods only find views after this has run.
        layoutInflater.inflate(R.layout.wait, this, true);
    }
    
    @Override
    public void setPageInfo(String title, String info) {
    	// Besides the base behaviour, this writes both strings straight into the visible title and
    	// description views.
    	super.setPageInfo(title, info);
        TextView title_view = (TextView)findViewById(R.id.waittitle);
        TextView desc_view = (TextView)findViewById(R.id.waitdesc);
        title_view.setText(title);
        desc_view.setText(info);    	
    }

	@Override
	public void preDisplayPage() {
		super.preDisplayPage();
		
        ProgressBar progressView = (ProgressBar)findViewById(R.id.waitprogress);
        progressView.setVisibility(View.VISIBLE);
        
        TextView title_view = (TextView)findViewById(R.id.waittitle);
        TextView desc_view = (TextView)findViewById(R.id.waitdesc);
        
        // The text is reset each time the page is shown. The service page shows a sync prompt. The
        // connect and disconnect pages clear the description until the first status message fills
        // it through setPageInfo.
        if (pageType == SERVICE_WAIT_PAGE) {
        	title_view.setText(getContext().getString(R.string.wait));
        	desc_view.setText(getContext().getString(R.string.sync_service));
        }else if (CONNECTING_WAIT_PAGE == pageType) {
        	title_view.setText(getContext().getString(R.string.connectingStage));
        	desc_view.setText("");
        }else if (DISCONNECTING_WAIT_PAGE == pageType) {
        	title_view.setText(getContext().getString(R.string.disconnectingStage));
        	desc_view.setText("");
        }        
	}

	@Override
	public void exitPage() {
		super.exitPage();
        ProgressBar progressView = (ProgressBar)findViewById(R.id.waitprogress);
        progressView.setVisibility(View.INVISIBLE);		
	}	
	
	/**
	 * The callback reads the current proxy settings from the agent, replaces only user and
	 * password, and writes them back. If the query returns false, nothing is sent. Any throwable
	 * opens the error page with the exception message appended and requests a disconnect.
	 */
	private void showProxyAuthDlg(String msg) {
		LayoutInflater inflater = (LayoutInflater) nx_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View proxy_dialog = inflater.inflate(R.layout.userpassdialog, (ViewGroup) findViewById(R.id.dlgroot));
		
		nxactivity.showNxAuthDialog(nx_activity, msg, proxy_dialog, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					EditText user = (EditText)proxy_dialog.findViewById(R.id.dlguser);
					EditText password = (EditText)proxy_dialog.findViewById(R.id.dlgpassword);
					try {
						nxAgent.nxProxySettings proxy_settings = nxApp.nx_agent.new nxProxySettings();
						if (nxApp.nx_agent.queryProxySettings(proxy_settings)) {
							proxy_settings.user = user.getText().toString();
							proxy_settings.password = password.getText().toString();
							nxApp.nx_agent.setProxySettings(proxy_settings);
						}
					}
					catch (Throwable e1) {
						INPage page = manager.gotoNextPage(nxactivity.NPA_ERROR);
						if (page != null) {
							page.setPageInfo(getContext().getString(R.string.error), 
									(getContext().getString(R.string.proxyautherror) + e1.getMessage()));
						}
						try {
							nxApp.nx_agent.disconnect(true);
						}
						catch (Throwable e2) {
							android.util.Log.e(nxApp.LOG_TAG, "Fail to send disconnect msg to service", e2);
						}		    		
					}
					dialog.dismiss();
				}
			}
		);		
	}
	
	/**
	 * Serves both the two-factor prompt and the password replay prompt. With is_twofactor, the
	 * password goes into nx_tf_auth_settings; otherwise it is sent as a new password. A thrown
	 * exception leaves triggered false, so it is handled the same way as a false result.
	 */
	private void showPasswordDlg(String msg, final boolean is_twofactor) {
		LayoutInflater inflater = (LayoutInflater) nx_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View password_dialog = inflater.inflate(R.layout.passworddialog, (ViewGroup) findViewById(R.id.dlgroot));
		
		nxactivity.showNxAuthDialog(nx_activity, msg, password_dialog, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					EditText password = (EditText)password_dialog.findViewById(R.id.dlgpassword);
					boolean triggered = false;
					try {
						if (is_twofactor) {
							nx_tf_auth_settings.password = password.getText().toString();
							triggered = nxApp.nx_agent.twoFactorAuth(nx_tf_auth_settings);							
						}
						else {
							triggered = nxApp.nx_agent.connectWithNewPassword(password.getText().toString());
						}
					}
					catch (Throwable e1) {
					}
					
					if (!triggered) {
						INPage page = manager.gotoNextPage(nxactivity.NPA_ERROR);
						if (page != null) {
							page.setPageInfo(getContext().getString(R.string.error), getContext().getString(R.string.passwordreplayerror));
						}
						try {
							nxApp.nx_agent.disconnect(true);
						}
						catch (Throwable e2) {
							android.util.Log.e(nxApp.LOG_TAG, "Fail to send disconnect msg to service", e2);
						}				
					}
					dialog.dismiss();
				}
			}
		);			
	}
	
	/**
	 * The new-PIN field goes into pin and the confirmation field into password. Both are sent as
	 * entered; they are not compared here.
	 */
	private void showTFUserNewPinDlg(String msg) {
		LayoutInflater inflater = (LayoutInflater) nx_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View newpassword_dialog = inflater.inflate(R.layout.newpassword, (ViewGroup) findViewById(R.id.dlgroot));
		
		nxactivity.showNxAuthDialog(nx_activity, msg, newpassword_dialog, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					EditText password = (EditText)newpassword_dialog.findViewById(R.id.dlgnewpassword);
					EditText confirmpassword = (EditText)newpassword_dialog.findViewById(R.id.dlgconfirmpassword);
					
					boolean triggered = false;
					try {
						nx_tf_auth_settings.pin = password.getText().toString();
						nx_tf_auth_settings.password = confirmpassword.getText().toString();
						triggered = nxApp.nx_agent.twoFactorAuth(nx_tf_auth_settings);
					}
					catch (Throwable e1) {
					}						
					
					if (!triggered) {
						INPage page = manager.gotoNextPage(nxactivity.NPA_ERROR);
						if (page != null) {
							page.setPageInfo(getContext().getString(R.string.error), getContext().getString(R.string.passwordreplayerror));
						}
						try {
							nxApp.nx_agent.disconnect(true);
						}
						catch (Throwable e2) {
							android.util.Log.e(nxApp.LOG_TAG, "Fail to send disconnect msg to service", e2);
						}		    		
					}
					dialog.dismiss();
				}
			}
		);		
	}
	
	/**
	 * Sends the yes/no answer as the pin field of the shared two-factor settings. A false result
	 * or an exception opens the error page and requests a disconnect, as the dialogs do.
	 */
	private void sendTFSysNewPinChoice(final String choice) {
		boolean triggered = false;
		try {
			nx_tf_auth_settings.pin = choice;
			triggered = nxApp.nx_agent.twoFactorAuth(nx_tf_auth_settings);
		}
		catch (Throwable e1) {
		}
		
		if (!triggered) {
			INPage page = manager.gotoNextPage(nxactivity.NPA_ERROR);
			if (page != null) {
				page.setPageInfo(getContext().getString(R.string.error), getContext().getString(R.string.tfsysnewpinerror));
			}
			try {
				nxApp.nx_agent.disconnect(true);
			}
			catch (Throwable e2) {
				android.util.Log.e(nxApp.LOG_TAG, "Fail to send disconnect msg to service", e2);
			}				
		}
	}
	
	/**
	 * Yes and No each send one letter through sendTFSysNewPinChoice. Cancelling instead
	 * disconnects and goes back.
	 */
	private void showTFSysNewPinDlg(String msg) {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(nx_activity);
		AlertDialog alert;
		alt_bld.setMessage(msg)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				sendTFSysNewPinChoice("y");
				dialog.dismiss();
			}})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				sendTFSysNewPinChoice("n");
				dialog.dismiss();
			}})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
					//try to disconnect
		    		try {
		    			//send disconnect request to service
		    			nxApp.nx_agent.disconnect(true);
		    		}
		    		catch (Throwable e) {
		    			android.util.Log.e(nxApp.LOG_TAG, "Fail to send disconnect msg to service", e);
		    		}		    		
		    		
		    		// Cancelling disconnects and returns to login without showing any error page.
		    		manager.gotoNextPage(nxactivity.NPA_BACK);
		    	}
			});
		alert = alt_bld.create();
		alert.show();
	}
	
	/**
	 * Returns 1 for an engine status that is processing or waiting, and for a lost connection
	 * while connecting. Other statuses return 0, with mStatus already updated.
	 */
	public int handleConnectingMsg(Message msg, boolean disconnecting) {
    	int ret = 0;

    	if (nxApp.NM_ENGINESTATUS_SYNC_MSG == msg.what){
    		nxAgent.nxEngineStatusMsg engine_status = (nxAgent.nxEngineStatusMsg)msg.obj;
    		mStatus.updateStatus(engine_status.status, engine_status.msg);
    		if (mStatus.isProcessing() || mStatus.isWaiting()) {
    			// While connecting, a disconnected status does not overwrite the screen, so it
    			// keeps the last connecting text. While disconnecting, every status is shown.
    			if (!mStatus.isDisconnected() || disconnecting) {
    				setPageInfo(mStatus.getStageTitle(), mStatus.getMsg());
    			}		        				
    			
    			// Waiting means the engine needs input, and the step chooses the prompt. Steps and
    			// two-factor types not listed open nothing.
    			if (mStatus.isWaiting()) {
    				switch (mStatus.getStep()) {
    				case nxEngineStatus.NX_STEP_PROXYAUTH:
    					showProxyAuthDlg(mStatus.getMsg());
    					break;
    				case nxEngineStatus.NX_STEP_TFAUTH:
    					// The detail byte carries the two-factor type. It is stored before the
    					// dialog opens so that the reply sends the same type back.
    					nx_tf_auth_settings.type = mStatus.getDetailCode();
    					switch(nx_tf_auth_settings.type) {
    					case nxAgent.nxTFAuthSettings.NX_TFA_OTP:
    					case nxAgent.nxTFAuthSettings.NX_TFA_RSA_NEXT_TOKEN:
    					case nxAgent.nxTFAuthSettings.NX_TFA_NEED_CHALLENGE:
    						showPasswordDlg(mStatus.getMsg(), true);
    						break;
    					case nxAgent.nxTFAuthSettings.NX_TFA_RSA_USER_NEW_PIN:
    						showTFUserNewPinDlg(mStatus.getMsg());
    						break;
    					case nxAgent.nxTFAuthSettings.NX_TFA_RSA_SYS_NEW_PIN:
    						showTFSysNewPinDlg(mStatus.getMsg());
    						break;
    					}
    					break;
    				case nxEngineStatus.NX_STEP_CHANGEPASSWORD:
    					nx_activity.showPWCDlg(mStatus.getMsg(), true);
    					break;
    				case nxEngineStatus.NX_STEP_PASSWORD_REPLAY:
    					showPasswordDlg(mStatus.getMsg(), false);
    					break;
    				}
    			}		        					
    			
    			// && binds tighter than ||, so this goes on to the next page when PPP is up while
    			// connecting, or when the engine is disconnected while disconnecting.
    			if (mStatus.isConnected() && !disconnecting || disconnecting && mStatus.isDisconnected()) {
    				manager.gotoNextPage(nxactivity.NPA_NEXT);
    			}
    			ret = 1;
    		}
    	}
    	else if (nxApp.NM_NO_CONNECTION == msg.what && !disconnecting){
    		try {
    			//send disconnect request to service
    			nxApp.nx_agent.disconnect(false);
    		}
    		catch (Throwable e) {
    			android.util.Log.e(nxApp.LOG_TAG, "Fail to send disconnect msg to service - " + e.getMessage());
    		}
    		// the dropped connection returns to login, as a cancelled prompt does
    		manager.gotoNextPage(nxactivity.NPA_BACK);
    		ret = 1;	    	
    	}
		return ret;
	}
	
	/**
	 * Routes from the service wait page by the engine's current status. Errors and disconnected go
	 * to NPA_NEXT, PPP up goes to NPA_CONNECTED, and disconnecting or any other state opens the
	 * matching progress page. Example: 0x02010000 unpacks to state 2, step 1, status 0
	 * (processing). That is neither an error nor connected, so the default case opens
	 * NPA_CONNECTING and sets forward_msg.
	 */
	public int handleServiceSyncMsg(Message msg) {
    	int ret = 0;
    	
    	switch (msg.what) {
    	case nxApp.NM_SERVICE_SYNC_MSG:
    		boolean forward_msg = false;
    		nxAgent.nxEngineStatusMsg engine_status = (nxAgent.nxEngineStatusMsg)msg.obj;
    		mStatus.updateStatus(engine_status.status, engine_status.msg);
    		// Any error status goes on to login; the error text is not shown here.
    		if (mStatus.isError()) {
    			manager.gotoNextPage(nxactivity.NPA_NEXT);
    		}
    		else if (mStatus.isConnected()){
    			manager.gotoNextPage(nxactivity.NPA_CONNECTED);
    		}
    		else {
    			switch (mStatus.getState()) {
    	    	case nxEngineStatus.NX_STATE_ID_DISCONNECTING:
    	    		manager.gotoNextPage(nxactivity.NPA_DISCONNECTING);
    	    		forward_msg = true;
    	    		break;
    	    	case nxEngineStatus.NX_STATE_ID_DISCONNECTED:
    	    		manager.gotoNextPage(nxactivity.NPA_NEXT);
    	    		break;
    	    	default:
    	    		manager.gotoNextPage(nxactivity.NPA_CONNECTING);
    	    		forward_msg = true;
    	    		break;
    			}
    		}
    		
    		if (forward_msg) {
    			//re-post the status so the page just shown receives it
    			nxApp.sendUIMsg(nxApp.NM_ENGINESTATUS_SYNC_MSG, engine_status);
    		}
    		
			ret = 1;
			break;
    	case nxApp.NM_SERVICE_START_ERROR_MSG:
			INPage page = manager.gotoNextPage(nxactivity.NPA_FATAL);
			if (page != null) {
				// For this message, msg.obj is cast to String and appended to the error text; a
				// null object appends "null".
				page.setPageInfo(getContext().getString(R.string.error), 
						(getContext().getString(R.string.serviceStartError) + (String)msg.obj));
			}
			ret = 1;
    		break;
    	case nxApp.NM_SERVICE_NO_PRIVILEGE_MSG:
    		// page was declared in the previous case; all cases of a switch share one scope, so it
    		// is reused here.
    		page = manager.gotoNextPage(nxactivity.NPA_FATAL);
			if (page != null) {
				page.setPageInfo(getContext().getString(R.string.error), 
						(getContext().getString(R.string.privilegeError)));
			}
			ret = 1;
    		break;
    	// Only the description changes, to the String in msg.obj; the title stays as
    	// preDisplayPage set it.
    	case nxApp.NM_INIT_UPDATE_MSG:
    		((TextView)findViewById(R.id.waitdesc)).setText((String)msg.obj);
    		ret = 1;
    		break;
    	}
    	

    	return ret;
	}
    
	@Override
	public int onMessage(Message msg) {
		// The listener sees only messages the base chain returned 0 for, so a status already
		// routed to an error page by statusUpdatePage does not reach it.
		int ret = super.onMessage(msg);
		if (ret == 0 && messageListener != null) {
			ret = messageListener.handleMessage(this, msg); 
		}
		return ret;
	}	
}
