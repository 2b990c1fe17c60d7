// Stand-in for BaseRecyclerViewAdapterHelper's LoadMoreView (not served): the footer row shown while more rows load.
package com.chad.library.adapter.base.loadmore;

import android.view.View;

public abstract class LoadMoreView {
    public static final int STATUS_DEFAULT = 1, STATUS_LOADING = 2, STATUS_FAIL = 3, STATUS_END = 4;
    private int status = STATUS_DEFAULT;
    private boolean endGone;

    public void setLoadMoreStatus(int status) {
        this.status = status;
    }

    public int getLoadMoreStatus() {
        return status;
    }

    public void setLoadMoreEndGone(boolean endGone) {
        this.endGone = endGone;
    }

    public boolean isLoadEndGone() {
        return endGone;
    }

    /** Hides the footer's views, then shows the one that matches the status. */
    public void convert(View footer) {
        int[] ids = {getLoadingViewId(), getLoadFailViewId(), getLoadEndViewId()};
        for (int id : ids) {
            footer.findViewById(id).setVisibility(View.GONE);
        }
        int shown = status == STATUS_FAIL ? ids[1] : status == STATUS_END ? (endGone ? 0 : ids[2]) : ids[0];
        if (shown != 0) {
            footer.findViewById(shown).setVisibility(View.VISIBLE);
        }
    }

    public abstract int getLayoutId();

    protected abstract int getLoadingViewId();

    protected abstract int getLoadFailViewId();

    protected abstract int getLoadEndViewId();
}
