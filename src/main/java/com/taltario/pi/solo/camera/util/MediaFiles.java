/*
 * Camera file utilities. loadShotItems turns numbered "ar_" folders in the cache directory into
 * ShotRecords by reading each folder's resource.json. Other methods move, copy or delete files and
 * broadcast MEDIA_SCANNER_SCAN_FILE so the gallery index follows, and getCorrectlyOrientedImage
 * decodes a photo, shrinks it and applies its EXIF rotation. Several methods only delegate under
 * another name.
 */
package com.taltario.pi.solo.camera.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import com.taltario.media.file.download.FileDownloader;
import com.taltario.pi.solo.camera.shot.ShotRecord;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class MediaFiles {
    public static final String TAG = MediaFiles.class.getName();

    private static MediaFiles INSTANCE = new MediaFiles();


    public static MediaFiles getInstance() {
        return INSTANCE;
    }



    /**
     * Pipeline: create emits matching folders in ascending numeric order, map parses each into a
     * ShotRecord, and collect gathers them into one list. No scheduler is set, so the work runs on
     * the subscribing thread.
     */
    public static Single<List<ShotRecord>> loadShotItems(Context ctx) {

        return Observable.create(e -> {
            TreeMap<Integer, File> output = Maps.newTreeMap();
            File[] directories = new File(ctx.getCacheDir(), "").listFiles();
            for ( File file : directories ) {
                if ( !file.isDirectory() )
                    continue;

                if ( !file.getName().startsWith("ar_") )
                    continue;

                // Example: "ar_theme_12.zip" splits into ["ar","theme","12.zip"], and then into
                // "12", giving key 12. "ar_my_theme_3" has four parts and is skipped. A
                // non-numeric last part makes Integer.valueOf throw, which fails the whole Single.
                // Two folders with the same number keep only the one listed later.
                String[] elements = file.getName().split("_");
                if ( elements.length != 3 )
                    continue;

                elements = elements[2].split("\\.");
                output.put(Integer.valueOf(elements[0]), file);

            }

            // TreeMap iteration gives ascending folder numbers, which sets the order of the
            // resulting list.
            for ( File file : output.values() )
                e.onNext(file);
            e.onComplete();

        }).map(o -> {
            List<File> targets = Lists.newArrayList();
            List<String> kinds = Lists.newArrayList();
            ShotRecord record = new ShotRecord();

            // Only the first resource.json found is parsed; the labelled break stops the scan of
            // the folder's other files.
            name: for (File file : ((File)o).listFiles() ) {
                if ( !file.getName().equalsIgnoreCase("resource.json") )
                    continue;

                try ( JsonReader reader = new JsonReader(new FileReader(file)) ) {
                    reader.beginObject();
                    while ( reader.hasNext() ) {

                        String key = reader.nextName();
                        // Keys match case-insensitively. Any key not listed is skipped with
                        // skipValue, so unknown fields don't break parsing.
                        if ( key != null && key.equalsIgnoreCase("name") )
                            record.setName(reader.nextString());

                        else if ( key.equalsIgnoreCase("position") )
                            record.setScale( Double.valueOf(reader.nextDouble()).floatValue() );

                        else if ( key.equalsIgnoreCase("resources") ) {
                            // "resources" and "files" are parallel arrays: entry i of one
                            // describes entry i of the other. Files resolve relative to the
                            // folder.
                            reader.beginArray();
                            while ( reader.hasNext() )
                                kinds.add(reader.nextString());
                            reader.endArray();
                        }

                        else if ( key.equalsIgnoreCase("files") ) {
                            reader.beginArray();
                            while ( reader.hasNext() )
                                targets.add(new File((File)o, reader.nextString()));
                            reader.endArray();
                        }

                        else
                            reader.skipValue();
                    }
                    reader.endObject();
                }
                break name;

            }
            // Each kind picks which record field receives the file at the same index; the "files"
            // array must be at least as long as "resources". A listed file that doesn't exist is
            // stored as null, and unrecognised kinds are ignored.
            for ( int i = 0; i < kinds.size(); ++i ) {
                switch ( kinds.get(i).toUpperCase() ) {
                    case "ICON":
                        record.setPhotoFile(targets.get(i).isFile() ? targets.get(i) : null);
                        break;

                    case "OVERLAY":
                        record.setThumbFile(targets.get(i).isFile() ? targets.get(i) : null);
                        break;

                    case "BACKGROUND":
                        record.setPreviewFile(targets.get(i).isFile() ? targets.get(i) : null);
                        break;

                    case "TONE_CURVE":
                        record.setVideoFile(targets.get(i).isFile() ? targets.get(i) : null);
                }
            }
            // A folder without resource.json still yields a record, with all fields at their
            // defaults.
            return record;
        }).collect(() -> new ArrayList<>(), (shotRecords, shotRecord) -> shotRecords.add(shotRecord));
    }





    /**
     * Deletes depth first, so each directory is already empty when its own delete runs. A plain
     * file passed in is left untouched, and delete results are ignored, so failures are silent.
     */
    public static void deleteRecursively(File dir) {
        if ( dir.isDirectory() ) {
            String[] files = dir.list();
            for ( int i = 0 ; i < files.length ; i ++ ) {
                File subDir = new File(dir, files[i]);
                if ( subDir.isDirectory() ) {
                    deleteRecursively(subDir);
                    subDir.delete();
                }
                else
                    subDir.delete();
            }
            dir.delete();
        }
    }

    /**
     * Guava's Files.move renames or copies and then deletes the origin. The broadcast afterwards
     * lets the media scanner index the new path.
     */
    public File moveToMediaDirectory(@NonNull Context ctx, @NonNull File origin,String displayName) throws IOException {
        File mediaItem = new File(FileDownloader.getStorageDirectory(true).getPath() + File.separator + displayName);

        Files.move(origin, mediaItem);
        Log.d(TAG, "renameTo: " + mediaItem.getPath());

        Uri mediaUri = Uri.fromFile(mediaItem);
        ctx.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", mediaUri));

        return mediaItem;
    }


    /**
     * The destination stream is opened first, which creates or truncates the target. The transfer
     * loop is needed because transferTo may move fewer bytes than asked: for a 10 MB file, one
     * pass might move 8 MB and the next 2 MB. The source is deleted only after every byte has been
     * written.
     */
    public File moveFile(File source, File targetDir) throws IOException {
        File destination = new File(targetDir, source.getName());
        try ( FileChannel sourceChannel = new FileOutputStream(destination).getChannel() ) {
            try ( FileChannel destinationChannel = new FileInputStream(source).getChannel() ) {
                long size = destinationChannel.size();
                long position = 0;
                while ( position < size )
                    position += destinationChannel.transferTo(position, size - position, sourceChannel);
                source.delete();
            }
        }

        return destination;
    }


    /**
     * The scan is broadcast after the delete, so the media scanner drops the removed path from its
     * index.
     */
    public void deleteAndScan(@NonNull Context ctx, @NonNull File item) {
        item.delete();

        Uri mediaUri = Uri.fromFile(item);
        ctx.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", mediaUri));
    }


    /**
     * EXIF values other than the three plain rotations, and any error while reading EXIF, leave
     * rotate at 0; read errors are only logged.
     */
    public Bitmap getCorrectlyOrientedImage(@NonNull Context ctx, @NonNull File photo) throws IOException {
        int rotate = 0;
        try {
            ExifInterface exifReader = new ExifInterface(photo.getPath());
            switch (exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_NORMAL:
                    rotate = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
            Log.v(TAG, "getCorrectlyOrientedImage: rotate = " + rotate);

        } catch ( Exception e ) {
            Log.e(TAG, "getCorrectlyOrientedImage: ", e);
        }

        try ( FileInputStream is = new FileInputStream(photo) ) {

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = BitmapFactory.decodeStream(is, null, o);

            // Scales so that the shorter side becomes 1440 pixels, and only ever shrinks. Example:
            // 4000x3000 gives multiply 0.48 and a 1920x1440 result; a 1280x720 photo keeps its
            // size.
            final float multiply = 1440.0f / Math.min(bitmap.getWidth(), bitmap.getHeight());
            if ( multiply < 1.0f ) {
                Log.d(TAG, "getCorrectlyOrientedImage: "
                        + "width=" + bitmap.getWidth()
                        + " height=" + bitmap.getHeight());
                Log.d(TAG, "getCorrectlyOrientedImage: "
                        + "multiply=" + multiply
                        + " width=" + Float.valueOf(bitmap.getWidth() * multiply).intValue()
                        + " height=" + Float.valueOf(bitmap.getHeight() * multiply).intValue());
                bitmap = ThumbnailUtils.extractThumbnail(bitmap,
                        Float.valueOf(bitmap.getWidth() * multiply).intValue(),
                        Float.valueOf(bitmap.getHeight() * multiply).intValue());
            }

            // A rotation of 90 or 270 swaps the dimensions (1920x1440 becomes 1440x1920).
            // Filtering is enabled to smooth the rotated pixels.
            if ( rotate == 0 )
                bitmap = Bitmap.createBitmap(
                        bitmap
                        , 0
                        , 0
                        , bitmap.getWidth()
                        , bitmap.getHeight());
            else {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);

                bitmap = Bitmap.createBitmap(
                        bitmap
                        , 0
                        , 0
                        , bitmap.getWidth()
                        , bitmap.getHeight()
                        , matrix
                        , true );
            }
            return bitmap;
        }
    }


    /**
     * Moves the file into the shared public Pictures directory under displayName and then asks the
     * media scanner to index it.
     */
    public File exportToPictures(@NonNull Context ctx, @NonNull File origin, String displayName) throws IOException {

        File exported = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
                        + File.separator
                        + displayName );

        Files.move(origin, exported);
        Log.v(TAG, "moveImageToPicture: " + exported.getPath());

        Uri mediaUri = Uri.fromFile(exported);
        ctx.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", mediaUri));

        return exported;
    }

    /**
     * The four methods that follow are aliases that delegate straight to loadShotItems,
     * deleteRecursively, moveToMediaDirectory and exportToPictures.
     */
    public static Single<List<ShotRecord>> loadArThemes(Context ctx) {
        return loadShotItems(ctx);
    }

    public static void delete(File dir) {
        deleteRecursively(dir);
    }

    public File saveToMediaDirectory(@NonNull Context ctx, @NonNull File origin, String displayName) throws IOException {
        return moveToMediaDirectory(ctx, origin, displayName);
    }

    public File saveToGallery(@NonNull Context ctx, @NonNull File origin, String displayName) throws IOException {
        return exportToPictures(ctx, origin, displayName);
    }

    /**
     * Unlike moveFile, the source stays where it is.
     */
    public File copyToDirectory(File source, File targetDir) throws IOException {
        // Guava's Files.copy writes over any existing file of the same name in targetDir.
        File destination = new File(targetDir, source.getName());
        Files.copy(source, destination);
        return destination;
    }

}
