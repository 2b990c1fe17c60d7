/*
 * Shows two stepped seek bars for choosing an ISO value and a shutter speed, with value labels and
 * tick labels, and reports the user's final choice to an ExposureListener. Each bar position maps
 * to exactly one IsoValue or ShutterSpeed constant. onProgressChanged keeps isoValue, shutterValue
 * and the value labels in step with the bars, and onStopTrackingTouch reports a value only when
 * the last change came from the user. showSettings works the other way, moving the bars to given
 * values, and it is reapplied from the stored fields whenever view state is restored. Touches on
 * two surrounding layouts are forwarded to the bars, and orientation changes rotate the label
 * layouts and the tick views.
 */
package com.taltario.pi.solo.camera.shot.toolbar;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTouch;
import butterknife.Unbinder;

import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.OrientationDetectionFragment;

import java.util.ArrayList;

public class ShotToolbarManualFragment extends OrientationDetectionFragment {
    final private static String TAG7 = ShotToolbarManualFragment.class.getName();
    /**
     * The views below are injected by ButterKnife.bind in onCreateView and are only valid until
     * onDestroyView unbinds them, so showSettings and layoutTickLabels must run while the view
     * exists.
     */
    @BindView(R.id.mISObar)
    SeekBar mISObar;
    @BindView(R.id.mShutterbar)
    SeekBar mShutterbar;
    @BindView(R.id.mISOTextView1)
    TextView mISOTextView1;
    @BindView(R.id.mISOTextView2)
    TextView mISOTextView2;
    @BindView(R.id.mISOTextView3)
    TextView mISOTextView3;
    @BindView(R.id.mISOTextView4)
    TextView mISOTextView4;
    @BindView(R.id.mISOTextView5)
    TextView mISOTextView5;
    @BindView(R.id.mISOTextView6)
    TextView mISOTextView6;
    @BindView(R.id.mISOTextView)
    TextView mISOTextView;
    @BindView(R.id.mShutterTextView1)
    TextView mShutterTextView1;
    @BindView(R.id.mShutterTextView2)
    TextView mShutterTextView2;
    @BindView(R.id.mShutterTextView3)
    TextView mShutterTextView3;
    @BindView(R.id.mShutterTextView4)
    TextView mShutterTextView4;
    @BindView(R.id.mShutterTextView5)
    TextView mShutterTextView5;
    @BindView(R.id.mShutterTextView6)
    TextView mShutterTextView6;
    @BindView(R.id.mShutterTextView)
    TextView mShutterTextView;
    @BindView(R.id.mISOTouchLayout)
    RelativeLayout mISOTouchLayout;
    @BindView(R.id.mShutterTouchLayout)
    RelativeLayout mShutterTouchLayout;
    @BindView(R.id.mISOValueTextView)
    TextView mISOValueTextView;
    @BindView(R.id.mShutterValueTextView)
    TextView mShutterValueTextView;
    @BindView(R.id.mISOTextViewLayout)
    LinearLayout mISOTextViewLayout;
    @BindView(R.id.mShutterTextViewLayout)
    LinearLayout mShutterTextViewLayout;
    @BindView(R.id.mShutterLyaout)
    RelativeLayout mShutterLyaout;
    @BindView(R.id.mISOlayout)
    RelativeLayout mISOlayout;
    /**
     * Returned by ButterKnife.bind and released in onDestroyView.
     */
    private Unbinder unbinder;
    /**
     * Called from both onStopTrackingTouch handlers with no null check, so setListener must be
     * called before the user finishes a drag on either bar.
     */
    private ExposureListener listener;
    /**
     * The last ISO value shown, kept in step with the bar by onProgressChanged and pushed back to
     * the bar by onViewStateRestored. The default of ISO_100 puts the bar at position 0 on first
     * display.
     */
    private IsoValue isoValue = IsoValue.ISO_100;
    /**
     * The last shutter speed shown; the default SHUTTER_1_30 puts the shutter bar at position 5 on
     * first display.
     */
    private ShutterSpeed shutterValue = ShutterSpeed.SHUTTER_1_30;
    private ArrayList<TextView> tickViews;
    /**
     * Holds the fromUser flag of the most recent ISO progress change. A setProgress call from
     * showSettings sets it back to false, so a programmatic move is not reported as a user
     * selection.
     */
    boolean isoFromUser = false;
    boolean shutterFromUser = false;


    /**
     * Runs after the framework restores the view hierarchy, so the bar positions and labels are
     * rebuilt from the fragment's own fields rather than from the restored widget state.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        showSettings(isoValue, shutterValue);
    }


    /**
     * Each constant's progressIndex equals its ordinal and the ISO bar position that showSettings
     * and onProgressChanged pair with it. DEFAULT has index 6, past the bar maximum of 5, and
     * neither switch handles it.
     */
    public enum IsoValue {
        // In order from low to high, don't reorder!
        ISO_100(0),
        ISO_200(1),
        ISO_400(2),
        ISO_800(3),
        ISO_1600(4),
        ISO_3200(5),
        DEFAULT(6);

        private int progressIndex;

        IsoValue(int progressIndex) {
            this.progressIndex = progressIndex;
        }

    }

    /**
     * The constants run from the shortest exposure to the longest, and each progressIndex equals
     * the shutter bar position paired with it. DEFAULT has index 15, past the bar maximum of 14.
     */
    public enum ShutterSpeed {

        SHUTTER_1_1000(0),
        SHUTTER_1_500(1),
        SHUTTER_1_250(2),
        SHUTTER_1_125(3),
        SHUTTER_1_60(4),
        SHUTTER_1_30(5),
        SHUTTER_1_15(6),
        SHUTTER_1_8(7),
        SHUTTER_1_4(8),
        SHUTTER_1_2(9),
        SHUTTER_1(10),
        SHUTTER_2(11),
        SHUTTER_3(12),
        SHUTTER_4(13),
        SHUTTER_5(14),
        DEFAULT(15);

        private int progressIndex;

        ShutterSpeed(int progressIndex) {
            this.progressIndex = progressIndex;
        }
    }


    /**
     * Moves both bars and their value labels to the given constants. Because setProgress fires
     * onProgressChanged with fromUser false, this also sets isoValue and shutterValue and clears
     * both fromUser flags. A DEFAULT argument matches no case, so that bar and its label stay as
     * they are.
     */
    public void showSettings(IsoValue iso, ShutterSpeed shutter) {
        switch (iso) {
            case ISO_100:
                mISObar.setProgress(0);
                mISOValueTextView.setText("100");
                break;
            case ISO_200:
                mISObar.setProgress(1);
                mISOValueTextView.setText("200");
                break;
            case ISO_400:
                mISObar.setProgress(2);
                mISOValueTextView.setText("400");
                break;
            case ISO_800:
                mISObar.setProgress(3);
                mISOValueTextView.setText("800");
                break;
            case ISO_1600:
                mISObar.setProgress(4);
                mISOValueTextView.setText("1600");
                break;
            case ISO_3200:
                mISObar.setProgress(5);
                mISOValueTextView.setText("3200");
                break;
        }

        // Position and label here must match the case in the shutter bar's onProgressChanged. For
        // example, SHUTTER_1 goes to position 10 and the label "1", and onProgressChanged maps
        // position 10 back to SHUTTER_1.
        switch (shutter) {
            case SHUTTER_1_1000:
                mShutterbar.setProgress(0);
                mShutterValueTextView.setText("1/1000");
                break;
            case SHUTTER_1_500:
                mShutterbar.setProgress(1);
                mShutterValueTextView.setText("1/500");
                break;
            case SHUTTER_1_250:
                mShutterbar.setProgress(2);
                mShutterValueTextView.setText("1/250");
                break;

            case SHUTTER_1_125:
                mShutterbar.setProgress(3);
                mShutterValueTextView.setText("1/125");
                break;
            case SHUTTER_1_60:
                mShutterbar.setProgress(4);
                mShutterValueTextView.setText("1/60");
                break;
            case SHUTTER_1_30:
                mShutterbar.setProgress(5);
                mShutterValueTextView.setText("1/30");
                break;
            case SHUTTER_1_15:
                mShutterbar.setProgress(6);
                mShutterValueTextView.setText("1/15");
                break;
            case SHUTTER_1_8:
                mShutterbar.setProgress(7);
                mShutterValueTextView.setText("1/8");
                break;
            case SHUTTER_1_4:
                mShutterbar.setProgress(8);
                mShutterValueTextView.setText("1/4");
                break;
            case SHUTTER_1_2:
                mShutterbar.setProgress(9);
                mShutterValueTextView.setText("1/2");
                break;
            case SHUTTER_1:
                mShutterbar.setProgress(10);
                mShutterValueTextView.setText("1");
                break;
            case SHUTTER_2:
                mShutterbar.setProgress(11);
                mShutterValueTextView.setText("2");
                break;
            case SHUTTER_3:
                mShutterbar.setProgress(12);
                mShutterValueTextView.setText("3");
                break;
            case SHUTTER_4:
                mShutterbar.setProgress(13);
                mShutterValueTextView.setText("4");
                break;
            case SHUTTER_5:
                mShutterbar.setProgress(14);
                mShutterValueTextView.setText("5");
                break;
        }
    }

    int minHeight = 0;

    /**
     * Converts density-independent pixels to pixels and truncates toward zero. For example, at
     * density 2.0 an input of 80 gives 160, and at density 1.5 an input of 5 gives 7.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getDensity());
    }

    /**
     * Calls getContext, so this only works while the fragment is attached.
     */
    private float getDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    // Positions the tick labels under the seek bars once they have been laid out.
    public void layoutTickLabels() {
        // minHeight becomes 80 dp in pixels, for example 160 at density 2.0.
        minHeight = dpToPx(80);
        // getWidth returns 0 until a view has been laid out. Posting the positioning 100 ms later
        // on the calling thread's looper gives the bars and labels time to be measured. The delay
        // is fixed and is not tied to a layout callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The ISO bar has 5 steps (max 5), so one step is a fifth of the bar width. For
                // example, a 500 px bar gives dif 100, and labels 1 to 4 land 100 px apart
                // starting half a label width left of the bar.
                int dif = mISObar.getWidth() / 5;

                mISOTextView1.setX(mISObar.getX() - mISOTextView1.getWidth() / 2);
                mISOTextView2.setX(mISOTextView1.getX() + dif);
                mISOTextView3.setX(mISOTextView2.getX() + dif);
                mISOTextView4.setX(mISOTextView3.getX() + dif);
                // Label 5 is pulled 5 dp left of its even spacing, and label 6 is aligned so its
                // right edge meets the bar's right edge.
                mISOTextView5.setX(mISOTextView4.getX() + dif - dpToPx(5));
                mISOTextView6.setX(mISObar.getRight() - mISOTextView6.getWidth());

                // The shutter bar has 14 steps (max 14), and the labels are spaced every 3 steps.
                // For example, a 700 px bar gives dif2 50, so each label from 2 to 5 sits 150 px
                // past the one before it, at steps 3, 6, 9 and 12.
                int dif2 = (mShutterbar.getWidth() / 14);

                // The first shutter label is placed from the ISO bar's x plus 3 dp, and label 2 is
                // measured from the first ISO label. The shutter row therefore relies on the two
                // bars sharing the same left edge.
                mShutterTextView1.setX(mISObar.getX() - mShutterTextView1.getWidth() / 2 + dpToPx(3));
                mShutterTextView2.setX(mISOTextView1.getX() + 3 * dif2);
                mShutterTextView3.setX(mShutterTextView2.getX() + 3 * dif2);
                mShutterTextView4.setX(mShutterTextView3.getX() + 3 * dif2);
                mShutterTextView5.setX(mShutterTextView4.getX() + 3 * dif2);
                // Like ISO label 6, the last shutter label is right-aligned to the ISO bar's right
                // edge rather than spaced by dif2.
                mShutterTextView6.setX(mISObar.getRight() - mShutterTextView6.getWidth());

            }
        }, 100);

    }

    @Override
    protected void onOrientationChanged(int orientation, Orientation from, Orientation to) {

        // rotateViews comes from OrientationDetectionFragment and is given the old and new
        // orientation degrees together with the two label layouts.
        rotateViews(from.getDegrees(), to.getDegrees(),
                mISOTextViewLayout, mShutterTextViewLayout);

        // rotate tick views
        int degree = 0;
        // Maps the display rotation to a label rotation that counters it: ROTATION_90 gives -90,
        // ROTATION_180 gives 180, ROTATION_270 gives 90, and any other value, including
        // ROTATION_0, leaves 0.
        switch (orientation) {
            case Surface.ROTATION_90:
                degree = -90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 90;
                break;
        }

        // Applies the absolute angle to each view in tickViews. Because it is set, not added,
        // repeated changes do not build up.
        for (TextView view : tickViews) {
            view.setRotation(degree);
        }
    }



    public void setListener(ExposureListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, since the fragment
        // framework adds the returned view itself.
        View view = inflater.inflate(R.layout.shot_toolbar_manual_frag, container, false);
        unbinder = ButterKnife.bind(this, view);
        // With max 5 the ISO bar has six positions, 0 to 5, one for each non-DEFAULT IsoValue.
        mISObar.setMax(5);
        mISObar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Records the flag on every change, so onStopTrackingTouch sees the origin of the
                // most recent change only.
                isoFromUser = fromUser;

                switch (progress) {
                    case 0:
                        isoValue = IsoValue.ISO_100;
                        mISOValueTextView.setText("100");
                        break;
                    case 1:
                        isoValue = IsoValue.ISO_200;
                        mISOValueTextView.setText("200");
                        break;
                    case 2:
                        isoValue = IsoValue.ISO_400;
                        mISOValueTextView.setText("400");
                        break;
                    case 3:
                        isoValue = IsoValue.ISO_800;
                        mISOValueTextView.setText("800");
                        break;
                    case 4:
                        isoValue = IsoValue.ISO_1600;
                        mISOValueTextView.setText("1600");
                        break;
                    case 5:
                        isoValue = IsoValue.ISO_3200;
                        mISOValueTextView.setText("3200");
                        break;
                    // Positions outside 0 to 5 cannot occur with max 5, so this leaves the value
                    // and label unchanged.
                    default:
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value reported is read from the bar's current progress, not from isoValue,
                // though both come from the same position.
                if (isoFromUser)
                    switch (seekBar.getProgress()) {
                        case 0:
                            listener.onIsoSelected(IsoValue.ISO_100);
                            break;
                        case 1:
                            listener.onIsoSelected(IsoValue.ISO_200);
                            break;
                        case 2:
                            listener.onIsoSelected(IsoValue.ISO_400);
                            break;
                        case 3:
                            listener.onIsoSelected(IsoValue.ISO_800);
                            break;
                        case 4:
                            listener.onIsoSelected(IsoValue.ISO_1600);
                            break;
                        case 5:
                            listener.onIsoSelected(IsoValue.ISO_3200);
                            break;
                        default:
                            break;
                    }

            }
        });

        // With max 14 the shutter bar has fifteen positions, 0 to 14, one for each non-DEFAULT
        // ShutterSpeed.
        mShutterbar.setMax(14);
        mShutterbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                shutterFromUser = fromUser;
                switch (progress) {
                    case 0:
                        shutterValue = ShutterSpeed.SHUTTER_1_1000;
                        mShutterValueTextView.setText("1/1000");
                        break;
                    case 1:
                        shutterValue = ShutterSpeed.SHUTTER_1_500;
                        mShutterValueTextView.setText("1/500");
                        break;
                    case 2:
                        shutterValue = ShutterSpeed.SHUTTER_1_250;
                        mShutterValueTextView.setText("1/250");
                        break;
                    case 3:
                        shutterValue = ShutterSpeed.SHUTTER_1_125;
                        mShutterValueTextView.setText("1/125");
                        break;
                    case 4:
                        shutterValue = ShutterSpeed.SHUTTER_1_60;
                        mShutterValueTextView.setText("1/60");
                        break;
                    case 5:
                        shutterValue = ShutterSpeed.SHUTTER_1_30;
                        mShutterValueTextView.setText("1/30");
                        break;
                    case 6:
                        shutterValue = ShutterSpeed.SHUTTER_1_15;
                        mShutterValueTextView.setText("1/15");
                        break;
                    case 7:
                        shutterValue = ShutterSpeed.SHUTTER_1_8;
                        mShutterValueTextView.setText("1/8");
                        break;
                    case 8:
                        shutterValue = ShutterSpeed.SHUTTER_1_4;
                        mShutterValueTextView.setText("1/4");
                        break;
                    case 9:
                        shutterValue = ShutterSpeed.SHUTTER_1_2;
                        mShutterValueTextView.setText("1/2");
                        break;
                    case 10:
                        shutterValue = ShutterSpeed.SHUTTER_1;
                        mShutterValueTextView.setText("1");
                        break;
                    case 11:
                        shutterValue = ShutterSpeed.SHUTTER_2;
                        mShutterValueTextView.setText("2");
                        break;
                    case 12:
                        shutterValue = ShutterSpeed.SHUTTER_3;
                        mShutterValueTextView.setText("3");
                        break;
                    case 13:
                        shutterValue = ShutterSpeed.SHUTTER_4;
                        mShutterValueTextView.setText("4");
                        break;
                    case 14:
                        shutterValue = ShutterSpeed.SHUTTER_5;
                        mShutterValueTextView.setText("5");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The listener receives the shutter speed only at the end of a drag, not on each
                // intermediate step.
                if (shutterFromUser)
                    switch (seekBar.getProgress()) {
                    case 0:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_1_1000);
                        break;
                    case 1:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_1_500);
                        break;
                    case 2:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_1_250);
                        break;
                    case 3:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_1_125);
                        break;
                    case 4:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_1_60);
                        break;
                    case 5:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_1_30);
                        break;
                    case 6:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_1_15);
                        break;
                    case 7:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_1_8);
                        break;
                    case 8:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_1_4);
                        break;
                    case 9:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_1_2);
                        break;
                    case 10:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_1);
                        break;
                    case 11:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_2);
                        break;
                    case 12:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_3);
                        break;
                    case 13:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_4);
                        break;
                    case 14:
                        listener.onShutterSelected(ShutterSpeed.SHUTTER_5);
                        break;
                    default:
                        break;
                }
            }
        });
        return view;
    }

    /**
     * The framework's view teardown runs first, then the injected views are released. After this
     * point the bound fields must not be touched until onCreateView binds again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Passes each touch on the wider touch layout straight to the matching seek bar, so the user
     * can drag a bar from anywhere in that area. The event's coordinates are those of the touch
     * layout, so this assumes the bar and its layout line up horizontally.
     */
    @OnTouch({R.id.mISOTouchLayout, R.id.mShutterTouchLayout})
    public boolean onManualLayoutTouched(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.mISOTouchLayout:
                mISObar.onTouchEvent(event);
                break;
            case R.id.mShutterTouchLayout:
                mShutterbar.onTouchEvent(event);
                break;
        }
        // Returning true consumes every event, including the initial down, so the layout keeps
        // receiving the rest of the gesture.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Retaining the instance keeps the fragment object, and with it isoValue, shutterValue and
        // listener, across a configuration change. Because these values live in fields rather than
        // in outState, onViewStateRestored can then reapply them to the newly built view.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Creates tickViews as a new list with no entries. onOrientationChanged rotates whatever
        // views it holds, and it must exist before the first orientation callback.
        tickViews = Lists.newArrayList(new TextView[]{});
    }


    /**
     * Implemented by the owner of this fragment and set through setListener. Each method is called
     * once per completed user drag, with the constant matching the bar's final position.
     */
    public interface ExposureListener {
        void onIsoSelected(IsoValue value);

        void onShutterSelected(ShutterSpeed shutterSpeed);
    }
}
