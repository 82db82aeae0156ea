/*
 * A sideways list that keeps only the rows covering its width as children. Child i always shows
 * adapter position firstPosition + i, and firstLeft is where child 0 starts. Drags move the rows
 * directly, and flings drive a Scroller whose steps are posted frame by frame. Every change
 * (scroll, layout, data change, selection) ends in fill, which trims and adds rows and then lays
 * them out. Rows that leave the screen go to a pool and are handed back to the adapter as
 * convertView.
 */
package com.fc.share.ui.activity.gallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list laid out left to right. It scrolls and flings sideways, reuses rows that leave the
 * screen, and a tap on a row goes to the OnItemClickListener.
 */
public class HorizontalListView1 extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /** Adapter position of child 0 and its left edge (0 or less). */
    private int firstPosition;
    private int firstLeft;
    /**
     * Views removed from the layout wait here to be reused, one per getView call.
     */
    private final LinkedList<View> recycled = new LinkedList<View>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * Scroller x already applied, so each fling step scrolls only by the difference.
     */
    private int flingLastX;

    /**
     * onChanged keeps firstPosition and firstLeft so the list stays where it was with rebound
     * rows, while onInvalidated starts again from the first row.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            recycleAll();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            firstPosition = 0;
            firstLeft = 0;
            recycleAll();
            requestLayout();
        }
    };

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            // Returns false once the fling ends or onDown forces it finished, which ends the chain
            // of posts.
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                // For example, currX going 0, 40, 70 scrolls by 40 and then by 30.
                scrollToOffset(x - flingLastX);
                flingLastX = x;
                post(this);
            }
        }
    };

    public HorizontalListView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling so the finger takes over at once.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the old x minus the new x, so a finger moving left gives a positive
                // value and moves the rows left.
                scrollToOffset((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                flingLastX = 0;
                // Velocity is negated so that a leftward swipe gives a growing x, which
                // scrollToOffset turns into a leftward move. The bounds are unlimited because fill
                // keeps the ends in view.
                scroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                post(flingStep);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Only x is tested, and children are laid out at their left positions inside
                    // this view, so the touch x can be compared with them directly.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = firstPosition + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is unregistered so its changes no longer refill this list.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        firstPosition = 0;
        firstLeft = 0;
        removeAllViewsInLayout();
        // Pooled views came from the old adapter, so they are dropped rather than reused.
        recycled.clear();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Scrolls so that the row at position comes first (as far as the end of the list allows). */
    @Override
    public void setSelection(int position) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        // The position is clamped into range, e.g. 12 with 10 rows gives 9. fill then shifts the
        // rows so the last row ends at the right edge.
        firstPosition = Math.max(0, Math.min(position, adapter.getCount() - 1));
        firstLeft = 0;
        recycleAll();
        requestLayout();
    }

    /** Moves the rows dx pixels to the left (right when negative). */
    public void scrollToOffset(int dx) {
        firstLeft -= dx;
        fill();
        invalidate();
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        // Returns firstPosition - 1 when there are no children.
        return firstPosition + getChildCount() - 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onDown returns true, so the detector claims the whole gesture and the base handler runs
        // only when the detector returns false.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Rows are measured when obtained, so layout only has to refill and place them.
        fill();
    }

    private void recycleAll() {
        for (int i = 0; i < getChildCount(); i++) {
            recycled.add(getChildAt(i));
        }
        removeAllViewsInLayout();
    }

    private View obtain(int position, int index) {
        // poll returns null when the pool is empty, which lets the adapter create a new view.
        View child = adapter.getView(position, recycled.poll(), this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Adding in layout avoids asking for another layout while fill is running.
        addViewInLayout(child, index, params, true);
        // A fixed width is measured exactly, otherwise the row picks its own width. The height is
        // at most the list's height.
        int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
        return child;
    }

    /** Adds and removes rows so that they cover the width, keeping the ends of the list in view. */
    private void fill() {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            recycleAll();
            return;
        }
        int width = getWidth();
        // Shifting one end can open room for more rows, so the fill repeats, at most three times,
        // and stops as soon as no shift is needed.
        for (int pass = 0; pass < 3; pass++) {
            // Rows gone past the left edge.
            while (getChildCount() > 1 && firstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
                firstLeft += getChildAt(0).getMeasuredWidth();
                recycled.add(getChildAt(0));
                removeViewInLayout(getChildAt(0));
                firstPosition++;
            }
            // Room on the left.
            while (firstLeft > 0 && firstPosition > 0) {
                firstPosition--;
                firstLeft -= obtain(firstPosition, 0).getMeasuredWidth();
            }
            // Happens after recycleAll or on the first fill; the row at firstPosition becomes the
            // anchor.
            if (getChildCount() == 0) {
                obtain(firstPosition, 0);
            }
            // Room on the right.
            int right = firstLeft;
            for (int i = 0; i < getChildCount(); i++) {
                right += getChildAt(i).getMeasuredWidth();
            }
            while (right < width && firstPosition + getChildCount() < count) {
                right += obtain(firstPosition + getChildCount(), getChildCount()).getMeasuredWidth();
            }
            // Rows gone past the right edge.
            while (getChildCount() > 1 && right - getChildAt(getChildCount() - 1).getMeasuredWidth() >= width) {
                View last = getChildAt(getChildCount() - 1);
                right -= last.getMeasuredWidth();
                recycled.add(last);
                removeViewInLayout(last);
            }
            // Neither end may leave a gap.
            int shift = 0;
            // When the last row is on screen but ends short of the width, everything moves right
            // to close the gap, e.g. width 500 and right 420 give a shift of 80.
            if (firstPosition + getChildCount() == count && right < width) {
                shift = width - right;
            }
            // The first row wins. With firstLeft -30 the shift of 80 would leave a 50px gap, so
            // the shift becomes 30. A list narrower than the view stays aligned to the left.
            if (firstPosition == 0 && firstLeft + shift > 0) {
                shift = -firstLeft;
            }
            if (shift == 0) {
                break;
            }
            firstLeft += shift;
        }
        // Rows are placed side by side from firstLeft, at their measured sizes, against the top.
        int x = firstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }
}
