/*
 * Reads a firmware changelog from a JSON asset into a FirmwareChangelog and compares dotted
 * version strings. Both loaders read the same keys with a JsonReader. They gather file names and
 * "start-end" progress strings into two lists, then pair them by index into entries. On an
 * IOException they log it and return an empty changelog. One eagerly created instance is shared
 * through getInstance, and isBelowMinimumVersion relies on compareVersions.
 */
package com.taltario.pi.solo.camera.firmware;

import android.content.Context;
import android.util.JsonReader;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.taltario.camera.FirmwareChangelog;
import com.taltario.camera.ProgressRange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FirmwareChangelogReader {
    public final static String logTag = FirmwareChangelogReader.class.getName();
    /**
     * Created when the class loads; the private constructor means getInstance always returns this
     * object.
     */
    private static FirmwareChangelogReader instance = new FirmwareChangelogReader();

    private FirmwareChangelogReader() {}

    public static FirmwareChangelogReader getInstance() {
        return instance;
    }

    /**
     * Reads "changelog.txt" from the asset root and stores file names exactly as listed.
     */
    public FirmwareChangelog loadAttachedFirmware(Context context) {
        FirmwareChangelog result;

        // try-with-resources closes the reader and the asset stream on every exit path. Malformed
        // JSON surfaces as an IOException, but a value of the wrong type (IllegalStateException)
        // and a non-numeric progress value (NumberFormatException) escape the catch.
        try (JsonReader reader = new JsonReader(new InputStreamReader(context.getApplicationContext().getAssets().open("changelog.txt")))) {
            // These defaults stay in the result when the JSON has no "version" or "note" key.
            String version = "";
            String note = "";
            ArrayList<String> files = new ArrayList<>();
            ArrayList<ProgressRange> progress = new ArrayList<>();

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                // Keys match case-insensitively. A repeated "version" overwrites the earlier
                // value, while a repeated "files" array appends to the list.
                if ((name != null) && name.equalsIgnoreCase("version")) {
                    version = reader.nextString();
                } else if (name.equalsIgnoreCase("files")) {
                    reader.beginArray();

                    while (reader.hasNext()) {
                        files.add(reader.nextString());
                    }

                    reader.endArray();
                } else if (name.equalsIgnoreCase("progress")) {
                    reader.beginArray();

                    while (reader.hasNext()) {
                        String progressRange = reader.nextString();
                        // "0-25" splits into ["0", "25"], which becomes ProgressRange(0.0, 25.0).
                        String[] parsed = progressRange.split("-");

                        // This check runs only when assertions are enabled. Otherwise a string
                        // with no hyphen reaches parsed[1] and throws
                        // ArrayIndexOutOfBoundsException.
                        assert (parsed.length == 2);

                        progress.add(new ProgressRange(Float.valueOf(parsed[0]), Float.valueOf(parsed[1])));
                    }

                    reader.endArray();
                } else if (name.equalsIgnoreCase("note")) {
                    note = reader.nextString();
                } else {
                    // Values under unrecognized keys are skipped, nested objects and arrays
                    // included.
                    reader.skipValue();
                }
            }

            reader.endObject();

            result = new FirmwareChangelog(version, note);

            // Entries pair by position. The loop follows the file count, so extra progress ranges
            // are ignored and a missing range throws IndexOutOfBoundsException.
            assert (files.size() == progress.size());

            for (int i = 0; i < files.size(); i++) {
                result.addEntry(files.get(i), progress.get(i).getStart(), progress.get(i).getEnd());
            }
        } catch (IOException e) {
            Log.e(logTag, "getAttachedFirmware: ", e);

            result = new FirmwareChangelog();
        }

        return result;
    }

    public FirmwareChangelog loadFirmware(Context context, String firmwarePath) {
        FirmwareChangelog result;
        // firmwarePath is resolved inside the app's assets.
        String resourcePath = firmwarePath + "/changelog.txt";

        List<String> firmwareFiles = Lists.newArrayList();
        List<ProgressRange> changelogRange = Lists.newArrayList();

        // A null context throws NullPointerException here, which the IOException handler does not
        // catch.
        try (JsonReader reader = new JsonReader(new InputStreamReader(Preconditions.checkNotNull(context).getApplicationContext().getAssets().open(resourcePath)))) {
            String version = "";
            String note = "";

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                if ((name != null) && name.equalsIgnoreCase("version")) {
                    version = reader.nextString();
                } else if (name.equalsIgnoreCase("files")) {
                    reader.beginArray();

                    while (reader.hasNext()) {
                        // Each name gets the directory prefix, so entries are full asset paths,
                        // unlike loadAttachedFirmware.
                        firmwareFiles.add(firmwarePath + "/" + reader.nextString());
                    }

                    reader.endArray();
                } else if (name.equalsIgnoreCase("progress")) {
                    reader.beginArray();

                    while (reader.hasNext()) {
                        String progressRange = reader.nextString();
                        String[] parsed = progressRange.split("-");

                        assert (parsed.length == 2);

                        changelogRange.add(new ProgressRange(Float.valueOf(parsed[0]), Float.valueOf(parsed[1])));
                    }

                    reader.endArray();
                } else if (name.equalsIgnoreCase("note")) {
                    note = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();

            result = new FirmwareChangelog(version, note);

            assert (firmwareFiles.size() == changelogRange.size());

            for (int i = 0; i < firmwareFiles.size(); i++) {
                result.addEntry(firmwareFiles.get(i), changelogRange.get(i).getStart(), changelogRange.get(i).getEnd());
            }
        } catch (IOException e) {
            Log.e(logTag, "getAttachedFirmware: ", e);

            result = new FirmwareChangelog();
        }

        return result;
    }

    // Compares two dotted version strings numerically; returns -1, 0 or 1.
    public Integer compareVersions(String version1, String version2) {
        int versionDelta = 0;
        // split takes a regex, and an unquoted "." would match every character.
        String[] v1 = version1.split(Pattern.quote("."));
        String[] v2 = version2.split(Pattern.quote("."));

        Log.v(logTag, "new: " + version1 + " current: " + version2);
        int i = 0;

        // Set index to the first non-equal component
        while ((i < v1.length) && (i < v2.length) && v1[i].equals(v2[i])) {
            i++;
        }

        try {
            // For "1.2.10" vs "1.2.9", i stops at 2 and 10 > 9 gives 1. Comparing as strings would
            // give the opposite.
            if ((i < v1.length) && (i < v2.length)) {
                versionDelta = Integer.signum(Integer.valueOf(v1[i]).compareTo(Integer.valueOf(v2[i])));
            }
            else {
                // Reached when one array is a prefix of the other. "1.2" vs "1.2.0" gives -1, so
                // the longer string counts as newer even with a trailing zero. Identical strings
                // give 0.
                versionDelta = Integer.signum(v1.length - v2.length);
            }
        } catch (NumberFormatException vex) {
            assert (false) : "Possibly there are different versions of the app in the store, so we can't check.";
            // A non-numeric differing component leaves versionDelta at 0, so the two versions
            // count as equal.
            Log.e(logTag, "versionCompareNumerically: ", vex);

        }

        return versionDelta;
    }

    public boolean isBelowMinimumVersion(FirmwareChangelog v) {
        // "0.9.2" gives -1 (2 < 18), so it is below. An empty version from the defaults gives [""]
        // vs "0", Integer.valueOf("") fails, and the result is 0, so it is not below.
        return getInstance().compareVersions(v.getVersion(), "0.9.18") < 0;
    }
}
