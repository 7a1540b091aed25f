/*
 * Scrollable host that shows one page at a time and keeps every visited page in a history list
 * whose last entry is the one on screen. Forward moves push the target found in the current page's
 * action table; back moves pop the top and skip unstable pages below it. On each switch the old
 * view is removed, exitPage runs on the old page, the listener is notified, preDisplayPage runs on
 * the new page and that page is added as a child, so every page must be an NPage.
 */
package com.dalvivik.android.ui;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.Vector;

public class NPageManager extends ScrollView implements INPageManager {

    public interface OnPageSwitchListener {
        void OnSwitchPage(INPage old_page, INPage new_page);
    }

    protected Vector<INPage> history;
    protected OnPageSwitchListener pageSwitchListener = null;

    public NPageManager(Context context) {
        super(context);
        history = new Vector<INPage>();
    }

    public NPageManager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        history = new Vector<INPage>();
    }

    public NPageManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        history = new Vector<INPage>();
    }

    /**
     * A listener must be set before this or any other switch, because it is called without a null
     * check.
     */
    public void startFromPage(INPage page) {
        history.clear();
        history.add(page);
        pageSwitchListener.OnSwitchPage(null, page);
        page.preDisplayPage();
        addView((NPage) page);
    }

    public INPage gotoNextPage(int action) {
        INPage nextPage;

        // With an empty history nothing changes and null is returned; null is also returned when
        // the action maps to no page.
        if (history.size() <= 0) {
            nextPage = null;
        } else {
            INPage curPage = getCurPage();

            if (curPage != null) {
                removeAllViews();
                curPage.exitPage();

                nextPage = curPage.getPage(action);

                if (nextPage != null) {
                    history.add(nextPage);
                    pageSwitchListener.OnSwitchPage(curPage, nextPage);

                    nextPage.preDisplayPage();
                    addView((NPage) nextPage);
                }
            } else {
                nextPage = null;
            }
        }

        return nextPage;
    }

    public INPage setCurPage(INPage page) {
        // Expects a non-empty history; the new page is pushed on top without removing the current
        // one, so going back returns to it.
        INPage curPage = getCurPage();

        removeAllViews();

        curPage.exitPage();

        if (page != null) {
            history.add(page);
            pageSwitchListener.OnSwitchPage(curPage, page);
            page.preDisplayPage();
            addView((NPage) page);
        }
        return page;
    }

    public INPage gotoPrevPage() {
        INPage prevPage = getPrevPage();

        // Each pass drops the unstable entry below the page on screen, so the page under it is
        // tested next.
        while (prevPage != null && prevPage.isStable() == false) {
            // For history [A, B, C] with B unstable, B is removed to give [A, C], and then A is
            // tested.
            history.remove(history.size() - 2);
            prevPage = getPrevPage();
        }

        INPage curPage = getCurPage();

        removeAllViews();

        curPage.exitPage();

        if (prevPage != null) {
            // The top entry, not an earlier visit to the same page.
            history.remove(history.size() - 1);
            pageSwitchListener.OnSwitchPage(curPage, prevPage);
            prevPage.preDisplayPage();
            addView((NPage) prevPage);
        }
        return prevPage;
    }

    public INPage getCurPage() {
        return (history.size() > 0) ? history.get(history.size() - 1) : null;
    }

    public INPage getPrevPage() {
        // Null unless at least two pages are in the history.
        return (history.size() > 1) ? history.get(history.size() - 2) : null;
    }

    public void setPageSwitchListener(OnPageSwitchListener listener) {
        pageSwitchListener = listener;
    }

    public void sendPageMessage(Message msg) {
        getCurPage().onMessage(msg);
    }
}
