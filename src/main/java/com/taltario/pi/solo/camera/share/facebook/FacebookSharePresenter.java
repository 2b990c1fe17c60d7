/*
 * Drives the Facebook share screen by turning each public call into an RxJava chain on
 * FacebookManager that runs on the io scheduler and reports to the view on the Android main
 * thread. Feed, album and post loads resolve a paging cursor and push a PagedResult to the view.
 * refresh logs in and shows the chosen file, and shareToFacebook uploads a file with progress.
 * Disposables of login and list chains go into a shared list that cancelUploads clears, while the
 * upload's disposable is kept apart so cancelUpload can stop just that one. setMedia must run
 * before refresh or shareToFacebook, which read the file and the projection it stores.
 */
package com.taltario.pi.solo.camera.share.facebook;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.common.social.FacebookManager;
import com.taltario.pi.solo.camera.common.social.model.Author;
import com.taltario.pi.solo.camera.common.social.model.PagedResult;
import com.taltario.pi.solo.camera.common.social.model.PagingInfo;
import com.taltario.pi.solo.camera.common.social.model.item.EventItem;
import com.taltario.pi.solo.camera.common.social.model.item.GroupItem;
import com.taltario.pi.solo.camera.common.social.model.item.PageItem;
import com.taltario.pi.solo.camera.common.social.exception.AuthException;
import com.taltario.pi.solo.camera.common.social.exception.PermissionsDeniedException;
import com.taltario.pi.solo.camera.util.VideoMetadataHelper;

import io.reactivex.SingleSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static com.google.common.base.Preconditions.checkNotNull;

public class FacebookSharePresenter implements FacebookContract.FacebookPresenter {
    private final static String TAG = FacebookSharePresenter.class.getName();

    private final FacebookContract.FacebookView view;
    private final Context context;
    /**
     * Shared FacebookManager instance that every chain below starts from.
     */
    private FacebookManager socialManager = FacebookManager.getInstance();
    /**
     * Disposables of login and list-loading chains, held weakly so a finished chain can be
     * collected; an entry whose referent is gone reads as null and is skipped by cancelUploads.
     * The copy-on-write list lets observers add entries while cancelUploads walks and removes
     * them.
     */
    private List<WeakReference<Disposable>> subscriptions = new CopyOnWriteArrayList<>();
    /**
     * The one running upload: a new upload disposes the previous one before taking its place, and
     * cancelUpload disposes it without clearing the field.
     */
    private WeakReference<Disposable> disposable;
    /**
     * Media stored by setMedia and shown again by refresh.
     */
    private File file;
    /**
     * Stored by setMedia; shareToFacebook switches on it, so it must be set before any share.
     */
    private FacebookContract.ProjectionType projectionType;

    /**
     * Both arguments are required, and registering with the view comes last so the view receives a
     * presenter whose fields are already set.
     */
    public FacebookSharePresenter(FacebookContract.FacebookView view, Context context) {
        this.context = checkNotNull(context, "Context cannot be null!");
        this.view = checkNotNull(view, " View cannot be null!");
        this.view.setPresenter(this);
    }

    /**
     * Requests the publish and read permissions carried by the denial, then logs in for a profile.
     * Success is only logged, an AuthException sends the view to login, and other errors are
     * logged. The request that was denied is not run again here.
     */
    private void retryWithPermissions(PermissionsDeniedException ex) {
        checkNotNull(socialManager).requestPermissions(context, ex.getPublishPermissions(), ex.getReadPermissions())
                .andThen(socialManager.logInForProfile(context))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Author>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscriptions.add(new WeakReference<>(d));
                    }

                    @Override
                    public void onSuccess(Author profile) {
                        Log.d(TAG, "accept: " + profile.getName());
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof AuthException) {
                            view.showLoginRequired();
                        } else {
                            Log.e(TAG, "onError: ", e);
                        }
                    }
                });
    }

    /**
     * Logs in, hands the profile to showShareResult, then swaps the profile for the given file so
     * the observer can show it as a photo or a video. The loading indicator covers the whole
     * chain, and doFinally hides it on success, error or dispose.
     */
    private void uploadFile(File file) {
        socialManager.logInForProfile(context)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(profile -> view.showShareResult(profile))
                .flatMap((Function<Author, SingleSource<File>>) profile -> Single.just(file))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> view.showLoading(""))
                .doFinally(() -> view.hideLoading())
                .subscribe(new SingleObserver<File>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscriptions.add(new WeakReference<>(d));
                    }

                    @Override
                    public void onSuccess(File file) {
                        // The media type comes from the file name alone; a type other than PHOTO
                        // or VIDEO shows nothing.
                        switch (VideoMetadataHelper.getInstance().getMediaType(file.getName())) {
                            case PHOTO:
                                view.showPhoto(file);
                                break;
                            case VIDEO:
                                view.showVideo(file);
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                        // Every error is logged; only an AuthException also asks the view to log
                        // in.
                        if (e instanceof AuthException) {
                            view.showLoginRequired();
                        }

                    }
                });

    }

    @Override
    public void cancelUploads() {
        // Disposes each tracked chain that is still alive and drops every entry, including ones
        // whose referent was already collected, so only chains that subscribe meanwhile stay in
        // the list.
        for (WeakReference<Disposable> reference : new CopyOnWriteArrayList<>(subscriptions)) {
            Disposable disposable = reference.get();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            subscriptions.remove(reference);
        }

        // The upload is kept in its own field rather than in the list, so it has to be cancelled
        // separately.
        cancelUpload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any exception thrown by FacebookManager here, not only an auth failure, is shown to
            // the user as a login prompt.
            socialManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            view.showLoginRequired();
        }

    }

    @Override
    public void loadFeed(FacebookManager.PagingDirection direction, PagingInfo pagingInfo) {
        // No direction means a null cursor, and pagingInfo may then be null. DIRECTION_AFTER reads
        // getAfter() and DIRECTION_BEFORE reads getBefore(), and both need a non-null pagingInfo.
        // For example, DIRECTION_AFTER with an after value of "x" fetches with cursor "x".
        String cursor = null;
        if (direction != null) {
            switch (direction) {
                case DIRECTION_AFTER:
                    cursor = checkNotNull(pagingInfo).getAfter();
                    break;
                case DIRECTION_BEFORE:
                    cursor = checkNotNull(pagingInfo).getBefore();
                    break;
            }
        }

        checkNotNull(socialManager).fetchGroups(direction, cursor)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnError(throwable -> {
                    if (throwable instanceof PermissionsDeniedException) {
                        retryWithPermissions((PermissionsDeniedException) throwable);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<PagedResult<GroupItem>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscriptions.add(new WeakReference<>(d));
                    }

                    @Override
                    public void onSuccess(PagedResult<GroupItem> groupItemPagedResult) {
                        view.showFeed(groupItemPagedResult);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A permission denial is only logged here, because the doOnError above has
                        // already started retryWithPermissions.
                        if (e instanceof PermissionsDeniedException) {
                            Log.e(TAG, "onError: ", e);
                        } else if (e instanceof AuthException) {
                            view.showLoginRequired();
                        } else {
                            Log.e(TAG, "onError: ", e);
                        }

                    }
                });
    }

    @Override
    public void shareToFacebook(ShareRequest request) {
        // Only the first file of the request decides the media type and the size, and an empty
        // file list throws from get(0).
        File file = checkNotNull(request.getFiles().get(0));
        boolean enableEquirectangular = false;
        switch (this.projectionType) {
            case PROJECTION_TYPE_NORMAL:
                enableEquirectangular = false;
                break;
            case PROJECTION_TYPE_EQUIRETANGULAR:
                enableEquirectangular = true;
                break;
        }

        // The size is read once up front and passed with every progress update as bytesTotal.
        final long fileSize = file.length();

        // Photos and videos take separate upload calls that emit Float progress values; only the
        // photo branch tells errors apart by type.
        switch (VideoMetadataHelper.getInstance().getMediaType(file.getName())) {
            case PHOTO:
                socialManager.uploadPhoto(request, enableEquirectangular)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnError(throwable -> {
                            if (throwable instanceof PermissionsDeniedException) {
                                retryWithPermissions((PermissionsDeniedException) throwable);
                            }
                        })
                        .doOnSubscribe(disposable -> {
                            view.setKeepScreenOn(true);
                            view.showProgress(0.0f, fileSize);
                        })
                        .doFinally(() -> {
                            view.setKeepScreenOn(false);
                            view.hideLoading();
                        })
                        .doOnNext(progress -> {
                            if (progress == 1.0f) {
                                view.showLoading("");
                            }
                        })
                        // Limit the rate of progress updates
                        .throttleFirst(500L, TimeUnit.MILLISECONDS)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Float>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                // Disposes any upload still running before recording this one, so
                                // only one upload at a time stays tracked and cancellable.
                                if (disposable != null && disposable.get() != null && !disposable.get().isDisposed()) {
                                    disposable.get().dispose();
                                }
                                disposable = new WeakReference<>(d);
                            }

                            @Override
                            public void onNext(Float value) {
                                view.showProgress(value, fileSize);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A permission denial shows an error, since the retry above runs
                                // separately. An AuthException prompts for login instead of
                                // showing an error.
                                if (e instanceof PermissionsDeniedException) {
                                    view.showError();
                                    Log.e(TAG, "onError: ", e);
                                } else if (e instanceof AuthException) {
                                    view.showLoginRequired();
                                } else {
                                    Log.e(TAG, "onError: ", e);
                                    view.showError();
                                }
                            }

                            @Override
                            public void onComplete() {
                                // Every file of the request is logged, although only the first one
                                // decided the upload.
                                for (File file : request.getFiles()) {
                                    Log.d(TAG, "onComplete: " + String.format("%s is shared to Facebook", file.getPath()));
                                }

                                view.showSuccess();
                            }
                        });
                break;
            case VIDEO:
                // Same chain as the photo branch, with the same permission retry, keep-screen-on
                // and throttled progress.
                socialManager.uploadVideo(request, enableEquirectangular)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnError(throwable -> {
                            if (throwable instanceof PermissionsDeniedException) {
                                retryWithPermissions((PermissionsDeniedException) throwable);
                            }
                        })
                        .doOnSubscribe(disposable -> {
                            view.setKeepScreenOn(true);
                            view.showProgress(0.0f, fileSize);
                        })
                        .doFinally(() -> {
                            view.setKeepScreenOn(false);
                            view.hideLoading();
                        })
                        .doOnNext(progress -> {
                            if (progress == 1.0f) {
                                view.showLoading("");
                            }
                        })
                        // Limit the rate of progress updates
                        .throttleFirst(500L, TimeUnit.MILLISECONDS)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Float>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                if (disposable != null && disposable.get() != null && !disposable.get().isDisposed()) {
                                    disposable.get().dispose();
                                }
                                disposable = new WeakReference<>(d);
                            }

                            @Override
                            public void onNext(Float value) {
                                view.showProgress(value, fileSize);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Every failure, auth and permission ones included, is logged and
                                // shown as a generic error.
                                Log.e(TAG, "onError: ", e);
                                view.showError();
                            }

                            @Override
                            public void onComplete() {
                                view.showSuccess();
                            }
                        });
                break;
        }
    }

    @Override
    public void setMedia(File file, FacebookContract.ProjectionType projectionType) {
        // Both values must be non-null; refresh later reads the file, and shareToFacebook reads
        // the projection.
        this.file = checkNotNull(file);
        this.projectionType = checkNotNull(projectionType);
    }

    @Override
    public void cancelUpload() {
        // Leaves the field set, so calling this again on an already disposed upload does nothing.
        if (disposable != null && disposable.get() != null && !disposable.get().isDisposed()) {
            disposable.get().dispose();
        }
    }

    @Override
    public void loadAlbum(FacebookManager.PagingDirection direction, PagingInfo pagingInfo) {
        // Same cursor rule as loadFeed: no direction gives a null cursor, and either direction
        // needs a non-null pagingInfo.
        String cursor = null;
        if (direction != null) {
            switch (direction) {
                case DIRECTION_AFTER:
                    cursor = checkNotNull(pagingInfo).getAfter();
                    break;
                case DIRECTION_BEFORE:
                    cursor = checkNotNull(pagingInfo).getBefore();
                    break;
            }
        }

        // Events fetched here feed showAlbum, with the same permission retry and the same error
        // handling as loadFeed.
        checkNotNull(socialManager).fetchEvents(direction, cursor)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnError(throwable -> {
                    if (throwable instanceof PermissionsDeniedException) {
                        retryWithPermissions((PermissionsDeniedException) throwable);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<PagedResult<EventItem>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscriptions.add(new WeakReference<>(d));
                    }

                    @Override
                    public void onSuccess(PagedResult<EventItem> result) {
                        view.showAlbum(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof PermissionsDeniedException) {
                            Log.e(TAG, "onError: ", e);
                        } else if (e instanceof AuthException) {
                            view.showLoginRequired();
                        } else {
                            Log.e(TAG, "onError: ", e);
                        }

                    }
                });


    }

    @Override
    public void loadPosts(FacebookManager.PagingDirection direction, PagingInfo pagingInfo) {
        // Same cursor rule as loadFeed: no direction gives a null cursor, and either direction
        // needs a non-null pagingInfo.
        String cursor = null;
        if (direction != null) {
            switch (direction) {
                case DIRECTION_AFTER:
                    cursor = checkNotNull(pagingInfo).getAfter();
                    break;
                case DIRECTION_BEFORE:
                    cursor = checkNotNull(pagingInfo).getBefore();
                    break;
            }
        }

        // Pages fetched here feed showPosts; a permission denial still starts the retry, but every
        // error, auth ones included, is only logged.
        checkNotNull(socialManager).fetchPages(direction, cursor)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnError(throwable -> {
                    if (throwable instanceof PermissionsDeniedException) {
                        retryWithPermissions((PermissionsDeniedException) throwable);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<PagedResult<PageItem>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        subscriptions.add(new WeakReference<>(d));
                    }

                    @Override
                    public void onSuccess(PagedResult<PageItem> result) {
                        view.showPosts(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }
                });
    }

    @Override
    public void refresh() {
        // Needs setMedia first, and reruns the login-and-show chain of uploadFile for the stored
        // file.
        uploadFile(checkNotNull(file));
    }
}
