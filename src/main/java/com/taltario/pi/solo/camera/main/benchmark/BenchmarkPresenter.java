/*
 * Runs the playback benchmark and records its result. runBenchmark checks the stored capability.
 * While it is unknown, the presenter copies the bundled 1920x1920 sample from assets to the cache
 * on a new thread and hands the file to the view on the main thread. Once a capability is stored,
 * it goes straight to Home. saveResolution stores the view's verdict and navigates Home, and the
 * permission methods send the view to the system request or the settings dialog. Each Disposable
 * is kept in a weak list so dispose can cancel whatever is still pending.
 */
package com.taltario.pi.solo.camera.main.benchmark;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.common.PreferencesHelper;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BenchmarkPresenter is used to determine device video playback capability.
 */
public class BenchmarkPresenter implements BenchmarkContract.Presenter {

  public static final String TAG = BenchmarkPresenter.class.getName();
  private final BenchmarkContract.View2 view;
  private final Context context;
  /**
   * Once set, runBenchmark will not start a second copy-and-play with this presenter until dispose
   * resets it.
   */
  private boolean dispose;
  /**
   * Weak references let finished subscriptions be collected without explicit removal. Entries are
   * never removed on completion, only in dispose, which skips any whose target is gone.
   */
  private List<WeakReference<Disposable>> subscriptions = Lists.newArrayList();

  public BenchmarkPresenter(@NonNull BenchmarkContract.View2 view,
                            Context context) {
    this.context = Preconditions.checkNotNull(
        context, "Context cannot be null!");
    this.view = Preconditions.checkNotNull(view);
    this.view.setPresenter(this);
  }

  @Override
  public void dispose() {
    // The loop runs over a copy, so entries can be removed from the list inside it without a
    // ConcurrentModificationException.
    for (WeakReference<Disposable> subscription : new CopyOnWriteArrayList<>(subscriptions)) {
      Disposable disposable = subscription.get();
      if (disposable != null && !disposable.isDisposed()) {
        disposable.dispose();
      }

      // Each entry in the copy is removed, whether it was disposed here, already disposed or
      // collected.
      subscriptions.remove(subscription);
    }
    // Clearing the flag lets the next runBenchmark call start a new copy-and-play.
    dispose = false;
  }

  @Override
  public void saveResolution(PreferencesHelper.PlaybackCapability resolution) {
    // The empty Completable only posts onComplete, and then hideLoading through doFinally, to the
    // main thread, where the view is called.
    Completable.complete()
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally(() -> view.hideLoading())
        .subscribe(new CompletableObserver() {
          @Override
          public void onComplete() {
            // The value is written first and then read back for the log, so the log shows what the
            // preferences now hold.
            PreferencesHelper.getInstance().setPlaybackCapability(Preconditions.checkNotNull(resolution));
            Log.d(TAG, "Video playback capability benchmarking completed: "
                + PreferencesHelper.getInstance().getPlaybackCapability().name());

            view.navigateHome();
          }

          @Override
          public void onError(Throwable e) {
            Log.e(TAG, "onError: ", e);
          }

          @Override
          public void onSubscribe(Disposable d) {
            subscriptions.add(new WeakReference<>(d));
          }
        });
  }

  @Override
  public void refresh() {
  }

  public void requestPermissions(List<String> permissions) {
    // A null or empty list posts nothing, so no request reaches the view from here.
    if (permissions != null && !permissions.isEmpty()) {
      Completable.complete()
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new CompletableObserver() {
            @Override
            public void onComplete() {
              view.requestPermissions(permissions);
            }

            @Override
            public void onError(Throwable e) {
              Log.e(TAG, "onError: ", e);
            }

            @Override
            public void onSubscribe(Disposable d) {
              subscriptions.add(new WeakReference<>(d));
            }
          });
    }
  }

  @Override
  public void checkPermissions() {
    // Posts the settings dialog to the main thread after a denial; nothing else is done.
    Completable.complete()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new CompletableObserver() {
          @Override
          public void onComplete() {
            view.showPermissionSettingsDialog();
          }

          @Override
          public void onError(Throwable e) {
            Log.e(TAG, "onError: ", e);
          }

          @Override
          public void onSubscribe(Disposable d) {
            subscriptions.add(new WeakReference<>(d));
          }
        });
  }

  @Override
  public void runBenchmark() {
    // Only RES_UNKNOWN runs the benchmark. Every other stored capability means a result was
    // already saved, so that case goes straight to Home.
    switch (PreferencesHelper.getInstance().getPlaybackCapability()) {
      case RES_UNKNOWN:
        // The flag stops repeated calls, such as a second grant, from starting another copy. It
        // stays set after success or failure until dispose clears it.
        if (!dispose) {
          dispose = true;
          // Retrieve benchmark video 1920x1920 and save to disk
          SingleObserver<File> fileSingleObserver = new SingleObserver<File>() {
            @Override
            public void onSuccess(File file) {
              view.playVideo(file);
            }

            @Override
            public void onSubscribe(Disposable d) {
              subscriptions.add(new WeakReference<>(d));
            }

            @Override
            public void onError(Throwable t) {
              Log.e(TAG, "onError: ", t);
              // With no sample to play, the capability stays unknown and Home opens.
              view.hideLoading();
              view.navigateHome();
            }
          };

          // The copy is a hand-written Single whose subscribeActual does blocking file I/O, which
          // is why the subscribeOn below moves it to a new thread.
          Single<File> t1920 = Completable.complete().andThen(new Single<File>() {
            @Override
            protected void subscribeActual(SingleObserver<? super File> observer) {
              try {
                // The cache file name is fixed, so the asset is copied once and later runs reuse
                // the file.
                File cache = new File(
                    context.getCacheDir(),
                    "PiSOLO_1920_benchmark.mp4");

                // An existing cache file is used as it is, with no check of its size or content.
                if (!cache.exists()) {
                  try (InputStream inputStream =
                           context.getApplicationContext()
                               .getAssets()
                               .open(
                                   "media/video_sample_1920_1920.mp4")) {

                    try (FileOutputStream fileOutputStream =
                             new FileOutputStream(cache)) {
                      // Copies in 1024-byte chunks. read returns -1 at end of stream, and the > 0
                      // test stops the loop there.
                      byte[] buffer = new byte[1024];
                      int length;
                      while ((length = inputStream.read(buffer))
                          > 0) {
                        fileOutputStream.write(buffer, 0, length);
                      }
                      fileOutputStream.flush();
                      Log.d(TAG,
                          "Copy 1920 video benchmark into cache: "
                              + cache.getPath());

                      // The file is reported only after every chunk is written and flushed, while
                      // the output stream is still open.
                      observer.onSuccess(cache);
                    }
                  } catch (Exception e) {
                    Log.e(TAG, "unable to retrieve test video from bundle : ",
                        e);
                    // Deleting the partial file keeps the exists() check above from reusing a
                    // broken copy on the next run.
                    cache.delete();
                    // Failures opening the asset or writing the cache are passed to the observer,
                    // which goes Home without a result.
                    observer.onError(e);
                  }
                } else {
                  observer.onSuccess(cache);
                }
              } catch (Exception e) {
                // The outer catch covers failures outside the copy itself, such as building the
                // cache path.
                Log.e(TAG, "t1920: ", e);
                observer.onError(e);
              }
            }
          });

          // Loading is shown with an empty message when the copy is subscribed; in this presenter
          // view.hideLoading is called from saveResolution and when the copy fails.
          t1920.subscribeOn(Schedulers.newThread())
              .observeOn(AndroidSchedulers.mainThread())
              .doOnSubscribe(disposable -> view.showLoading(""))
              .subscribe(fileSingleObserver);
        }

        break;
      default:
        Log.d(TAG, "Video playback capability benchmarking was done previously, bypassing it: "
                + PreferencesHelper.getInstance().getPlaybackCapability().name());
        // Navigation is still posted to the main thread, as the other view calls are, although no
        // work comes before it.
        Completable.complete()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new CompletableObserver() {
              @Override
              public void onComplete() {
                view.navigateHome();
              }

              @Override
              public void onError(Throwable e) {
                Log.e(TAG, "onError: ", e);
              }

              @Override
              public void onSubscribe(Disposable d) {
                subscriptions.add(new WeakReference<>(d));
              }
            });
        break;
    }
  }
}
