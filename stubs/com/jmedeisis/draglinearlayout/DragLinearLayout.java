// Stand-in for the DragLinearLayout library, which no registry serves: only what the app calls.
package com.jmedeisis.draglinearlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout whose children can be dragged by a handle. A child dragged past the
 * middle of its neighbour swaps places with it, and the swap listener is told both views and the
 * positions they had before the swap.
 */
public class DragLinearLayout extends LinearLayout {

    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private final int touchSlop;
    private OnViewSwapListener swapListener;
    private View dragged;
    private float startY;
    private boolean dragging;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnViewSwapListener(OnViewSwapListener swapListener) {
        this.swapListener = swapListener;
    }

    /**
     * A touch that starts on the handle and moves past the touch slop drags the child.
     */
    public void setViewDraggable(final View child, View dragHandle) {
        dragHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dragged = child;
                    startY = event.getRawY();
                    dragging = false;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                // The handle keeps its own click and long click handling.
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragged != null && Math.abs(event.getRawY() - startY) > touchSlop) {
                    dragging = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = null;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragged == null || !dragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - startY;
                int position = indexOfChild(dragged);
                if (dy > 0 && position < getChildCount() - 1) {
                    View next = getChildAt(position + 1);
                    if (dy > next.getHeight() / 2f) {
                        swap(position, next, position + 1);
                        startY += next.getHeight();
                    }
                } else if (dy < 0 && position > 0) {
                    View previous = getChildAt(position - 1);
                    if (-dy > previous.getHeight() / 2f) {
                        swap(position, previous, position - 1);
                        startY -= previous.getHeight();
                    }
                }
                dragged.setTranslationY(event.getRawY() - startY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged.setTranslationY(0);
                dragged = null;
                dragging = false;
                return true;
        }
        return true;
    }

    private void swap(int draggedPosition, View other, int otherPosition) {
        View view = dragged;
        removeViewAt(draggedPosition);
        addView(view, otherPosition);
        if (swapListener != null) {
            swapListener.onSwap(view, draggedPosition, other, otherPosition);
        }
    }
}
