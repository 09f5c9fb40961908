/*
 * A list row whose content can be dragged left to uncover the rl_holder area beside it.
 * onInterceptTouchEvent claims a gesture once the finger moves mostly sideways past the touch
 * slop. onTouchEvent then scrolls the row with the finger, clamped to the holder's width, and on
 * release snaps it open or closed through the Scroller, which computeScroll advances each frame.
 * The listener hears when a drag starts and where it settled.
 */
package com.selrelia.android.supay.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.selrelia.android.supay.activity.R;

/**
 * 可左滑显示删除区域(rl_holder)的列表条目
 */
public class SlideView extends LinearLayout {

    /**
     * Status values passed to OnSlideListener: settled closed, a drag begun, settled open.
     */
    public static final int SLIDE_STATUS_OFF = 0;
    public static final int SLIDE_STATUS_START_SCROLL = 1;
    public static final int SLIDE_STATUS_ON = 2;

    private ViewGroup mViewContent;

    private View mHolder;

    private Scroller mScroller;

    private OnSlideListener mOnSlideListener;

    private int mTouchSlop;

    private int mDownX;
    private int mDownY;
    private int mLastX;

    /**
     * True from the first sideways move past the slop until the finger lifts or the gesture is
     * cancelled.
     */
    private boolean isDragging;

    public interface OnSlideListener {
        /**
         * @param status SLIDE_STATUS_OFF、SLIDE_STATUS_START_SCROLL 或 SLIDE_STATUS_ON
         */
        void onSlide(View view, int status);
    }

    public SlideView(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        View.inflate(context, R.layout.view_slideview, this);
        mViewContent = findViewById(R.id.ly_content);
        mHolder = findViewById(R.id.rl_holder);
    }

    public void setContentView(View view) {
        mViewContent.addView(view);
    }

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        mOnSlideListener = onSlideListener;
    }

    /**
     * 收起删除区域
     */
    public void shrink() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        scrollTo(0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = x;
            mDownY = y;
            mLastX = x;
            isDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // 横向滑动时由本控件处理，删除区域不再收到点击
            if (Math.abs(x - mDownX) > mTouchSlop && Math.abs(x - mDownX) > Math.abs(y - mDownY)) {
                // Returning true takes the rest of the gesture from the child; the DOWN was only
                // seen here, which is why the start positions are recorded above.
                return true;
            }
            break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // The holder's width is the farthest the row may scroll, so a holder not yet laid out
        // (width 0) keeps the row closed.
        int holderWidth = mHolder.getWidth();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            mDownX = x;
            mDownY = y;
            mLastX = x;
            isDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!isDragging && Math.abs(x - mDownX) > mTouchSlop
                    && Math.abs(x - mDownX) > Math.abs(y - mDownY)) {
                isDragging = true;
                // Keeps the parent list from treating the gesture as a vertical scroll once a
                // sideways drag has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mOnSlideListener != null) {
                    mOnSlideListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
                }
            }
            if (isDragging) {
                // Moving the finger left makes x - mLastX negative, so scrollX grows: at scroll
                // 40, a move from 200 to 170 gives 70, which is then clamped to 0..holder width.
                int scrollX = getScrollX() - (x - mLastX);
                scrollTo(Math.max(0, Math.min(scrollX, holderWidth)), 0);
            }
            mLastX = x;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (isDragging) {
                // Snaps to whichever end is nearer: with a 200-pixel holder, scroll 120 opens to
                // 200 and scroll 90 closes to 0.
                int destX = getScrollX() > holderWidth / 2 ? holderWidth : 0;
                smoothScrollTo(destX);
                if (mOnSlideListener != null) {
                    mOnSlideListener.onSlide(this, destX == 0 ? SLIDE_STATUS_OFF : SLIDE_STATUS_ON);
                }
            }
            isDragging = false;
            break;
        }
        // Consuming every event, DOWN included, keeps the rest of the gesture coming to this view.
        return true;
    }

    private void smoothScrollTo(int destX) {
        int scrollX = getScrollX();
        int delta = destX - scrollX;
        // Three milliseconds per pixel, so closing from 150 takes 450 ms; invalidate starts the
        // frames.
        mScroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta) * 3);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }
}
