/*
 * Shows the details of the current connection session on a page with three tabs: status, routes
 * and DNS. createNPage inflates the layout and wires up the listeners, so it must run before
 * preDisplayPage. preDisplayPage queries session info, session status and the current profile from
 * nxApp.nx_agent, fills the fixed fields and rebuilds the route and DNS views. It also registers
 * an nxStatusService listener that copies each new status and posts updateStatus through mHandler.
 * Engine-status messages for disconnecting or disconnected move the manager to the next page, and
 * exitPage restores the update interval and removes the listener.
 */
package com.dalvivik.netextender;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalvivik.android.ui.INPageManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class statusPage extends statusUpdatePage {
	/**
	 * Bound in createNPage and null before it, so every method that touches the views depends on
	 * createNPage having run.
	 */
	private TextView clientip, server, user, time, sent, recv, throughput, throughputmode, dnsservers;
	private TableRow sentrow, recvrow, throughputrow;
	private TableLayout statustable, routestable, dnstable;
	private ToggleButton statustab, routestab, dnstab;
	
	final static int TAB_STATUS = 0;
	final static int TAB_ROUTES = 1;
	final static int TAB_DNS    = 2;
	
	final static int TRAFFIC_IN_GMK = 0;
	final static int TRAFFIC_IN_BYTES = 1;
	final static int TRAFFIC_IN_PACKETS = 2;
	/**
	 * One mode is shared by the sent and received rows, so both always show the same unit;
	 * preDisplayPage resets it on each display.
	 */
	private int trafficMode = TRAFFIC_IN_GMK;
		
	final static int THROUGHPUT_CURRENT = 0;
	final static int THROUGHPUT_MAX = 1;
	final static int THROUGHPUT_AVERAGE = 2;
	/**
	 * Picks which throughput figure updateStatus shows; preDisplayPage resets it to current.
	 */
	private int throughputMode = THROUGHPUT_CURRENT;
	
	private nxactivity nx_activity;	
	/**
	 * Both objects are created once in createNPage. preDisplayPage clears and refills them, and
	 * session_status is also overwritten by every status-service callback.
	 */
	private nxAgent.nxSessionInfo session_info;
	private nxAgent.nxSessionStatus session_status;
	
	public statusPage(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		init(context);
	}
	
	public statusPage(Context context) {
		super(context);
		
		init(context);
	}
	
	protected void init(Context context) {
		super.init(context);
		
		this.setGravity(android.view.Gravity.CENTER_HORIZONTAL);	

		// The constructors need a context that is an nxactivity; any other context throws
		// ClassCastException here.
		nx_activity = (nxactivity)context;
	}
	
	public void createNPage( INPageManager page_manager ) {
		super.createNPage( page_manager );
		
		session_info = nxApp.nx_agent.new nxSessionInfo();
		session_status = nxApp.nx_agent.new nxSessionStatus();
		
		LayoutInflater inflater = 
			(LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		inflater.inflate( R.layout.status, this, true );		

		server = (TextView)findViewById(R.id.statusserver);
		user = (TextView)findViewById(R.id.statususer);
		time = (TextView)findViewById(R.id.statustime);		
		clientip = (TextView)findViewById(R.id.statusclientip);		
		sent = (TextView)findViewById(R.id.statussent);
		recv = (TextView)findViewById(R.id.statusrecv);
		throughputmode = (TextView)findViewById(R.id.statusthroughputmode);
		throughput = (TextView)findViewById(R.id.statusthroughput);

		sentrow = (TableRow)findViewById(R.id.statussentrow);
		recvrow = (TableRow)findViewById(R.id.statusrecvrow);
		throughputrow = (TableRow)findViewById(R.id.statusthroughputrow);
		
		// Tapping steps through current, max, average and back to current. The label is not
		// redrawn here; the new mode appears when updateStatus next runs.
		throughputrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Testing with <= instead of == also sends any out-of-range value back to
				// THROUGHPUT_CURRENT.
				if( THROUGHPUT_AVERAGE <= throughputMode ) {
					throughputMode = THROUGHPUT_CURRENT;
				} else {
					throughputMode++;
				}
				nxStatusService.update_now = true;
			}});
		
		// Cycles GMK, bytes, packets, then GMK again. The sent row below has the same handler, so
		// tapping either row changes both rows.
		recvrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if( TRAFFIC_IN_PACKETS <= trafficMode ) {
					trafficMode = TRAFFIC_IN_GMK;
				} else {
					trafficMode++;
				}
				nxStatusService.update_now = true;
			}});

		sentrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if( TRAFFIC_IN_PACKETS <= trafficMode ) {
					trafficMode = TRAFFIC_IN_GMK;
				} else {
					trafficMode++;
				}
				nxStatusService.update_now = true;
			}});
		
		statustable = (TableLayout)findViewById(R.id.statusstatustable);
		routestable = (TableLayout)findViewById(R.id.statusroutestable);		
		dnstable    = (TableLayout)findViewById(R.id.statusdnstable);		
		
		statustab = (ToggleButton)findViewById(R.id.statusbtn);		
		routestab = (ToggleButton)findViewById(R.id.routebtn);
		dnstab    = (ToggleButton)findViewById(R.id.dnsbtn);
		
		statustab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectTab(TAB_STATUS);
			}});
		
		routestab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectTab(TAB_ROUTES);
			}});
		
		dnstab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectTab(TAB_DNS);
			}});
		
		dnsservers = (TextView)findViewById(R.id.statusdnsservers);
	}
	
	/**
	 * The default branch covers TAB_STATUS and any unknown value. Only that branch calls
	 * updateStatus, so the time and traffic are current the moment the tab appears; the route and
	 * DNS views are built in preDisplayPage instead.
	 */
	private void selectTab(int tab) {
		switch(tab) {
		case TAB_ROUTES:
			statustable.setVisibility( View.GONE );
			dnstable.setVisibility( View.GONE );
			routestable.setVisibility( View.VISIBLE );
			
			statustab.setChecked(false);
			routestab.setChecked(true);
			dnstab.setChecked(false);
			break;
		case TAB_DNS:
			statustable.setVisibility( View.GONE );
			dnstable.setVisibility( View.VISIBLE );
			routestable.setVisibility( View.GONE );
			
			statustab.setChecked(false);
			routestab.setChecked(false);
			dnstab.setChecked(true);
			break;
		default:
			statustable.setVisibility( View.VISIBLE );
			dnstable.setVisibility( View.GONE );
			routestable.setVisibility( View.GONE );
			
			statustab.setChecked(true);
			routestab.setChecked(false);
			dnstab.setChecked(false);
			updateStatus();
			break;
		}
	}
	
	public String getActionBtnText() {
		return getContext().getString( R.string.disconnect );
	}
	
	/**
	 * A user-chosen disconnect always passes true, logging the user out, unlike the no-connection
	 * path in onMessage.
	 */
	public void onAction(int action) {
		disconnectAction(action, true);
	}
	
	private void disconnectAction(int action, boolean logout_user) {
		// NPA_NEXT sends the disconnect first; if sending fails, the page stays put and the base
		// action is skipped.
		if (action == nxactivity.NPA_NEXT) {
			try {	
				nxApp.nx_agent.disconnect( logout_user );
			} catch(Throwable e) {
				Log.e( nxApp.LOG_TAG, "Fail to send disconnect msg to service - " + e.getMessage());
				return;
			}
		}
		super.onAction(action);
	}
	
	public int onMessage(Message msg) {
		// A return of 0 from the base class means the message was not consumed, so this page
		// handles it only in that case.
		int ret = super.onMessage(msg);
		
		if (ret == 0) {
			if (nxApp.NM_ENGINESTATUS_SYNC_MSG == msg.what) {
				nxAgent.nxEngineStatusMsg engine_status = (nxAgent.nxEngineStatusMsg)msg.obj;
				mStatus.updateStatus(engine_status.status, engine_status.msg);
				
				int state = mStatus.getState();
				
				if( manager != null ) {
					// On disconnecting or disconnected this page hands off to the next page and
					// reports the message as consumed.
					if( nxEngineStatus.NX_STATE_ID_DISCONNECTING == state || state == nxEngineStatus.NX_STATE_ID_DISCONNECTED ) {
						manager.gotoNextPage(nxactivity.NPA_NEXT);
						// Returns 1 so the caller treats the message as consumed after the page
						// change.
						ret = 1;
					}
				}
			} else if( nxApp.NM_NO_CONNECTION == msg.what ) {
				// With no connection, it sends a disconnect without logging the user out and then
				// runs the NPA_NEXT action; if sending throws, the page stays where it is.
				disconnectAction(nxactivity.NPA_NEXT, false);
			}
		}
		
		return ret;
	}
	
	public void preDisplayPage() {
		nxAgent.nxProfile profile = nxApp.nx_agent.new nxProfile();
		super.preDisplayPage();

		try {
			// Both display modes return to their defaults each time the page is shown.
			trafficMode = TRAFFIC_IN_GMK;
			throughputMode = THROUGHPUT_CURRENT;
			
			// Cleared before querying, so each display starts from freshly reset objects instead
			// of the previous session's values.
			session_status.clear();
			session_info.clear();
			nxApp.nx_agent.querySessionInfo(session_info);
			nxApp.nx_agent.querySessionStatus(session_status);
			nxApp.nx_agent.queryCurrentProfile(profile);
			
			server.setText(profile.server);
			// An empty display name falls back to the profile's user; a null one would throw and
			// fall into the catch below.
			user.setText(session_info.DisplayUserName.length() == 0 ? 
					      profile.user:session_info.DisplayUserName);
			clientip.setText(session_info.ClientIP);
			
			updateRoutes();
			updateDns();
			// Also draws the time, traffic and throughput through the status branch of selectTab.
			selectTab(TAB_STATUS);
		} catch(Throwable e) {
			// On any failure, all status text fields are blanked. The routes and DNS views keep
			// whatever they held before.
			time.setText("");
			sent.setText("");
			recv.setText("");
			throughput.setText("");
			throughputmode.setText("");
			server.setText("");
			user.setText("");
			clientip.setText("");
			Log.e( nxApp.LOG_TAG, "Fail to get session info from service - " + e.getMessage());
		}

		// change engine status message update interval to 500
		((nxApp)nx_activity.getApplication()).setEngineStatusUpdateInterval(nxApp.LOOSE_UPDATE_INTERVAL);
		
		// The callback posts to mHandler instead of touching the views directly, so updateStatus
		// runs on the looper that mHandler was bound to when this page was created.
		nxStatusService.setUIUpdateListener( new nxStatusService.OnUIUpdateListener() {
			public void OnStatusUpdate(nxAgent.nxSessionStatus s) {
				session_status.copy(s);
				mHandler.post(mUpdateStatus);
			}});
				
		// The flag is cleared at once, so the password-expiry notice appears only on the first
		// display after a fresh connect.
		if( nxApp.fresh_connect ) {
			nxApp.fresh_connect = false;
			
			// Warns when fewer days remain than PWD_EXPIRE_WARNING_DAYS. If the user may change
			// the password, a yes/no dialog opens the password-change dialog on yes; otherwise a
			// long toast only shows the warning.
			if(nxApp.PWD_EXPIRE_WARNING_DAYS > session_status.nPWExpireDays) {
				String msg = getContext().getString(R.string.passwordexpirationprefix) + " " + 
				session_status.nPWExpireDays + " " + 
				getContext().getString(R.string.passwordexpirationsuffix) + " ";
	
				if( session_status.bAllowChangePW ) {
		    		AlertDialog.Builder alt_bld = new AlertDialog.Builder(nx_activity);
		    		msg += getContext().getString(R.string.passwordexpirationmsg);
		    		alt_bld.setMessage(msg).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				dialog.dismiss();
		    				nx_activity.showPWCDlg("", false);
		    			}
		    		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				dialog.dismiss();
		    			}
		    		});
		    		AlertDialog alert = alt_bld.create();
		    		alert.show();
				}
				else {
					msg += getContext().getString(R.string.passwordexpirationwarning);
					Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}
	
	public void exitPage() {
		super.exitPage();

		// restore engine status message update interval to 150
		((nxApp)nx_activity.getApplication()).setEngineStatusUpdateInterval(nxApp.BUSY_UPDATE_INTERVAL);
		// Removing the listener stops status callbacks from posting view updates once the page is
		// left.
		nxStatusService.setUIUpdateListener(null);
	}

	/**
	 * The thresholds are strict and binary: 1024 prints "1024" plus the bytes label, 1536 prints
	 * 1.50 KB, and 3221225472 prints 3.00 GB. The number formatting follows the default locale.
	 */
	private String getShortByteString(long bytes) {
		String strBytes;
		
		if( bytes > 1073741824 ) {
			strBytes = String.format( "%.2f "+getContext().getString(R.string.gb), (double)(bytes) / 1073741824.00 );
		} 
		else if( bytes > (1 << 20) ) {
			strBytes = String.format( "%.2f "+getContext().getString(R.string.mb), (double)(bytes) / (double)(1<<20) );
		} else if( bytes > (1 << 10) ) {
			strBytes = String.format( "%.2f "+getContext().getString(R.string.kb), (double)(bytes) / (double)(1<<10) );
		} else {
			// Values reach this branch only when they are 1024 or less, so the int cast cannot
			// overflow; negative values also land here.
			strBytes = String.format( "%d "+getContext().getString(R.string.bytes), (int)(bytes) );
		}
		
		return strBytes;
	}

	/**
	 * The grouping separator is forced to a comma whatever the locale, so 1234567 prints as
	 * "1,234,567".
	 */
	private String getNumberString(long number) {
		DecimalFormat df = new DecimalFormat();  
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();  
		dfs.setGroupingSeparator(',');  
		df.setDecimalFormatSymbols(dfs);
		
		return df.format(number);
	}
	
	private void updateStatus()
	{
		// Elapsed whole seconds, computed on the basis that nConnectTime is also in seconds since
		// the epoch.
		long current_time = System.currentTimeMillis()/1000;
		int connected_time = (int)(current_time - session_status.nConnectTime);
		// For connected_time 90061: days is 1, hours is 25 - 24 = 1, minutes is 1501 - 1440 - 60 =
		// 1 and seconds is 1, which prints as "1 days 01:01:01" with the localized days label.
		int days = connected_time / 86400;
		int hours = connected_time / 3600 - days * 24;
		int minutes = connected_time / 60 - days * 24 * 60 - hours * 60;
		int seconds = connected_time % 60;
		// The average is total bytes sent and received divided by elapsed seconds; an elapsed time
		// of zero is replaced by 1 to avoid dividing by zero.
		long averageThroughput = (session_status.n64SendBytes + session_status.n64RecvBytes) / 
												((connected_time == 0) ? 1:connected_time);
		               
		time.setText(String.format("%d "+getContext().getString(R.string.days)+" %02d:%02d:%02d",
				                    days, hours, minutes, seconds));
		
		// The GMK mode uses the else branch, which scales byte counts through getShortByteString;
		// the other two modes print exact counts with comma grouping.
		if( TRAFFIC_IN_PACKETS == trafficMode ) {
			sent.setText( getNumberString(session_status.n64SendFrames) + " " + 
					      getContext().getString(R.string.packets) );
			recv.setText( getNumberString(session_status.n64RecvFrames) + " " + 
				              getContext().getString(R.string.packets) );

		} else if( TRAFFIC_IN_BYTES == trafficMode ) {
			sent.setText( getNumberString(session_status.n64SendBytes) + " " + 
					      getContext().getString(R.string.bytes) );
			recv.setText( getNumberString(session_status.n64RecvBytes) + " " + 
				              getContext().getString(R.string.bytes) );

		} else {
			sent.setText( getShortByteString(session_status.n64SendBytes) );
			recv.setText( getShortByteString(session_status.n64RecvBytes) );
		}
		
		if( THROUGHPUT_MAX == throughputMode ) {
			throughput.setText( getShortByteString(session_status.nMAXThroughput) + getContext().getString(R.string.persecond) );
			throughputmode.setText(" " + getContext().getString(R.string.max));
		} else if( THROUGHPUT_AVERAGE == throughputMode ) {
			throughput.setText( getShortByteString(averageThroughput) + getContext().getString(R.string.persecond) );
			throughputmode.setText(" " + getContext().getString(R.string.average));
		} else {
			throughput.setText( getShortByteString(session_status.nCurrentThroughput) + getContext().getString(R.string.persecond) );
			throughputmode.setText(" " + getContext().getString(R.string.current));
		}		
	}
	
	private int dp2pixel(int dp) {
		float scale=nx_activity.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 16dp at density 1.5 is 24.5, which truncates to 24, and 1dp
		// at density 1.5 gives 2.
		return (int)(dp*scale+0.5f);
	}
	
	/**
	 * Adds one two-cell row to routestable; isheader switches the background, the text style and
	 * the 1dp top margin that only the header row gets.
	 */
	private void addrouterow(String dest_str, String mask_str, boolean isheader) {
		TableRow row = new TableRow(nx_activity);
		row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		TableRow.LayoutParams destparams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The 1dp margins leave thin gaps around the cells, which mark the cell borders.
		destparams.setMargins(dp2pixel(1), isheader ? dp2pixel(1):0, dp2pixel(1), dp2pixel(1));
		
		TextView dest = new TextView(nx_activity);
		dest.setBackgroundResource(isheader ? R.color.headergray:R.color.white);
		dest.setText(dest_str);
		dest.setLayoutParams( destparams );
		dest.setTextAppearance(nx_activity, isheader ? R.style.route_header:R.style.route_text);
		dest.setPadding(dp2pixel(16), 0, 0, 0);

		TableRow.LayoutParams maskparams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				
		TextView mask = new TextView(nx_activity);
		mask.setBackgroundResource(isheader ? R.color.headergray:R.color.white);
		// The mask cell has no left margin because the destination cell's right margin already
		// separates the two.
		maskparams.setMargins(0, isheader ? dp2pixel(1):0, dp2pixel(1), dp2pixel(1));
		mask.setTextAppearance(nx_activity, isheader ? R.style.route_header:R.style.route_text);
		mask.setText(mask_str);
		mask.setPadding(dp2pixel(16), 0, 0, 0);
		mask.setLayoutParams(maskparams);
		
		row.addView(dest);
		row.addView(mask);
		
		routestable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Adds a single-cell row to routestable for a message shown in place of the route list.
	 */
	private void addinforow(String info_str) {
		TableRow row = new TableRow(nx_activity);
		row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		TextView info = new TextView(nx_activity);
		info.setBackgroundResource(R.color.white);
		info.setText(info_str);
		info.setLayoutParams(params);
		info.setTextAppearance(nx_activity, R.style.route_text);
		info.setPadding(dp2pixel(16), 0, 0, 0);
		
		row.addView(info);
		
		routestable.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	private void updateRoutes() {
		// Clears the old rows first so that showing the page again does not repeat them.
		routestable.removeAllViews();
		
		// Tunnel-all or an empty IPv4 route list shows a single info row; otherwise a header row
		// is followed by one row per route, in array order.
		if( session_info.TunnelAll || (0 >= session_info.routes.routes_v4.length) ) {
			addinforow(session_info.TunnelAll ? 
					getContext().getString(R.string.tunnelallinfo):
					getContext().getString(R.string.norouteinfo));
		} else {
			addrouterow(getContext().getString(R.string.destination), getContext().getString(R.string.netmask), true);
			for( int i = 0; i < session_info.routes.routes_v4.length; i++ ) {
				addrouterow(session_info.routes.routes_v4[i].net, session_info.routes.routes_v4[i].mask, false);
			}
		}
	}
	
	private void updateDns() {
		// Always two lines, so an empty alternate server still leaves a blank second line.
		dnsservers.setText( session_info.DNSServer + "\n" + session_info.AltDNSServer );
	}
	
	/**
	 * A Handler created without arguments binds to the looper of the thread that builds this page,
	 * and mUpdateStatus runs there.
	 */
	private final Handler mHandler = new Handler();
	private final Runnable mUpdateStatus = new Runnable() {
		public void run() {
			updateStatus();
		}
	};
}
