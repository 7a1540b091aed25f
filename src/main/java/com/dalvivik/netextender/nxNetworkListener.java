/*
 * Tracks device connectivity by registering a broadcast receiver for connectivity-change intents
 * and caching what each broadcast reports: a connected or not-connected state, the network info,
 * the other network info, the failover flag and the reason. When a broadcast reports the network
 * down, the receiver sends a no-connection message to the UI through nxApp. startListening must
 * run before any broadcast is handled. stopListening unregisters the receiver and clears the
 * cached details but keeps mState at its last value.
 */
package com.dalvivik.netextender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class nxNetworkListener {
	private static final String LOG_TAG = "NetExtender.nxNetworkListener";
	/**
	 * mState stays UNKNOWN until the first matching broadcast is handled, and the getters return
	 * unset values until then.
	 */
	public enum State{
		UNKNOWN,
		CONNECTED,
		NOT_CONNECTED
	}

	private State mState = State.UNKNOWN;

	private boolean mListening;
	private String mReason;
	private boolean mIsFailover;
	private Context mContext;
	private ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();
	private NetworkInfo mNetworkInfo;
	private NetworkInfo mOtherNetworkInfo;

	private class ConnectivityBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with another action, or ones arriving after stopListening, are only
			// logged, so the cached values keep their last contents.
			if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
	                   || !mListening) {
				android.util.Log.w(LOG_TAG,
							"ConnectivityBroadcastReceiver.onReceived() called with " + mState.toString()
							+ " and " + intent);
				return;
			}
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if(noConnectivity)
				mState = State.NOT_CONNECTED;
			else
				mState = State.CONNECTED;	
			
			mNetworkInfo =(NetworkInfo)(intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
			mOtherNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
			mReason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
			mIsFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

			android.util.Log.d(LOG_TAG, "ConnectivityBroadcastReceiver.onReceive():" 
						+ " mNetworkInfo=[" + mNetworkInfo + "]"
						+ " mOtherNetworkInfo = "
	                       + (mOtherNetworkInfo == null ? "[none]" :
	                    		   mOtherNetworkInfo + " noConn=" + noConnectivity)
	                       + " mState=" + mState.toString());
			
			android.util.Log.d(LOG_TAG, "mState = "+mState +
					"; mNetworkInfo.isConnected() = "+ mNetworkInfo.isConnected());
			
			// Either signal is enough: a broadcast without the no-connectivity flag whose reported
			// network is not connected still sends the message.
			if(State.NOT_CONNECTED==mState || 
					!mNetworkInfo.isConnected()){
				// tell the UI that the network went away
				nxApp.sendUIMsg(nxApp.NM_NO_CONNECTION, null);
			}

		}

	}

	public synchronized void startListening(Context context){

		// Repeated calls while already listening neither register a second time nor replace the
		// context kept from the first call.
		if(!mListening){
			mContext = context;

			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			context.registerReceiver(mReceiver, filter);
	        mListening = true;
		}
	}

	public synchronized void stopListening(){
		if (mListening) {
			// Unregisters through the same context the receiver was registered with, which is why
			// startListening keeps it.
			mContext.unregisterReceiver(mReceiver);
			mContext = null;
            mNetworkInfo = null;
            mOtherNetworkInfo = null;
            mIsFailover = false;
            mReason = null;
            mListening = false;
        }
	}
	
	public State getState(){
		return mState;
	}
	
	public NetworkInfo getNetworkInfo(){
		return mNetworkInfo;
	}
	public NetworkInfo getOtherNetworkInfo(){
		return mOtherNetworkInfo;
	}
	public boolean isFailover(){
		return mIsFailover;
	}
	public String getReason(){
		return mReason;
	}
}
