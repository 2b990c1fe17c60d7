/*
 * Shows a location-and-date stamp over the shot view and can render that stamp into a bitmap.
 * setGlassEnabled(true) fetches the locality and then the country off the main thread, shows the
 * result with today's date and notifies the parent. The parent must implement ShotGlassListener.
 * Failures hide the stamp and are reported to the parent as fatal or recoverable errors.
 * Subscriptions are kept as weak references and disposed in onDestroyView before the views are
 * unbound.
 */
package com.taltario.pi.solo.camera.shot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;
import com.taltario.pi.solo.camera.R;
import com.taltario.pi.solo.camera.common.BaseFragment;
import com.taltario.pi.solo.camera.common.exception.DownloadException;
import com.taltario.pi.solo.camera.common.exception.QuotaException;
import com.taltario.pi.solo.camera.common.exception.MediaException;
import com.taltario.pi.solo.camera.util.Edit360Presenter;

import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.SingleObserver;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShotGlassFragment extends BaseFragment {

    private static final String TAG = ShotGlassFragment.class.getName();

    /**
     * Set from the parent fragment in onCreateView and used by every result path of
     * setGlassEnabled.
     */
    private ShotGlassListener listener;

    /**
     * Weak references, so this list alone does not keep finished subscriptions alive. Entries are
     * removed only in onDestroyView.
     */
    private List<WeakReference<Disposable>> disposables = Lists.newArrayList();

    @BindView(R.id.mStampLayout)
    RelativeLayout mStampLayout;
    @BindView(R.id.mCityTextView)
    TextView mCityTextView;
    @BindView(R.id.mStampDivider)
    View mStampDivider;
    @BindView(R.id.mDateTextView)
    TextView mDateTextView;

    private Unbinder unbinder;

    public interface ShotGlassListener {

        void onStampUpdated();

        void onFatalError(Throwable e);

        void onRecoverableError(Throwable e);
    }

    public static ShotGlassFragment newInstance() {
        return new ShotGlassFragment();
    }

    private void attachListener(Fragment parentFragment) {
        try {
            listener = (ShotGlassListener) parentFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(parentFragment.toString() + " must implement ShotGlassFragmentListener!");
        }
    }

    /**
     * Passing false only hides the stamp. Passing true leaves the old stamp as it is until the new
     * text arrives.
     */
    public void setGlassEnabled(boolean show) {
        if (show) {
            // The country lookup starts only after the locality succeeds, both run on the
            // computation scheduler, and results arrive on the main thread. The loading indicator
            // is shown on subscribe and hidden when the chain ends by success, error or disposal.
            Edit360Presenter.getInstance().getLocality(context)
                    .flatMap(new Function<String, SingleSource<String>>() {
                        @Override
                        public SingleSource<String> apply(String locality) throws Exception {
                            return Edit360Presenter.getInstance()
                                    .getCountry(context)
                                    .map(new Function<String, String>() {
                                        @Override
                                        public String apply(String country) throws Exception {
                                            // Joins the two with a full-width dot, country first:
                                            // country "X" and locality "Y" give "X．Y".
                                            return String.format("%s．%s", country, locality);
                                        }
                                    });
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSubscribe(new io.reactivex.functions.Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            showDefaultLoading();
                        }
                    })
                    .doFinally(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            hideLoading();
                        }
                    })
                    .subscribe(new SingleObserver<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            disposables.add(new WeakReference<>(d));
                        }

                        @Override
                        public void onSuccess(String stamp) {
                            mStampLayout.setVisibility(View.VISIBLE);
                            mCityTextView.setText(stamp);
                            Calendar c = Calendar.getInstance();
                            // A fixed English locale keeps the year/month/day text the same
                            // whatever the device language.
                            mDateTextView.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(c.getTime()));
                            listener.onStampUpdated();
                        }

                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "onError: ", t);
                            // The stamp is hidden before the listener is told, whatever the error
                            // type.
                            setGlassEnabled(false);
                            // QuotaException and any error type not listed are fatal.
                            // MediaException and DownloadException are recoverable.
                            if (t instanceof QuotaException) {
                                Preconditions.checkNotNull(listener).onFatalError(t);
                            } else if (t instanceof MediaException) {
                                Preconditions.checkNotNull(listener).onRecoverableError(t);
                            } else if (t instanceof DownloadException) {
                                Preconditions.checkNotNull(listener).onRecoverableError(t);
                            } else {
                                Preconditions.checkNotNull(listener).onFatalError(t);
                                Log.e(TAG, "onError: Unhandle exception!", t);
                            }
                        }
                    });
        } else {
            mStampLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when the stamp is not visible, so callers must handle a missing bitmap.
     */
    public Bitmap createStampBitmap() {
        Bitmap bitmap = null;
        if (mStampLayout.getVisibility() == View.VISIBLE) {
            mStampLayout.setDrawingCacheEnabled(true);
            mStampLayout.buildDrawingCache();
            // Before layout the width or height is 0 and createBitmap would throw
            // IllegalArgumentException, so a 300x300 bitmap is used instead.
            if (mStampLayout.getWidth() > 0 && mStampLayout.getHeight() > 0) {
                // ARGB_4444 keeps an alpha channel at two bytes per pixel.
                bitmap = Bitmap.createBitmap(mStampLayout.getWidth(), mStampLayout.getHeight(), Bitmap.Config.ARGB_4444);
            } else {
                bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_4444);
            }
            final Canvas canvas = new Canvas(bitmap);
            mStampLayout.draw(canvas);
            mStampLayout.setDrawingCacheEnabled(false);
        }
        return bitmap;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shot_glass_frag, container, false);
        unbinder = ButterKnife.bind(this, view);
        attachListener(getParentFragment());
        return view;
    }

    @Override
    public void onDestroyView() {
        // Iterates over a copy so removing entries inside the loop does not throw
        // ConcurrentModificationException. References already cleared are simply removed.
        for (WeakReference<Disposable> disposable : new CopyOnWriteArrayList<>(disposables)) {
            Disposable rxDisposable = disposable.get();
            if (rxDisposable != null && !rxDisposable.isDisposed()) {
                rxDisposable.dispose();
            }
            disposables.remove(disposable);
        }
        // Unbinds after disposing, so no pending onSuccess or onError runs against views that are
        // already null.
        unbinder.unbind();
        super.onDestroyView();
    }

}
