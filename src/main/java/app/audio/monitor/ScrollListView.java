/*
 * Keeps a vertically scrolling list of text rows, draws them onto a Canvas inside mBounds, and
 * scrolls them from touch input. Each item carries a group number. addItem and setVisible keep
 * mVisibleItems, the rows actually drawn, in the order of mAllItems, and both recompute
 * mContentHeight, the largest scroll offset allowed. onTouchEvent either drags the offset directly
 * or starts a fling on mScroller, which a ScrollTask on a Timer steps every 16 ms until it
 * finishes. Every change of offset goes through setScrollOffset, which clamps it and notifies the
 * weakly held listener.
 */
package app.audio.monitor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ScrollListView {
    public Rect mBounds = new Rect();
    public RectF mBgRect = new RectF();
    public Rect mItemBounds = new Rect();
    public Rect mTextRect = new Rect();
    public int mScrollPosition = 0;
    /**
     * Holds the largest scroll offset, not the full content height; see updateContentHeight.
     */
    public int mContentHeight = 0;
    public int mItemHeight = 0;
    public float mDensity = 1.0f;
    public float mScale = 1.0f;
    public Paint mPressBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public int mTouchStartX = 0;
    public int mTouchStartY = 0;
    public boolean mScrolling = false;
    public boolean mFling = false;
    public VelocityTracker mVelocityTracker = null;
    /**
     * Held through a weak reference, so the list does not keep the listener alive; once the
     * listener is collected, no notices are sent.
     */
    public WeakReference<ScrollListener> mListener = null;
    public boolean mInteracting = false;
    public int mLastTouchY = 0;
    public float mFlingVelocity = 10.0f;
    public int mDragStartX = 0;
    public int mDragStartY = 0;
    public Scroller mScroller = null;
    public boolean mScrollerRunning = false;
    public Timer mScrollTimer = null;
    public ArrayList<Item> mAllItems = new ArrayList<>();
    public ArrayList<Item> mVisibleItems = new ArrayList<>();
    /**
     * Row indexes into mVisibleItems, with -1 meaning none. drawItems highlights the row at
     * mSelectedItem.
     */
    public int mPressedItem = -1;
    public int mSelectedItem = -1;
    public int mDividerHeight = 20;
    public int mMaxItemHeight = 24;

    public class Item {
        public boolean mIsVisible = true;
        public int mItemGroup = 0;
        public String mText = "";
    }

    public interface ScrollListener {
        void onChanged();

        void onScroll(int i);
    }

    public ScrollListView(ScrollListener listener) {
        this.mListener = null;
        if (listener != null) {
            this.mListener = new WeakReference<>(listener);
        }
    }

    public float dpToPx(float dpValue) {
        // Scales by 160/72 as well as density: at density 2, a value of 3 gives 13.33, which
        // callers cut to 13.
        return dpValue * 160.0f / 72.0f * this.mDensity;
    }

    public void clear() {
        try {
            this.mAllItems.clear();
            this.mContentHeight = 0;
            this.mScrollPosition = 0;
            this.mPressedItem = -1;
            this.mVisibleItems.clear();
        } catch (Throwable th) {
        }
    }

    public void setScrollOffset(int offset) {
        int prev = this.mScrollPosition;
        this.mScrollPosition = offset;
        if (this.mScrollPosition < 0) {
            this.mScrollPosition = 0;
        }
        if (this.mScrollPosition > this.mContentHeight) {
            this.mScrollPosition = this.mContentHeight;
        }
        // The listener hears only real changes, so a clamped offset that stays where it was sends
        // nothing.
        if (prev != this.mScrollPosition && this.mListener != null) {
            ScrollListener listener = this.mListener.get();
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    /**
     * onTouchEvent and ScrollTask use mScroller, which is created here, so init must run before
     * touch input arrives.
     */
    public void init(Context context) {
        this.mDensity = context.getResources().getDisplayMetrics().density;
        this.mDividerHeight = (int) dpToPx(3.0f);
        // Stored in pixels per second, to match computeCurrentVelocity(1000) in onTouchEvent.
        this.mFlingVelocity = (int) dpToPx(1000.0f);
        this.mItemHeight = (int) dpToPx(17.0f);
        this.mMaxItemHeight = (int) dpToPx(23.0f);
        // Row height is held between the scaled values of 10 and 23.
        if (this.mItemHeight > this.mMaxItemHeight) {
            this.mItemHeight = this.mMaxItemHeight;
        }
        int minHeight = (int) dpToPx(10.0f);
        if (this.mItemHeight < minHeight) {
            this.mItemHeight = minHeight;
        }
        this.mScroller = new Scroller(context);
        this.mTextPaint.setColor(0xffdddfde);
    }

    public void addItem(String text, int group) {
        if (text == null) {
            return;
        }
        try {
            Item item = new Item();
            item.mText = text;
            item.mItemGroup = group;
            item.mIsVisible = true;
            this.mAllItems.add(item);
            this.mVisibleItems.add(item);
            updateContentHeight();
        } catch (Throwable th) {
        }
    }

    /**
     * Total row height minus the view height gives how far the list can scroll, and a fifth of the
     * view is added as slack below the last row. Ten 37-pixel rows in a 200-pixel view give 370 -
     * 200 + 40 = 210, and rows that all fit give 0. It uses mBounds as it stands at the time of
     * the call.
     */
    public final void updateContentHeight() {
        this.mContentHeight = this.mVisibleItems.size() * this.mItemHeight;
        this.mContentHeight -= this.mBounds.height();
        if (this.mContentHeight < 0) {
            this.mContentHeight = 0;
        } else {
            this.mContentHeight += this.mBounds.height() / 5;
        }
    }

    public final void stopTimer() {
        if (this.mScrollTimer == null) {
            return;
        }
        // purge drops cancelled tasks, and clearing the field lets the next fling create a new
        // Timer.
        this.mScrollTimer.cancel();
        this.mScrollTimer.purge();
        this.mScrollTimer = null;
    }

    public void stopScroll() {
        stopTimer();
        // forceFinished is only needed for a scroller that is still running.
        if (this.mScroller.isFinished()) {
            return;
        }
        this.mScroller.forceFinished(true);
    }

    /**
     * A drag that starts inside the list moves its scroll offset; a release faster than
     * mFlingVelocity flings it on, ScrollTask stepping mScroller until it finishes. Any new touch
     * stops a running fling.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getY();
        int action = event.getActionMasked();
        // A new press cancels any fling. A press outside mBounds returns false, and since
        // mInteracting stays false, the rest of that gesture is ignored.
        if (action == MotionEvent.ACTION_DOWN) {
            stopScroll();
            this.mFling = false;
            this.mInteracting = this.mBounds.contains((int) event.getX(), y);
            if (!this.mInteracting) {
                return false;
            }
            this.mTouchStartY = y;
            this.mDragStartY = this.mScrollPosition;
            this.mVelocityTracker = VelocityTracker.obtain();
        }
        if (!this.mInteracting) {
            return false;
        }
        this.mVelocityTracker.addMovement(event);
        if (action == MotionEvent.ACTION_MOVE) {
            this.mScrolling = true;
            // The offset moves opposite to the finger: starting at offset 50 with the press at y
            // 300, a move to y 260 gives 90.
            setScrollOffset(this.mDragStartY + this.mTouchStartY - y);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            this.mInteracting = false;
            this.mScrolling = false;
            this.mVelocityTracker.computeCurrentVelocity(1000);
            float velocity = this.mVelocityTracker.getYVelocity();
            this.mVelocityTracker.recycle();
            this.mVelocityTracker = null;
            // Only a lifted finger flings; a cancel never does. velocity is negated so that an
            // upward swipe, which is negative, scrolls forward, and mScroller is bounded from 0 to
            // mContentHeight.
            if (action == MotionEvent.ACTION_UP && Math.abs(velocity) > this.mFlingVelocity) {
                this.mFling = true;
                this.mScroller.fling(0, this.mScrollPosition, 0, (int) -velocity, 0, 0, 0, this.mContentHeight);
                this.mScrollTimer = new Timer();
                // ScrollTask runs on the Timer's thread, so during a fling setScrollOffset and the
                // listener's onChanged are called on that thread.
                this.mScrollTimer.schedule(new ScrollTask(), 0, 16);
            }
        }
        return true;
    }

    public void draw(Canvas canvas) {
        try {
            int savedCount = canvas.save();
            // Clipping to mBounds trims the partial rows at the top and bottom edges.
            canvas.clipRect(this.mBounds);
            try {
                this.mTextPaint.setColor(0xfb000000);
                this.mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                updateBounds();
                // Integer division happens before the conversion to float, so an item height of 37
                // gives radius 9.
                float radius = this.mItemHeight / 4;
                // When the rows do not fill mBounds, updateBounds trims the background to cover
                // only the rows present.
                this.mBgRect.set(this.mItemBounds);
                canvas.drawRoundRect(this.mBgRect, radius, radius, this.mTextPaint);
            } catch (Throwable th) {
            }
            drawItems(canvas);
            canvas.restoreToCount(savedCount);
        } catch (Throwable th) {
        }
    }

    public void drawItems(Canvas canvas) {
        int size = this.mVisibleItems.size();
        this.mTextPaint.setTypeface(Typeface.DEFAULT);
        int height = this.mBounds.height();
        int y = 0;
        int i = 0;
        while (i < size) {
            // Rows that end above the scroll offset are skipped, and the loop returns once y
            // passes the bottom of the view. With 37-pixel rows and offset 50, row 0 is skipped
            // and row 1 is drawn starting at -13, partly clipped.
            if (y + this.mItemHeight >= this.mScrollPosition) {
                int rowTop = y - this.mScrollPosition;
                try {
                    this.mItemBounds.left = this.mBounds.left;
                    this.mItemBounds.right = this.mBounds.right;
                    this.mItemBounds.top = this.mBounds.top + rowTop;
                    this.mItemBounds.bottom = this.mItemBounds.top + this.mItemHeight;
                    if (i == this.mSelectedItem) {
                        this.mPressBgPaint.setColor(0x33ffffff);
                        this.mPressBgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        float radius = this.mItemHeight / 4;
                        this.mBgRect.set(this.mItemBounds);
                        canvas.drawRoundRect(this.mBgRect, radius, radius, this.mPressBgPaint);
                    }
                    this.mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    String s = this.mVisibleItems.get(i).mText;
                    // Text is indented by half a row, and its baseline is placed so that its
                    // measured bounds sit centred in the row.
                    int textLeft = this.mItemBounds.left + (this.mItemHeight / 2);
                    this.mTextPaint.setColor(0xffdddfde);
                    this.mTextPaint.getTextBounds(s, 0, s.length(), this.mTextRect);
                    canvas.drawText(s, textLeft, this.mItemBounds.top + this.mItemHeight - ((this.mItemHeight - this.mTextRect.height()) / 2), this.mTextPaint);
                } catch (Throwable th) {
                }
            }
            y += this.mItemHeight;
            if (y > this.mScrollPosition + height) {
                return;
            }
            i++;
        }
    }

    public void updateBounds() {
        this.mItemBounds.left = this.mBounds.left;
        this.mItemBounds.right = this.mBounds.right;
        this.mItemBounds.top = this.mBounds.top;
        this.mItemBounds.bottom = this.mBounds.bottom;
        // Ends the background at the last row when the rows are shorter than mBounds.
        int visibleHeight = this.mVisibleItems.size() * this.mItemHeight;
        if (this.mItemBounds.height() > visibleHeight) {
            this.mItemBounds.bottom = this.mItemBounds.top + visibleHeight;
        }
    }

    /**
     * The visible list is rebuilt from all items in order, and mContentHeight with it.
     */
    public void setVisible(int group, boolean visible) {
        try {
            int n = this.mAllItems.size();
            for (int i = 0; i < n; i++) {
                Item item = this.mAllItems.get(i);
                // Every item in the group changes, whether hidden or not; null entries are
                // skipped.
                if (item != null && item.mItemGroup == group) {
                    item.mIsVisible = visible;
                }
            }
            try {
                this.mVisibleItems.clear();
                for (int i = 0; i < n; i++) {
                    Item item = this.mAllItems.get(i);
                    if (item != null && item.mIsVisible) {
                        this.mVisibleItems.add(item);
                    }
                }
                updateContentHeight();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public class ScrollTask extends TimerTask {
        @Override
        public void run() {
            // Each tick advances the scroller and applies its Y through setScrollOffset, which
            // clamps it. Once the scroller finishes, stopScroll cancels the Timer that runs this
            // task.
            if (!ScrollListView.this.mScroller.isFinished()) {
                boolean running = ScrollListView.this.mScroller.computeScrollOffset();
                ScrollListView.this.setScrollOffset(ScrollListView.this.mScroller.getCurrY());
                if (running) {
                    return;
                }
            }
            ScrollListView.this.stopScroll();
        }
    }
}
