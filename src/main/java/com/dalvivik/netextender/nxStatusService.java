/*
 * A started service whose single worker thread polls nxApp.nx_agent for session status about once
 * a second and hands each result to a static UI listener. When notifications are enabled in the
 * preferences, the worker also keeps the service in the foreground. Its notification icon shows
 * whether the received and sent byte counters grew since the previous poll. Entering and leaving
 * the foreground goes through startForeground and stopForeground found by reflection, falling back
 * to setForeground plus the notification manager when they are absent. onCreate resolves those
 * methods and starts the worker. onDestroy stops the worker, drops its reference, then leaves the
 * foreground.
 */
package com.dalvivik.netextender;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class nxStatusService extends Service {

	/**
	 * Cleared by the worker before every poll; setting it true cuts the current wait short.
	 */
	public static volatile boolean update_now = false; 

	/**
	 * Parameter types used to look up startForeground(int, Notification) by reflection; the next
	 * array does the same for stopForeground(boolean).
	 */
	private static final Class[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[] {
	    boolean.class};
	
	private Method mStartForeground;
	private Method mStopForeground;
	
	/**
	 * Argument arrays reused on every reflective call; they are only filled inside the
	 * synchronized foreground methods, so the worker and onDestroy never fill them at once.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];	
	/**
	 * Set true when startForegroundCompat runs, even if the reflective call then fails, and
	 * cleared by stopForegroundCompat; the worker reads it to choose between updating the icon and
	 * entering the foreground.
	 */
	private boolean set_foreground = false;
	
	public interface OnUIUpdateListener {
	    void OnStatusUpdate(nxAgent.nxSessionStatus session_status);
	}
	
	/**
	 * Called on the worker thread, not the UI thread, and handed the same status object on every
	 * poll, which the next query overwrites.
	 */
	public static OnUIUpdateListener uiListener = null;
	
	public static void setUIUpdateListener(OnUIUpdateListener listener) {
        uiListener = listener;
    }
	
	class connectionStatusThread extends Thread{
	    private volatile boolean bStop = false;
	    
	    public void start() {
	        bStop = false;
	        super.start();
	    }
	    
	    /**
	     * The interrupt makes a sleep in the wait loop throw InterruptedException, so the worker
	     * exits at once instead of finishing up to a second of waiting.
	     */
	    public void stopThread() {
	        bStop = true;
	        interrupt();
	    }
	    
	    public void run() {
	        int i_value = 0;
	        Log.i(nxApp.LOG_TAG, "start to listen the connection status update.");            
	        
	        // The profile is queried once per worker, so the text reads "<connected label>:
	        // <server>", or ends in "." if the query fails.
	        nxAgent.nxProfile current_profile = nxApp.nx_agent.new nxProfile();
	        String content_text = getApplicationContext().getString(R.string.connectedlabel);
	        try {
	            nxApp.nx_agent.queryCurrentProfile(current_profile);
	            content_text += ": " + current_profile.server;
	        } catch(Throwable t) {
	            Log.e(nxApp.LOG_TAG, "Fail to get current profile from service - " + t.getMessage());	            
	            content_text += ".";
	        }
	        
            CharSequence appname = getApplicationContext().getString(R.string.app_name);
            String status = getApplicationContext().getString(R.string.nxconnected);
            nxApp app = (nxApp) getApplication();
            
            // Enters the foreground before the first poll, showing the idle icon.
            if(app.nx_prefs.enable_notification) {
                startForegroundCompat(R.string.app_name, app.updateNotification(R.drawable.stat_none, appname + " " + status, content_text));
            }
            
            nxAgent.nxSessionStatus current_session_status = nxApp.nx_agent.new nxSessionStatus();
            nxAgent.nxSessionStatus last_session_status = nxApp.nx_agent.new nxSessionStatus();
            while(bStop==false) {
                try {
                    // Cleared before the query, so a request made while this poll runs skips the
                    // wait that follows it entirely.
                    update_now = false;
                    nxApp.nx_agent.querySessionStatus(current_session_status);
                    
                    if(nxStatusService.uiListener!=null) {
                        nxStatusService.uiListener.OnStatusUpdate(current_session_status);
                    }
                        
                    if(app.nx_prefs.enable_notification) {
                        i_value = R.drawable.stat_none;
                        // Received bytes growing from 1000 to 1500 with sent bytes unchanged picks
                        // stat_down; both growing picks stat_up_down; neither picks stat_none.
                        if(current_session_status.n64RecvBytes>last_session_status.n64RecvBytes) {
                            if(current_session_status.n64SendBytes>last_session_status.n64SendBytes) {
                                i_value = R.drawable.stat_up_down;
                            }
                            else {
                                i_value = R.drawable.stat_down;
                            }
                        }
                        else {
                            if(current_session_status.n64SendBytes>last_session_status.n64SendBytes) {
                                i_value = R.drawable.stat_up;
                            }
                            else {
                                i_value = R.drawable.stat_none;
                            }
                        }
                        
                        // Once in the foreground only the icon changes; otherwise, for example
                        // after notifications were switched off and then on again, the full
                        // notification is posted and the service re-enters the foreground.
                        if(set_foreground)
                        {
                            app.updateNotificationIcon(i_value);
                        }
                        else
                        {
                            startForegroundCompat(R.string.app_name, app.updateNotification(i_value, appname + " " + status, content_text));
                        }
                            
                    }
                    else {
                        // Switching notifications off while connected takes the service out of the
                        // foreground on the next poll.
                        if(set_foreground) {
                            stopForegroundCompat(R.string.app_name);
                        }
                    }
                    
                    // Keeps this poll's counters so the next icon choice compares against them.
                    last_session_status.copy(current_session_status);
                    
                    // wait up to one second, waking early when an update is requested
                    i_value = 1000;
                    // Four 250 ms sleeps make up the one-second wait, so a requested update starts
                    // the next poll within about 250 ms.
                    while(i_value>0 && update_now==false) {
                        sleep(250);
                        i_value -= 250;
                    }
                }
                catch(InterruptedException e) {
                    break;
                }
                catch(Throwable t) {                    
                    Log.e(nxApp.LOG_TAG, "Fail to get session status from service - " + t.getMessage());
                    try{
                        sleep(500);
                    }
                    catch(InterruptedException e) {
                        break;
                    }
                }
            }
        }
	}
	
	private connectionStatusThread conStatusThread;
    
	public void onCreate() {
        try {
            // getMethod finds these public methods when the platform provides them; if either is
            // missing, both stay null and the older setForeground path is used.
            mStartForeground = getClass().getMethod("startForeground",
                    mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground",
                    mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            // Running on an older platform.
            mStartForeground = mStopForeground = null;
        }

        update_now = false;
        set_foreground = false;
        conStatusThread = new connectionStatusThread();
        conStatusThread.start();
    }
	
	/**
	 * Synchronized because the worker thread and onDestroy on the main thread both call into the
	 * foreground methods and share the argument arrays and set_foreground.
	 */
	synchronized void startForegroundCompat(int id, Notification notification) {		
        // Once onDestroy has let the worker go, a poll that ends late doesn't return to the
        // foreground.
        if (conStatusThread == null) return;
        set_foreground = true;
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w(nxApp.LOG_TAG, "Unable to invoke startForeground", e);
            } catch (IllegalAccessException e) {
                Log.w(nxApp.LOG_TAG, "Unable to invoke startForeground", e);
            }
            return;
        }
        
        // Fall back on the old API.
        setForeground(true);
        nxApp app = (nxApp) getApplication();
		app.mNM.notify(id, notification);
    }

    synchronized void stopForegroundCompat(int id) {
        
        // Does nothing when the service is not in the foreground, so the call in onDestroy is
        // harmless after notifications were turned off.
        if(set_foreground==false) {
            return;
        }
        
        set_foreground = false;        
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            // Passing true also removes the notification along with the foreground state.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                Log.w(nxApp.LOG_TAG,
                        "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                Log.w(nxApp.LOG_TAG,
                        "Unable to invoke stopForeground", e);
            }
            return;
        }
        
        // Fall back on the old API; cancel before changing the foreground state.
        nxApp app = (nxApp) getApplication();
		app.mNM.cancel(id);
        setForeground(false);
    }
    
	@Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started.
        return null;
    }
    
    public void onDestroy() {
        
        // Stopping the worker and clearing the reference come first so that startForegroundCompat
        // refuses a late poll; only then is the foreground left.
        conStatusThread.stopThread();
        conStatusThread = null;
        
        stopForegroundCompat(R.string.app_name);
        
        super.onDestroy();
    }

}
