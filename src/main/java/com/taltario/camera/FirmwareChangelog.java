/*
 * Describes a firmware release: a version, a release date, and two parallel lists of asset file
 * names and progress ranges that addEntry extends one pair at a time. extractFirmware reads each
 * named asset from the application's assets and writes it to a new temporary .bin file in the
 * external cache directory. It returns a FirmwareImage that copies this metadata and collects the
 * files in entry order. Index i points to the same entry in both lists and in the extracted files.
 */
package com.taltario.camera;

import android.content.Context;

import com.google.common.collect.Lists;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Firmware version, release date and the asset files belonging to it. */
public class FirmwareChangelog {
    /**
     * Start of each temporary file name; the entry index is appended, and createTempFile adds its
     * own generated part before ".bin".
     */
    private final String filePrefix = "pisolo_firmware-";
    private String version;
    private String releaseDate;
    private List<String> fileNames = Lists.newArrayList();
    /**
     * Stays the same length as fileNames, because addEntry is the only method that adds to either
     * list and it adds to both.
     */
    private List<ProgressRange> entries = Lists.newArrayList();
    private final boolean fromSource;

    public FirmwareChangelog() {
        fromSource = false;
    }

    public FirmwareChangelog(String version, String releaseDate) {
        this.version = version;
        this.releaseDate = releaseDate;
        fromSource = true;
    }

    /**
     * Throws IndexOutOfBoundsException when i is negative or not below getImageCount.
     */
    public float getEndProgress(int i) {
        return entries.get(i).getEnd();
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String v) {
        this.version = v;
    }

    public void addEntry(String entryName, float progressStartAt, float progressBytes) {
        fileNames.add(entryName);
        entries.add(new ProgressRange(progressStartAt, progressBytes));
    }

    /**
     * Returns the progressStartAt of entry i, the reverse of what getEndProgress returns.
     */
    public float getStartProgress(int i) {
        return entries.get(i).getStart();
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public int getImageCount() {
        return fileNames.size();
    }

    public String getImageName(int n) {
        return fileNames.get(n);
    }

    /** Copies the listed asset files into temporary files in the external cache directory. */
    public FirmwareImage extractFirmware(Context context) {
        // An asset that fails to copy stops the extraction with an unchecked exception, so
        // extracted indexes always match entry indexes.
        FirmwareImage firmwareImage = new FirmwareImage(this);

        // With no entries the loop body never runs, so the context is never used or null-checked
        // and the returned image has no files.
        for (int i = 0; i < fileNames.size(); i++) {
            // A null context fails here with NullPointerException; try-with-resources closes the
            // asset stream and buffer even if a later step throws.
            try (InputStream is = Preconditions.checkNotNull(context).getApplicationContext().getAssets().open(fileNames.get(i));
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                // Reads 64 bytes at a time into an in-memory buffer, so the whole asset is held in
                // memory before it is written out.
                byte[] buff = new byte[64];
                int size;
                while ((size = is.read(buff)) != -1) {
                    bos.write(buff, 0, size);
                }

                // When getExternalCacheDir returns null, createTempFile falls back to the default
                // temporary directory.
                File outFile = File.createTempFile(filePrefix + i, ".bin"
                        , context.getExternalCacheDir());

                // The inner try closes the output file before the file is added to the list.
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(bos.toByteArray());
                    fos.flush();
                }
                // Reached only after a successful write, so the list holds only completely written
                // files.
                firmwareImage.getExtractedFiles().add(outFile);
            } catch (IOException e) {
                System.out.println(e);
                // Rethrows as an unchecked exception that names the failing asset, which ends
                // extraction at this entry.
                throw new IllegalStateException("Failed to extract " + fileNames.get(i), e);
            }
        }
        // Checked only when assertions are enabled.
        assert firmwareImage.getImageCount() == firmwareImage.getExtractedFiles().size();
        return firmwareImage;
    }
}
