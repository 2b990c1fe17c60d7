package com.taltario.pi.solo.camera.gesture;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {
    private static final String TAG = GestureTouchListener.class.getName();

    /**
     * The view that last received a touch event.
     */
    protected View view = null;

    /**
     * The class that processes gesture through events.
     */
    private final GestureDetector detector = new GestureDetector(new GestureAdapter());

    /**
     * Creates the listener; the view is taken from the touch events it receives.
     */
    public GestureTouchListener() {
    }

    /**
     * Processes gesture after a single finger click.
     * 
     * @param e The event that represents the gesture.
     */
    public void onClickConfirmed(final MotionEvent e) {
        Log.v(TAG, "onClickConfirmed: ");
    }

    /**
     * Processes gesture for swiping to the right.
     * @return true if the gesture was consumed, false otherwise
     */
    public boolean onSwipeRight() {
        Log.v(TAG, "onSwipeRight: ");
        return false;
    }

    /**
     * Processes gesture after a double finger click.
     * 
     * @param e The event that represents the gesture.
     */
    public void onDoubleClick(final MotionEvent e) {
        Log.v(TAG, "onDoubleClick: ");
    }

    /**
     * Processes gesture for swiping to the left.
     * @return true if the gesture was consumed, false otherwise
     */
    public boolean onSwipeLeft() {
        Log.v(TAG, "onSwipeLeft: ");
        return false;
    }

    /**
     * Processes gesture after a long pressing.
     * 
     * @param e The event that represents the gesture.
     */
    public void onLongClick(final MotionEvent e) {
        Log.v(TAG, "onLongClick: ");
    }

    /**
     * Processes gesture for swiping upwards.
     * @return true if the gesture was consumed, false otherwise
     */
    public boolean onSwipeTop() {
        Log.v(TAG, "onSwipeTop: ");
        return false;
    }

    /**
     * Processes gesture for swiping downwards.
     * @return true if the gesture was consumed, false otherwise
     */
    public boolean onSwipeBottom() {
        Log.v(TAG, "onSwipeBottom: ");
        return false;
    }

    /**
     * Intercepts a touching event.
     * 
     * @param v     The view where the event happened.
     * @param event The event to process.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The view is stored before dispatch so gesture callbacks, such as grid touch handling,
        // can read its size.
        view = v;
        // The detector's result is returned as whether this listener consumed the event.
        return detector.onTouchEvent(event);
    }

    /**
     * Processes the finger gestures (clicks, double clicks, long click and swipes).
     */
    private final class GestureAdapter extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onContextClick(MotionEvent e) {
            return super.onContextClick(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleClick(e);
            // The hook runs first; the base class result, false, is returned whatever the hook
            // does.
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Stays false unless a swipe is recognised and its handler reports it consumed.
            boolean processed = false;

            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis; on a tie the swipe is treated as
                // vertical.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Both distance and speed must exceed 100. For example, diffX -120 with
                    // velocityX -300 gives a left swipe.
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            processed = onSwipeRight();
                        } else {
                            processed = onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        // View Y grows downward, so a positive diffY is a swipe toward the bottom.
                        if (diffY > 0) {
                            processed = onSwipeBottom();
                        } else {
                            processed = onSwipeTop();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is printed and the fling is reported as not consumed.
                e.printStackTrace();
            }

            return processed;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            onLongClick(e);
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onClickConfirmed(e);
            // This fires only once the detector rules out a second tap, so double taps never reach
            // onClickConfirmed.
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }
    }
}
