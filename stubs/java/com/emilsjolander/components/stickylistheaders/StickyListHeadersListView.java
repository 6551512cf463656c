// Stand-in for the sticky-list-headers library's list (its old package is not served): a plain
// ListView that keeps the header click listener and the drawing flag the code sets. The adapters
// set on it give no section headers, so no header is drawn or clicked.
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

    public interface OnHeaderClickListener {
        void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId,
                boolean currentlySticky);
    }

    private OnHeaderClickListener onHeaderClickListener;
    private boolean drawingListUnderStickyHeader;

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        this.onHeaderClickListener = listener;
    }

    public void setDrawingListUnderStickyHeader(boolean drawingListUnderStickyHeader) {
        // Only stored here; the real list uses it to decide where rows are drawn.
        this.drawingListUnderStickyHeader = drawingListUnderStickyHeader;
    }
}
