/*
 * Shows a frameless, full-screen dialog listing tutorial videos under an overlay tutorial panel
 * and reports each user choice to a TutorialListener. Callers create it with newInstance, then
 * call setListener and setItems before showing it. onViewCreated builds the adapter and each
 * onStart loads the items into it. Touching the overlay confirms the tutorial, the watch-later
 * button hides the overlay and opens a hint dialog, and an empty list shows a view whose button
 * reports network confirmation. A stored preference marks the tutorial as confirmed and hides the
 * watch-later button on later openings.
 */
package com.taltario.pi.solo.camera.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.browser.browse.tutorial.VideoItemAdapter;
import com.taltario.pi.solo.camera.common.model.youtube.YoutubeVideo;
import com.taltario.pi.solo.camera.common.widget.ThemedDialog;
import com.taltario.pi.solo.camera.util.SpacingItemDecoration;

import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

public class TutorialVideoRecyclerViewDialogFragment extends DialogFragment {

    protected static final String TAG = TutorialVideoRecyclerViewDialogFragment.class.getSimpleName();
    /**
     * Captured in onAttach and used to inflate the empty view, build the hint dialog and create
     * the layout manager.
     */
    protected Context context;

    @BindView(R.id.mRecyclerView)
    RecyclerView mRecyclerView;

    @BindView(R.id.mTutorialContainer)
    ConstraintLayout mTutorialContainer;

    @BindView(R.id.topSpace)
    LinearLayout topSpace;

    private Unbinder unbinder;
    /**
     * Each callback wraps this in checkNotNull, so a user action with no listener set throws
     * NullPointerException.
     */
    private TutorialListener listener;
    /**
     * Never null: setItems replaces null or empty input with a new empty list.
     */
    List<YoutubeVideo> items = Lists.newArrayList();
    private VideoItemAdapter adapter;

    private MaterialDialog hintDialog;

    public TutorialVideoRecyclerViewDialogFragment() {
    }

    public static TutorialVideoRecyclerViewDialogFragment newInstance() {
        return new TutorialVideoRecyclerViewDialogFragment();
    }

    private void showHintDialog() {
        // Any previous hint is dismissed so only one is on screen at a time.
        if (hintDialog != null && hintDialog.isShowing())
            hintDialog.dismiss();

        // The dialog cannot be cancelled, so it closes only through a button: OK stores the
        // confirmation and reports it, and Settings reports the settings click.
        hintDialog = new ThemedDialog.Builder(context)
                .customView(R.layout.browse_video_tutorial_hint_dialog_layout, false)
                .cancelable(false)
                .positiveText(R.string.alert_dialog_ok)
                .negativeText(R.string.settings)
                .onPositive((dialog, which) -> {
                    PreferencesHelper.getInstance().setBrowseVideoTutorialConfirmed(true);
                    checkNotNull(listener).onTutorialConfirmed();
                })
                .onNegative((dialog, which) -> checkNotNull(listener).onSettingsClicked())
                .show();

        // The confirmation is stored as soon as the hint is shown, not only when OK is pressed.
        PreferencesHelper.getInstance().setBrowseVideoTutorialConfirmed(true);
    }

    private View createEmptyView() {
        // Inflated without a parent because the adapter hosts it as its empty view.
        View emptyView = LayoutInflater.from(context).inflate(R.layout.browse_video_tutorial_empty_layout, null);

        // A layout lacking this button fails here with NullPointerException when the view is
        // created.
        View button = checkNotNull(emptyView.findViewById(R.id.mNoNetworkConfirmed));
        button.setOnClickListener(v -> checkNotNull(listener).onNetworkConfirmed());

        return emptyView;
    }

    public void setListener(TutorialListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself, not a copy; the adapter picks it up on the next onStart.
     */
    public void setItems(List<YoutubeVideo> items) {
        if ((items != null) && !items.isEmpty())
            this.items = items;
        else
            this.items = Lists.newArrayList();
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus the transparent theme leaves only the layout's own drawing visible.
        setStyle(STYLE_NO_FRAME, R.style.TransparentDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browse_video_tutorial_frag, container, false);

        // The returned unbinder is kept for onDestroyView; the bound fields are null until this
        // call.
        unbinder = ButterKnife.bind(this, view);

        // Returning true consumes every touch on the panel, and the listener is called for each
        // touch event of a gesture.
        mTutorialContainer.setOnTouchListener((v, event) -> {
            checkNotNull(listener).onTutorialConfirmed();
            return true;
        });

        // The footer consumes its own touches so taps there do not reach the panel's confirm
        // listener.
        mTutorialContainer.findViewById(R.id.footerLayout).setOnTouchListener((v, event) -> true);

        // Hides the overlay and opens the hint dialog instead of confirming.
        mTutorialContainer.findViewById(R.id.watchLatterButton).setOnTouchListener((v, event) -> {
            mTutorialContainer.setVisibility(View.GONE);
            showHintDialog();
            return true;
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The hint dialog is closed before the views are unbound.
        if (hintDialog != null && hintDialog.isShowing())
            hintDialog.dismiss();

        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The size is set here because the dialog's window exists by onStart; match parent in
            // both directions makes it full screen.
            dialog.getWindow().setLayout(width, height);
        }

        // The adapter was built in onViewCreated, which runs before onStart, so it is non-null
        // here.
        adapter.setNewData(items);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts empty; real items arrive in onStart through setNewData.
        adapter = new VideoItemAdapter(Lists.newArrayList());
        adapter.setEmptyView(createEmptyView());
        adapter.disableLoadMoreIfNotFullPage(mRecyclerView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new SpacingItemDecoration(mRecyclerView.getContext(), R.drawable.browse_video_tutorial_video_recycler_devider));

        // position indexes into the adapter's current data list, which holds YoutubeVideo items.
        adapter.setOnItemClickListener((adapter, itemView, position) -> {
            YoutubeVideo video = (YoutubeVideo) adapter.getData().get(position);

            checkNotNull(listener).onVideoSelected(video);
        });

        // Once the tutorial is confirmed, the watch-later button stays hidden.
        if (PreferencesHelper.getInstance().isBrowseVideoTutorialConfirmed())
            mTutorialContainer.findViewById(R.id.watchLatterButton).setVisibility(View.GONE);
    }

    public interface TutorialListener {
        void onVideoSelected(YoutubeVideo video);
        void onTutorialConfirmed();
        void onNetworkConfirmed();
        void onSettingsClicked();
    }
}
