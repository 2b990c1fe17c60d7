/*
 * Turns drags on a circular dial into an angle limited to -45 to 45 degrees, rotates the dial
 * image to match and reports each value to the parent fragment, which must implement
 * RotateListener. onCreateView binds the views and takes the parent as listener. onViewCreated's
 * posted sizing sets the ring radius, and the first press fixes the dial center. Each drag is
 * measured from its press point and added to startOffset, which a lift or an out-of-band move sets
 * to the current rotation; rotateTo and reset set this state directly.
 */
package com.taltario.pi.solo.camera.browser.edit;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;

public class RotateToolFragment extends BaseFragment {
    /**
     * Receives every clamped rotation, in degrees, from updateRotation.
     */
    public interface RotateListener{
        public void onRotationChanged(float angle);
    }

    private static final String TAG = RotateToolFragment.class.getName();
    private Unbinder unbinder;
    private Context context3;
    private RotateListener listener;

    private float centerX = -1;
    private float centerY = -1;

    /**
     * Half the dial's laid-out size; 0 until the posted sizing runnable runs.
     */
    private int radius;

    private float touchStartX;
    private float touchStartY;
    private float touchMoveX;
    private float touchMoveY;

    @BindView(R.id.mRotateTool)ImageView mRotateTool;
    @BindView(R.id.mIndicatorLayout)RelativeLayout mIndicatorLayout;

    private float initialRotation = 0.0f;
    private float dragAngle = 0.0f;
    private float rotation = 0.0f;
    /**
     * Rotation carried over from earlier drags or rotateTo; each new drag angle is added to it.
     */
    private float startOffset = 0.0f;

    private int getDistanceFromCenter(double x, double y){
        return (int) Math.sqrt((centerX - x) * (centerX - x) + (centerY - y) * (centerY - y));
    }

    /**
     * atan2 takes the x offset first, so each point's angle is measured from the vertical axis
     * through the center; the result is truncated to an int.
     */
    private int getAngleDelta(double startX, double startY, double moveX, double moveY){
        return (int)-Math.toDegrees(Math.atan2((moveX - centerX), ((moveY - centerY)))
                - Math.atan2((startX - centerX), ((startY - centerY))));
    }

    /**
     * A parent that is not a RotateListener fails here with a message naming it.
     */
    private void setListener(Fragment fragment){
        try {
            listener = (RotateListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString()
                    + " must implement RotateToolListener!");
        }
    }

    /**
     * Example: startOffset 30 and a drag angle of 20 give 50, which is clamped to 45. The dial
     * shows 45 with selected false, and the listener gets 45.
     */
    private void updateRotation(float angle){
        angle = (startOffset == 0.0f) ? angle : startOffset + angle;

        // This sets dragAngle equal to angle, so it holds the whole drag so far rather than a sum
        // across calls.
        dragAngle += (angle - dragAngle);
        rotation = initialRotation + dragAngle;
        // rotation should be range of -45 to 45
        if(rotation < -45){
            rotation = -45;
        }else if(rotation > 45){
            rotation = 45;
        }

        // Selected marks a rotation of zero or below.
        if(rotation > 0){
            mRotateTool.setSelected(false);
        }else{
            mRotateTool.setSelected(true);
        }
        mRotateTool.setRotation(rotation);
        listener.onRotationChanged(rotation);
    }

    /**
     * Zeroes all angle state and the dial image without notifying the listener or changing the
     * selected state.
     */
    public void reset(){
        startOffset = 0.0f;
        dragAngle = 0.0f;
        rotation = 0.0f;
        initialRotation = 0.0f;
        mRotateTool.setRotation(initialRotation);
    }

    public void rotateTo(float angle){
        // Java's remainder keeps the sign: 100 gives 10, -100 gives -10 and 90 gives 0. A value of
        // 60 stays 60 and is then clamped to 45.
        startOffset = angle % 90;
        // Since this method doesn't relate to touch event,
        // We need to update rotation ourselves, with no drag on top of the offset
        updateRotation(0.0f);
    }

    public float getRotation(){
        return rotation;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        context3 = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rotate_tool_frag, container, false);
        unbinder = ButterKnife.bind(this, view);
        setListener(getParentFragment());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnTouch(R.id.mRotateTool)
    public boolean onRotateToolBtnTouched(View v, MotionEvent motionEvent){
        boolean isUpdated = true;
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                // The -1 sentinels mean the center is computed only on the first press, from the
                // dial's layout position and half its size; later presses reuse it.
                if(centerX == -1 && centerY == -1) {
                    centerX = mRotateTool.getLeft() + mRotateTool.getWidth()/2;
                    centerY = mRotateTool.getTop() + mRotateTool.getHeight()/2;
                    touchStartX = centerX;
                    touchStartY = centerY + radius;
                }
                // The raw press point replaces the start just set and is what every move in this
                // drag is measured from.
                touchStartX = motionEvent.getRawX();
                touchStartY = motionEvent.getRawY();
                // A press more than 80 px off the ring, or above the center, is not consumed. With
                // radius 675, distances from 595 to 755 are accepted.
                if(Math.abs(getDistanceFromCenter(touchStartX, touchStartY) - radius) > 80
                        || motionEvent.getRawY() < centerY){
                    isUpdated = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchMoveX = motionEvent.getRawX();
                touchMoveY = motionEvent.getRawY();
                if(Math.abs(getDistanceFromCenter(touchMoveX, touchMoveY) - radius) <= 80
                        && motionEvent.getRawY() >= centerY) {
                    updateRotation(getAngleDelta(touchStartX, touchStartY, touchMoveX, touchMoveY));
                    break;
                }
                // Outside the dial ring: keep the current rotation as the new offset, and measure
                // the next drag from here
                touchStartX = touchMoveX;
                touchStartY = touchMoveY;
            // On lift the clamped rotation becomes startOffset, so the next drag continues from
            // the dial's current angle.
            case MotionEvent.ACTION_UP:
                startOffset = rotation;
                break;
            // Any other action, ACTION_CANCEL included, is reported as not handled and leaves the
            // offset unchanged.
            default:
                isUpdated = false;
        }
        return isUpdated;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Size the dial and the indicator to 1.25 times the screen width once laid out
        mRotateTool.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams para = mRotateTool.getLayoutParams();
                para.height = (int) (1.25 * (float)screenWidth);
                para.width = (int)(1.25 * (float)screenWidth);
                mRotateTool.setLayoutParams(para);
                initialRotation = mRotateTool.getRotation();
                // A 1080 px wide screen gives a 1350 px dial and radius 675, the ring used by the
                // touch checks. initialRotation takes the dial's rotation at this point.
                radius = (int)(1.25 * (float)screenWidth / 2.0);
            }
        });

        mIndicatorLayout.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams para = mIndicatorLayout.getLayoutParams();
                para.height = (int) (1.25 * (float)screenWidth);
                para.width = (int)(1.25 * (float)screenWidth);
                mIndicatorLayout.setLayoutParams(para);
            }
        });
    }
}
