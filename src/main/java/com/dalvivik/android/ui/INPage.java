/*
 * Contract for one screen in a page flow. A manager passes itself to createNPage, calls
 * preDisplayPage and exitPage around each display, and uses getPage to map an action code to the
 * next page.
 */
package com.dalvivik.android.ui;

import android.os.Message;

public interface INPage {

    public abstract void createNPage(INPageManager page_manager);

    public abstract void preDisplayPage();

    public abstract void exitPage();

    public abstract boolean isStable();

    public abstract void setPageInfo(String info, String desc);

    public abstract String getActionBtnText();

    public abstract int onMessage(Message msg);

    public abstract void onAction(int action);

    public abstract INPage getPage(int action);

    public abstract void setPage(int action, INPage page);

    public abstract void removePage(int action, INPage page);
}
