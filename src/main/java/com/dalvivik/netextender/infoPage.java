/*
 * Page that shows a title and description from the info layout and offers either an exit or a
 * reconnect action. In exit-only mode its next action closes the app; otherwise actions follow the
 * base page's action table. When a service sync error message arrives and nothing else handled it,
 * the page switches to the page mapped to the fatal action and fills in the error text there.
 */
package com.dalvivik.netextender;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.dalvivik.android.ui.INPage;
import com.dalvivik.android.ui.INPageManager;
import com.dalvivik.android.ui.NPage;

public class infoPage extends NPage {

    private boolean exit_only = false;
    private nxactivity nx_activity = null;

    public infoPage(Context context) {
        super(context);
        init(context);
    }

    public infoPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public infoPage(Context context, AttributeSet attrs, boolean bExitOnly) {
        super(context);
        init(context);
        // Set only by this constructor; the other two leave it false.
        exit_only = bExitOnly;
    }

    @Override
    protected void init(Context context) {

        // The context must be the nxactivity instance, or this cast fails. This runs twice per
        // construction, once from the base constructor and once from this class's constructor.
        nx_activity = (nxactivity) context;

        super.init(context);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public void createNPage(INPageManager page_manager) {
        super.createNPage(page_manager);
        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated views are attached to this page, so setPageInfo can only find its text
        // views after this has run.
        layoutInflater.inflate(R.layout.info, this, true);
    }

    @Override
    public String getActionBtnText() {
        return getContext().getString(exit_only ? R.string.exit : R.string.reconnect);
    }

    @Override
    public void setPageInfo(String title, String info) {

        super.setPageInfo(title, info);

        TextView title_view = (TextView) findViewById(R.id.infotitle);
        TextView desc_view = (TextView) findViewById(R.id.infodesc);

        title_view.setText(title);
        desc_view.setText(info);
    }

    @Override
    public void onAction(int action) {

        // In exit-only mode NPA_NEXT closes the app instead of switching pages.
        if (exit_only && action == nxactivity.NPA_NEXT) {
            nx_activity.exitApp(true);
        } else {
            super.onAction(action);
        }
   }
    
    @Override
    public int onMessage(Message msg) {

        int ret = super.onMessage(msg);
        
        // A result of 0 means the message is unhandled. Message 1001 moves to the page mapped to
        // NPA_FATAL and shows the service sync error there; it counts as handled even when no page
        // is mapped.
        if (!exit_only && ret == 0 && nxApp.NM_SERVICE_SYNC_ERROR_MSG == msg.what) {
            INPage page = manager.gotoNextPage(nxactivity.NPA_FATAL);
            if (page != null) {
                page.setPageInfo(getContext().getString(R.string.error), getContext().getString(R.string.serviceSyncError));
            }
            ret = 1;
        }
        return ret;
    }
}
