/*
 * Implements EditView for the photo edit screen. It holds the photo list handed over by
 * setPhotoList and tells its EditPresenter which photo to show and whether crop applies. refresh
 * reads the current photo's edit tag from its XMP metadata into currentEditMode, and
 * saveFinalResult later merges the new edit into that tag before writing it back. Saving moves the
 * file into storage, then either replaces the current photo (delete, rename, move on an IO thread)
 * or inserts the edit at the front of the list. A successful save finishes the Activity with the
 * updated list and index.
 */
package com.taltario.pi.solo.camera.browser.edit;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.properties.XMPProperty;
import com.google.common.collect.Lists;
import com.taltario.pi.solo.camera.common.PreferencesHelper;
import com.taltario.pi.solo.camera.data.PhotoListHolder;
import com.taltario.pi.solo.camera.data.PhotoListHolder2;
import com.taltario.pi.solo.camera.media.PiSoloMediaFile;
import com.taltario.pi.solo.camera.util.ExifUtils;
import com.taltario.pi.solo.camera.util.MediaFiles;
import com.taltario.media.file.download.FileDownloader;
import com.taltario.media.type.MediaType;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditPresenterImpl implements EditContract.EditView {

    /**
     * Cast to Activity in finishWithResult and used for the media-scan broadcast and
     * deleteAndScan, so it must be an Activity for a save to finish.
     */
    private Context context;
    private static final String TAG = EditPresenterImpl.class.getName();
    /**
     * Receives showPhoto, setCropVisible and onImageChanged calls; it is given this object through
     * setPresenter in the constructor.
     */
    private EditContract.EditPresenter view;
    /**
     * The caller's own list object from setPhotoList, not a copy; saving removes or inserts
     * entries in it, and finishWithResult returns it.
     */
    private ArrayList<PiSoloMediaFile> photoList;
    private PiSoloMediaFile currentItem;
    /**
     * Position of currentItem in photoList; the replace path removes at this index and inserts the
     * edit at the same index, so the edit takes the original's slot.
     */
    private int currentIndex;
    /**
     * Weak references to the subscriptions started by saveFinalResult, added from each observer's
     * onSubscribe.
     */
    private List<WeakReference<Disposable>> disposables = Lists.newArrayList();
    /**
     * Edit mode last read by readEditMode; while it is null, writeEditMode stores only the new
     * edit.
     */
    private EditMode currentEditMode = null;

    /**
     * Result of the editor: for writeEditMode, scale 1.0 means no crop and rotation 0.0 means no
     * rotation. replaceOriginal picks whether the edit replaces the current photo or is added at
     * the front of the list.
     */
    public static class EditParams{
        float scale;
        float rotation;
        boolean replaceOriginal;

        public EditParams(float s, float r, boolean o){
            scale = s;
            rotation = r;
            replaceOriginal = o;
        }
    }

    /**
     * Registers itself with the view through setPresenter; context3 becomes the Activity that the
     * save paths finish.
     */
    public EditPresenterImpl(@NonNull EditContract.EditPresenter view, Context context3){
        context = context3;
        this.view = view;
        this.view.setPresenter(this);
    }

    /**
     * Values are bit flags: CROP is 1, ROTATE is 2 and ROTATE_CROP is their OR, 3, so
     * writeEditMode can combine an old and a new edit with a bitwise OR.
     */
    public enum EditMode{
        NONE(0), CROP(1), ROTATE(2), ROTATE_CROP(3);
        private int value;

        EditMode(int i){
            this.value = i;
        }

        public int getValue(){
            return this.value;
        }
    }

    /**
     * Reads the integer tag EditByPiSolo from the Photoshop XMP namespace of the file at abs,
     * stores the matching mode in currentEditMode and returns it. A missing tag or an XMPException
     * gives NONE. A number outside 0 to 3 matches no check, so the previous currentEditMode is
     * returned. A non-numeric value or a null metadata result throws, uncaught here.
     */
    private EditMode readEditMode(String abs){
        try {
            XMPMeta xmpMeta = checkNotNull(ExifUtils.readExif(abs));
            XMPProperty xmpProperty = xmpMeta.getProperty("http://ns.adobe.com/photoshop/1.0/",
                    "EditByPiSolo");

            if(xmpProperty != null){
                if(Integer.parseInt(xmpProperty.getValue()) == EditMode.NONE.getValue()){
                    currentEditMode = EditMode.NONE;
                }

                if(Integer.parseInt(xmpProperty.getValue()) == EditMode.CROP.getValue()){
                    currentEditMode = EditMode.CROP;
                }

                if(Integer.parseInt(xmpProperty.getValue()) == EditMode.ROTATE.getValue()){
                    currentEditMode = EditMode.ROTATE;
                }

                if(Integer.parseInt(xmpProperty.getValue()) == EditMode.ROTATE_CROP.getValue()){
                    currentEditMode = EditMode.ROTATE_CROP;
                }
                return currentEditMode;
            }
        } catch (XMPException e) {
            Log.e(TAG, "isFileModified: " , e);
        }
        currentEditMode = EditMode.NONE;
        return currentEditMode;
    }

    private void writeEditMode(float scale, float rotation, String abs){
        // The new edit comes from the parameters: a scale other than 1.0 sets the crop bit and a
        // rotation other than 0.0 sets the rotate bit, e.g. scale 1.2 with rotation 0 gives CROP.
        EditMode editMode = null;
        int rawFlag;
        // check write or not
        if(scale != 1.0f && rotation != 0.0f){
            editMode = EditMode.ROTATE_CROP;
        }else if(scale != 1.0f){
            editMode = EditMode.CROP;
        }else if(rotation != 0.0f){
            editMode = EditMode.ROTATE;
        }else{
            editMode = EditMode.NONE;
        }

        // An earlier edit is kept by OR-ing its flag with the new one: a photo tagged CROP (1)
        // that is now only rotated (2) is stored as 1|2 = 3, ROTATE_CROP. The OR of two values
        // from 0 to 3 stays within 0 to 3.
        if(currentEditMode != null) {
            rawFlag = currentEditMode.getValue();
            switch (rawFlag | checkNotNull(editMode).getValue()) {
                case 0:
                    editMode = EditMode.NONE;
                    break;
                case 1:
                    editMode = EditMode.CROP;
                    break;
                case 2:
                    editMode = EditMode.ROTATE;
                    break;
                case 3:
                    editMode = EditMode.ROTATE_CROP;
                    break;
                default:
                    break;
            }
        }

        // check for save
        if(editMode != null && editMode != EditMode.NONE){
            // Only a non-NONE result is written, so an unedited photo gets no tag; an XMPException
            // is logged and the save goes on.
            try {
                XMPMeta xmpMeta = ExifUtils.readExif(abs);
                xmpMeta.setProperty("http://ns.adobe.com/photoshop/1.0/",
                        "EditByPiSolo", Integer.valueOf(editMode.getValue()));

                ExifUtils.writeExif(abs, xmpMeta);

            } catch (XMPException e) {
                Log.e(TAG, "writeExif: " , e);
            }
        }
    }

    /**
     * Inserts at index, shifting later entries one place right, and makes the photo the current
     * item and index that finishWithResult reports.
     */
    private void insertPhoto(int index, PiSoloMediaFile photo){
        photoList.add(index, photo);
        currentItem = photo;
        currentIndex = index;
    }

    /**
     * Returns the list as a Serializable and the current index to the calling Activity with
     * RESULT_OK, then finishes it; photoList must be non-null.
     */
    private void finishWithResult(){
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putSerializable("REQUEST_FILE_LIST",
                checkNotNull(photoList));
        b.putInt("REQUEST_CURRENT_INDEX",
                currentIndex);
        intent.putExtras(b);
        ((Activity) context).setResult(Activity.RESULT_OK, intent);
        ((Activity) context).finish();
    }


    /**
     * Needs currentItem from setPhotoList. For a tagged file, crop is shown when the tag has the
     * crop bit (CROP or ROTATE_CROP) and hidden for ROTATE. An untagged file leaves crop
     * visibility as it was. Then the photo is shown.
     */
    @Override
    public void refresh() {
        EditMode mode = readEditMode(currentItem.getUri().getPath());
        if( mode != EditMode.NONE) {
            if (currentEditMode == EditMode.CROP || currentEditMode == EditMode.ROTATE_CROP) {
                view.setCropVisible(true);
            } else {
                view.setCropVisible(false);
            }
        }
        view.showPhoto(currentItem);
    }

    /**
     * An index outside the list makes get throw before any field changes.
     */
    @Override
    public void setPhotoList(ArrayList<PiSoloMediaFile> allPhotoList, int index){
        currentItem = allPhotoList.get(index);
        photoList = allPhotoList;
        currentIndex = index;
    }

    /**
     * Wraps an intermediate file as a local PHOTO item marked not available and passes it to the
     * view; photoList and currentItem are not touched.
     */
    @Override
    public void showNewPhoto(File photo) {
        PiSoloMediaFile newPhoto = new PiSoloMediaFile(photo.getName(),
                MediaType.PHOTO, photo.toURI());
        newPhoto.setAvailable(false);
        newPhoto.setLocal(true);
        newPhoto.setLocalFile(photo);
        view.onImageChanged(newPhoto);
    }

    /**
     * Moves the edited file into the storage directory, tags its edit mode and builds a list item,
     * then takes one of two asynchronous paths chosen by replaceOriginal. Both do their work on an
     * IO thread and report on the main thread. There a success posts a list-update event, asks the
     * media scanner to scan the new file and finishes the Activity.
     */
    @Override
    public void saveFinalResult(File file, EditParams editParams) {
        try {
            // move to media directory
            final File newPhoto = MediaFiles.getInstance().moveFile(file,
                    FileDownloader.getStorageDirectory(true));
            // write edit mode to exif
            writeEditMode(editParams.scale, editParams.rotation,
                    newPhoto.getAbsolutePath());

            // The replace path inserts this item only if a later step fails; the other path
            // inserts it at the front.
            PiSoloMediaFile photo = new PiSoloMediaFile(newPhoto.getName(),
                    MediaType.PHOTO);
            photo.setUri(newPhoto.toURI());
            photo.setLocal(true);
            photo.setAvailable(false);
            photo.setLocalFile(newPhoto);
            photo.setThumbnailUri(newPhoto.toURI(), false);

            // The replace path deletes the current file and drops it from photoList, then posts an
            // empty PhotoListHolder2. It derives a new name from the deleted file's name and moves
            // the edit there. A failure in any step skips the rest and reaches onError.
            if (editParams.replaceOriginal) {
                // remove old photo
                Single.just(checkNotNull(currentItem))
                        .flatMap(new Function<PiSoloMediaFile,
                                SingleSource<PiSoloMediaFile>>() {
                            @Override
                            public SingleSource<PiSoloMediaFile>
                            apply(
                                    final PiSoloMediaFile piSoloMediaFile)
                                    throws Exception {
                                return Single
                                        .create(new SingleOnSubscribe<PiSoloMediaFile>() {
                                            @Override
                                            public
                                            void
                                            subscribe(
                                                    SingleEmitter<PiSoloMediaFile>
                                                            emitter)
                                                    throws
                                                    Exception {
                                                try {
                                                    File f =
                                                            piSoloMediaFile
                                                                    .getLocalFile();
                                                    // A null local file throws here, so the chain fails
                                                    // before the list changes.
                                                    MediaFiles.getInstance().deleteAndScan(
                                                                    context,
                                                                    checkNotNull(f));
                                                    // Removing at currentIndex frees the slot that
                                                    // insertPhoto fills at the same index once the
                                                    // renamed edit exists.
                                                    photoList.remove(
                                                                    currentIndex);
                                                    emitter.onSuccess(piSoloMediaFile);
                                                } catch (Exception e) {
                                                    emitter.onError(e);
                                                }
                                            }
                                        });
                            }
                        })
                        .doOnSuccess(new Consumer<PiSoloMediaFile>() {
                            @Override
                            public void accept(
                                    PiSoloMediaFile piSoloMediaFile)
                                    throws Exception {
                                // Posted after the original is deleted and before renaming; the
                                // event carries an empty list.
                                EventBus.getDefault().post(new PhotoListHolder2(
                                        Lists.newArrayList(new PiSoloMediaFile[]{})));
                            }
                        })
                        // rename file
                        .map(new Function<PiSoloMediaFile, String>() {
                            @Override
                            public String apply(PiSoloMediaFile piSoloMediaFile)
                                    throws Exception {
                                // The name must split into exactly two parts on the underscore and
                                // two on the dot, or checkArgument throws and the chain goes to
                                // onError. For example, IMG_0001.jpg gives IMG and 0001.jpg, and
                                // IMG_0001 and jpg.
                                File deletedFile = checkNotNull(
                                        piSoloMediaFile.getLocalFile());
                                String fileName = deletedFile.getName();
                                String[] splits = fileName.split("_");
                                checkArgument(splits.length == 2);
                                String[] spt = fileName.split("\\.");
                                checkArgument(spt.length == 2);
                                // parse create time
                                Date date =
                                        PreferencesHelper.getInstance()
                                                .parseCreateDate(
                                                        piSoloMediaFile
                                                                .getType(),
                                                        fileName);
                                // The create date parsed from the original's type and name is
                                // moved one second later. That time, the part before the
                                // underscore and the extension are then passed to the name format.
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                calendar.add(Calendar.SECOND, 1);
                                String createTime =
                                        new SimpleDateFormat("")
                                                .format(
                                                        calendar.getTime());
                                return String.format("",
                                        splits[0], createTime, spt[1]);
                            }
                        })
                        // move to media directory
                        .flatMap(new Function<String,
                                SingleSource<PiSoloMediaFile>>() {
                            @Override
                            public SingleSource<PiSoloMediaFile> apply(
                                    final String newName)
                                    throws Exception {
                                return Single
                                        .create(new SingleOnSubscribe<PiSoloMediaFile>() {
                                            @Override
                                            public
                                            void
                                            subscribe(
                                                    SingleEmitter<PiSoloMediaFile>
                                                            e)
                                                    throws
                                                    Exception {
                                                try {
                                                    // Moves the saved edit into the media directory
                                                    // under the derived name and wraps it as a local,
                                                    // not-available PHOTO item whose thumbnail is the
                                                    // new file.
                                                    File newFile =
                                                            MediaFiles.getInstance().moveToMediaDirectory(
                                                                    context,
                                                                    newPhoto,
                                                                    newName);
                                                    PiSoloMediaFile photo2 =
                                                            new PiSoloMediaFile(
                                                                    newFile.getName(),
                                                                    MediaType.PHOTO,
                                                                    newFile.toURI());
                                                    photo2.setLocal(true);
                                                    photo2.setAvailable(false);
                                                    photo2.setLocalFile(newFile);
                                                    photo2.setThumbnailUri(
                                                                    newFile.toURI(),
                                                                    false);
                                                    e.onSuccess(photo2);
                                                } catch (Exception ex) {
                                                    e.onError(ex);
                                                }
                                            }
                                        });
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<PiSoloMediaFile>() {
                            // Runs on the main thread once the renamed edit exists; it fills the
                            // removed original's position, and the Activity finishes at that
                            // index.
                            @Override
                            public void onSuccess(
                                    PiSoloMediaFile piSoloMediaFile) {
                                // update list by event
                                EventBus.getDefault()
                                        .post(new PhotoListHolder(
                                                Lists.newArrayList(new PiSoloMediaFile[]{})));
                                // broadcast file changes.
                                context.sendBroadcast(new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(piSoloMediaFile
                                                .getLocalFile())));
                                // insert in list
                                insertPhoto(currentIndex,
                                        piSoloMediaFile);
                                finishWithResult();
                            }

                            // A failure in deleting, naming or moving lands here, and the Activity
                            // still finishes. If the failure came before the removal, the original
                            // stays in the list just after the edit.
                            @Override
                            public void onError(Throwable t) {
                                Log.e(TAG, "onError: ", t);
                                // the edit stays under the name it was saved with
                                insertPhoto(currentIndex, photo);
                                finishWithResult();
                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(
                                        new WeakReference<Disposable>(d));
                            }
                        });
            } else {
                final PiSoloMediaFile finalPhoto = photo;
                final File finalNewPhoto = newPhoto;
                Single.create(new SingleOnSubscribe<PiSoloMediaFile>() {
                    @Override
                    public void subscribe(SingleEmitter<PiSoloMediaFile> e)
                            throws Exception {
                        try {
                            finalPhoto.setLocal(true);
                            finalPhoto.setAvailable(false);
                            finalPhoto.setLocalFile(
                                    checkNotNull(finalNewPhoto));
                            finalPhoto.setThumbnailUri(
                                    finalNewPhoto.toURI(), false);
                            // Index 0 makes the edit the first entry and the current index; this
                            // runs on the IO thread before the result reaches the main thread.
                            insertPhoto(0, finalPhoto);
                            e.onSuccess(finalPhoto);
                        } catch (Exception ex) {
                            e.onError(ex);
                        }
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleObserver<PiSoloMediaFile>() {
                            @Override
                            public void onSuccess(
                                    PiSoloMediaFile piSoloMediaFile) {
                                // update list by event
                                EventBus.getDefault()
                                        .post(new PhotoListHolder(
                                                Lists.newArrayList(new PiSoloMediaFile[]{})));
                                // broadcast file changes.
                                context.sendBroadcast(new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(piSoloMediaFile
                                                .getLocalFile())));
                                finishWithResult();
                            }

                            // On failure the error is only logged and the Activity stays open.
                            @Override
                            public void onError(Throwable t) {
                                Log.e(TAG, "onError: ", t);
                            }

                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(
                                        new WeakReference<Disposable>(d));
                            }
                        });
            }
        } catch (IOException e) {
            // A failed move into storage is only logged: no tag is written and the Activity is not
            // finished.
            Log.e(TAG, "saveFinalResult: " , e);
        }
    }
}
