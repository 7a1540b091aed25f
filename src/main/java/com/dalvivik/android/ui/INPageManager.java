/*
 * Contract for a controller that keeps a history of pages, moves between them by action code or
 * back, and passes messages to the current page.
 */
package com.dalvivik.android.ui;

import android.os.Message;

public interface INPageManager {
    public abstract void startFromPage(INPage page);

    public abstract INPage gotoNextPage(int action);

    public abstract INPage gotoPrevPage();

    public abstract INPage getCurPage();

    public abstract INPage getPrevPage();

    public abstract void sendPageMessage(Message msg);

    public abstract INPage setCurPage(INPage page);
}
