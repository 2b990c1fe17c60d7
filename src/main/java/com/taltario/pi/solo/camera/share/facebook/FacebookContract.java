/*
 * Declares the contract between the Facebook share screen and its presenter. The presenter loads
 * paged groups, events and pages, uploads media and cancels uploads. The view renders lists,
 * progress, login prompts and results. FacebookSharePresenter implements the presenter side and
 * reaches the screen only through these view methods.
 */
package com.taltario.pi.solo.camera.share.facebook;

import android.content.Intent;
import android.support.annotation.Nullable;

import com.taltario.pi.solo.camera.common.Refreshable;
import com.taltario.pi.solo.camera.common.ValueCallback;
import com.taltario.pi.solo.camera.common.social.FacebookManager;
import com.taltario.pi.solo.camera.common.social.model.Author;
import com.taltario.pi.solo.camera.common.social.model.PagedResult;
import com.taltario.pi.solo.camera.common.social.model.PagingInfo;
import com.taltario.pi.solo.camera.common.social.model.item.EventItem;
import com.taltario.pi.solo.camera.common.social.model.item.GroupItem;
import com.taltario.pi.solo.camera.common.social.model.item.PageItem;

import java.io.File;

public interface FacebookContract {

    /**
     * Chosen per media through setMedia; the presenter turns EQUIRETANGULAR into an
     * equirectangular flag of true on upload and NORMAL into false.
     */
    enum ProjectionType {
        PROJECTION_TYPE_NORMAL,
        PROJECTION_TYPE_EQUIRETANGULAR
    }

    interface FacebookPresenter extends Refreshable {

        void onActivityResult(int requestCode, int resultCode, Intent data);

        void loadFeed(FacebookManager.PagingDirection direction, PagingInfo pagingInfo);

        void shareToFacebook(ShareRequest request);

        void setMedia(File media, ProjectionType projectionType);

        /**
         * In the presenter, cancelUpload stops only the current upload, while cancelUploads also
         * disposes every tracked login and list load before calling it.
         */
        void cancelUpload();

        void cancelUploads();

        void loadAlbum(FacebookManager.PagingDirection direction, PagingInfo pagingInfo);

        void loadPosts(FacebookManager.PagingDirection direction, PagingInfo pagingInfo);
    }

    /**
     * The presenter hands itself to the view through setPresenter in its constructor.
     */
    interface FacebookView extends ValueCallback<FacebookPresenter> {

        void showFeed(PagedResult<GroupItem> pagedResult);

        void showLoginRequired();

        void showSuccess();

        void showError();

        void setKeepScreenOn(boolean keepScreenOn);

        /**
         * bytesTotal is the file size read once when the upload starts; progress is the fraction
         * reported by the upload, and a value of exactly 1.0 makes the presenter switch to
         * showLoading.
         */
        void showProgress(float progress, long bytesTotal);

        void hideLoading();

        void showLoading(@Nullable String message);

        void showShareResult(Author profile);

        void showVideo(File file);

        void showPhoto(File file);

        void showAlbum(PagedResult<EventItem> pagedResult);

        void showPosts (PagedResult<PageItem> pagedResult);
    }
}
