/*
 * Turns engine and service messages into page navigation and keeps the last engine status for
 * subclasses. onMessage lets NPage see a message first. If NPage returns 0, a service sync error
 * opens the fatal page. An engine status sync is unpacked into mStatus and opens the error page
 * when its status is an error. A nonzero return marks the message as handled; on 0, subclasses can
 * still act on the same message, because mStatus has already been updated. The inner
 * nxEngineStatus class maps the unpacked state, step and status to text from string resources.
 */
package com.dalvivik.netextender;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;

import com.dalvivik.android.ui.INPage;
import com.dalvivik.android.ui.NPage;

public class statusUpdatePage extends NPage {
	
	/**
	 * This object is shared with subclasses, and each updateStatus call overwrites all its fields,
	 * so readers only see the latest status word.
	 */
	protected nxEngineStatus mStatus = new nxEngineStatus();

	public statusUpdatePage(Context context) {
		super(context);
	}

    public statusUpdatePage(Context context, AttributeSet attrs) {
        super(context, attrs);  
    }	
    
    @Override
    public int onMessage(Message msg) {
    	// The base page gets the first chance at the message; only a zero result lets the checks
    	// below run.
    	int ret = super.onMessage(msg);
    	if (ret == 0) {
    		// A 1001 message always sends the user to the NPA_FATAL page with the service sync error,
    		// whatever its payload.
    		if (nxApp.NM_SERVICE_SYNC_ERROR_MSG == msg.what) {
    			INPage page = manager.gotoNextPage(nxactivity.NPA_FATAL);
				if (page != null) {
					page.setPageInfo(getContext().getString(R.string.error), 
							getContext().getString(R.string.serviceSyncError));
				}    			
    			ret = 1;
    		}
    	}
    	
        if (ret == 0) {
			if (nxApp.NM_ENGINESTATUS_SYNC_MSG == msg.what) {
				// For this message type, msg.obj must be an nxEngineStatusMsg, or the cast throws
				// ClassCastException.
				nxAgent.nxEngineStatusMsg engine_status = (nxAgent.nxEngineStatusMsg)msg.obj;
				mStatus.updateStatus(engine_status.status, engine_status.msg);
				// Only error statuses are claimed here. Processing, waiting and notification
				// statuses leave ret at 0, so a subclass handler sees the message with mStatus
				// already updated. Without a manager, the status is still recorded but the message
				// stays unclaimed.
				if (mStatus.isError() && manager != null) {
					INPage page = manager.gotoNextPage(nxactivity.NPA_ERROR);
					if (page != null) {
						page.setPageInfo(getContext().getString(R.string.error), mStatus.getMsg());
					}
					ret = 1;
				}
			}
        }
		return ret;
	}    

    /**
     * A step number only has meaning together with a state, so the same values repeat. For
     * example, step 2 means packet dispatch when connected, logout when disconnecting, and proxy
     * auth during login.
     */
    public class nxEngineStatus {
    	static final int NX_STATE_ID_UNKNOWN = -1;
		static final	int NX_STATE_ID_DISCONNECTED = 0;
		static final	int NX_STATE_ID_LOGIN = 1;
		static final	int NX_STATE_ID_CONNECTING = 2;
		static final	int NX_STATE_ID_CONNECTED = 3;
		static final	int NX_STATE_ID_DISCONNECTING = 4;
    	
		/* Disconnecting */
		static final	int NX_STEP_KILL_PPP = 0;
		static final	int NX_STEP_RELEASE_TUNNEL = 1;
		static final	int NX_STEP_LOGOUT = 2;
		
		/* Connection */
		static final	int NX_STEP_INITPTY = 0;
		static final	int NX_STEP_ESTABLISH_TUNNEL = 1;
		
		/* Connected */
		static final	int NX_STEP_CONFIG_TUNNEL = 0;
		static final	int NX_STEP_CONNECT_PPP = 1;
		static final	int NX_STEP_DISPATCH_PACKETS = 2;
		static final	int NX_STEP_PPP_UP = 3;
		
		static final	int NX_STEP_CONNECTION_PARAMETERS = 4;	
		
		static final	int NX_STEP_PROXYAUTH = 2;
		static final	int NX_STEP_TFAUTH = 3;
		static final	int NX_STEP_CHANGEPASSWORD = 5;
		static final	int NX_STEP_PASSWORD_REPLAY = 6;
		
		static final	int NX_STEP_INIT = 0;
		static final	int NX_STEP_DISCONNECTED = 0;
		static final	int NX_STEP_LOGIN = 1;
		
		static final	int NX_STATUS_PROCESSING = 0;
		static final	int NX_STATUS_WAITING = 1;
		static final	int NX_STATUS_ERROR = 2;
		static final	int NX_STATUS_NOTIFICATION = 3;	
		
		static final	int NX_NOTIFICATION_NONE = 0;
		static final	int NX_NOTIFICATION_PASSWORDCHANGED = 1;
		static final	int NX_NOTIFICATION_PASSWORDCHANGE_FAIL = 2;		
		
		private int mState;
		private int mStep;
		private	int	mStatus;
		private int mDetail;
		private String mMsg;
		
		public void updateStatus(int status, String msg) {
	    	// From high byte to low, the word holds state, step, status and detail. For example,
	    	// 0x03030100 gives state 3 (connected), step 3 (PPP up), status 1 (waiting) and detail
	    	// 0. Masking keeps each field in 0..255, so NX_STATE_ID_UNKNOWN is never produced here;
	    	// a top byte of 0xFF reads as 255 and falls to the default case of getMsg.
	    	mState = (status >> 24) & 0xff;
	    	// Masking before the shift keeps the sign bit of a negative status word out of step,
	    	// status and detail. The state line shifts first and masks afterwards for the same
	    	// reason.
	    	mStep = (status & 0xff0000) >> 16;
	    	mStatus = (status & 0xff00) >> 8;
	    	mDetail = status & 0xff;
	    	mMsg = msg;
		}
		
		public boolean isError() {
			if (NX_STATUS_ERROR == mStatus)
				return true;
			else
				return false;
		}

		public boolean isProcessing() {
			if (NX_STATUS_PROCESSING == mStatus)
				return true;
			else
				return false;
		}

		public boolean isWaiting() {
			if (NX_STATUS_WAITING == mStatus)
				return true;
			else
				return false;
		}
		
		public boolean isNotification() {
			if (NX_STATUS_NOTIFICATION == mStatus)
				return true;
			else
				return false;
		}
		
		/**
		 * Both state 3 and step 3 must hold. Earlier connected steps, such as tunnel
		 * configuration, return false, so callers do not treat the link as up too early.
		 */
		public boolean isConnected() {
			if (NX_STATE_ID_CONNECTED == mState && NX_STEP_PPP_UP == mStep)
				return true;
			else
				return false;
		}
		
		public boolean isDisconnected() {
			if (NX_STATE_ID_DISCONNECTED == mState)
				return true;
			else
				return false;
		}
		
		public int getState() {
			return mState;
		}

		public int getStep() {
			return mStep;
		}
		
		public int getDetailCode() {
			return mDetail;
		}
		
		/**
		 * A non-empty engine message is returned as is, with no suffix. Otherwise the text comes
		 * from state and step, and a pair with no case (for example connecting step 2) leaves an
		 * empty base. Processing appends the waiting suffix. An error with PPP up replaces the
		 * text with the connection-failed string, while other errors append the error suffix.
		 * Waiting and notification statuses add nothing.
		 */
		public String getMsg() {
			String detail = "";
			if (mMsg != null && 0 < mMsg.length()) {
				detail = mMsg;
			}
			else {
				switch (mState) {
				case NX_STATE_ID_DISCONNECTED:
					detail = getContext().getString(R.string.disconnectedInfo);
					break;				
				case NX_STATE_ID_LOGIN:
					switch (mStep) {
					case NX_STEP_CHANGEPASSWORD:					
						detail = getContext().getString(R.string.changePwdInfo);
						break;
					case NX_STEP_INIT:
						detail = getContext().getString(R.string.initInfo);
						break;
					case NX_STEP_LOGIN:					
						detail = getContext().getString(R.string.loginInfo);
						break;
					case NX_STEP_PROXYAUTH:
						// This login step picks a different string when the engine is waiting for
						// proxy credentials than for any other status.
						if (isWaiting()){
							detail = getContext().getString(R.string.proxyauthtitle);
						}
						else{
							detail = getContext().getString(R.string.proxyAuthInfo);
						}
						break;
					case NX_STEP_TFAUTH:
						detail = getContext().getString(R.string.TFAuthInfo);
						break;
					case NX_STEP_CONNECTION_PARAMETERS:
						detail = getContext().getString(R.string.connectParamterInfo);
						break;
					case NX_STEP_PASSWORD_REPLAY:
						if (isWaiting()){
							detail = getContext().getString(R.string.pwdReplayWait);
						}
						else{
							detail = getContext().getString(R.string.pwdReplayInfo);
						}
						break;						
					}
					break;
				case NX_STATE_ID_CONNECTING:
					switch (mStep) {
					case NX_STEP_INITPTY:
						detail = getContext().getString(R.string.initPTYInfo);
						break;
					case NX_STEP_ESTABLISH_TUNNEL:
						detail = getContext().getString(R.string.tunnelInfo);
						break;
					}
					break;
				case NX_STATE_ID_CONNECTED:
					switch (mStep) {
					case NX_STEP_CONFIG_TUNNEL:					
						detail = getContext().getString(R.string.configTunnelInfo);
						break;
					case NX_STEP_CONNECT_PPP:
					case NX_STEP_DISPATCH_PACKETS:
						detail = getContext().getString(R.string.connectPPPInfo);
						break;
					case NX_STEP_PPP_UP:
						detail = getContext().getString(R.string.connectedInfo);
						break;
					}
					break;
				case NX_STATE_ID_DISCONNECTING:
					switch (mStep) {
					case NX_STEP_KILL_PPP:
						detail = getContext().getString(R.string.killPPPInfo);
						break;
					case NX_STEP_LOGOUT:
						detail = getContext().getString(R.string.logoutInfo);
						break;
					case NX_STEP_RELEASE_TUNNEL:
						detail = getContext().getString(R.string.releaseTunnelInfo);
						break;
					}
					break;
				// Any state outside 0..4, such as 255 from a top byte of 0xFF, lands here.
				default:
					detail = getContext().getString(R.string.unknownInfo);
					break;
				}

				if (isProcessing()) {
					detail += getContext().getString(R.string.waitingInfoSuffix);
				}
				else if (isError()) {
					if (isConnected()) {
						detail = getContext().getString(R.string.connectionfailed);
					}
					else {
						detail += getContext().getString(R.string.errorInfoSuffix);
					}
				}			
			}
			return detail;
		}
		
		/**
		 * Connecting and connected share one title, as do disconnected and disconnecting. Any
		 * other state returns the empty string.
		 */
		public String getStageTitle() {
			String title = "";
			switch (mState) {
			case NX_STATE_ID_LOGIN:
				title = getContext().getString(R.string.loginStage);
				break;
			case NX_STATE_ID_CONNECTING:
			case NX_STATE_ID_CONNECTED:
				title = getContext().getString(R.string.connectingStage);
				break;
			case NX_STATE_ID_DISCONNECTED:
			case NX_STATE_ID_DISCONNECTING:
				title = getContext().getString(R.string.disconnectingStage);
				break;
			}
			return title;
		}
    }    
}
