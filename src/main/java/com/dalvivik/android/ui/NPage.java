/*
 * Base page as a vertical LinearLayout whose display, exit and message hooks do nothing and which
 * reports itself stable; subclasses override those hooks. Each page keeps its own table from
 * action code to the page that follows it, and the manager reads that table when moving forward.
 */
package com.dalvivik.android.ui;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.HashMap;

public class NPage extends LinearLayout implements INPage {

    protected INPageManager manager;
    /**
     * Keyed by action code; setPage with an existing key replaces the earlier target.
     */
    protected HashMap<Integer, INPage> pages = new HashMap<Integer, INPage>();

    protected boolean isStable;

    public NPage(Context context) {
        super(context);
        init(context);
    }

    public NPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        isStable = true;
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public INPage getPage(int action) {
        return pages.get(action);
    }

    public void setPage(int action, INPage page) {
        pages.put(action, page);
    }

    public void removePage(int action, INPage page) {
        pages.remove(action);
    }

    public void preDisplayPage() {
    }

    public void exitPage() {
    }

    public boolean isStable() {
        return isStable;
    }

    public void createNPage(INPageManager page_manager) {
        manager = page_manager;
    }

    public String getActionBtnText() {
        return null;
    }

    /**
     * Needs createNPage to have run first, since manager is null until then.
     */
    public void onAction(int action) {
        manager.gotoNextPage(action);
    }

    /**
     * Returning 0 marks the message as not handled, which subclasses test before acting.
     */
    public int onMessage(Message msg) {
        return 0;
    }

    public void setPageInfo(String info, String desc) {
    }
}
