/*
 * Finds a file on external storage by name prefix and extension, using a depth-first walk from the
 * storage root, and returns the first match's absolute path or null. findFileOnSdCard requires
 * mounted storage and arms the static iCount. This makes findFile also try the name with spaces
 * and underscores swapped.
 */
package com.sollevel.util;

import android.os.Environment;

import java.io.File;

public class SearchUtil {
    private static final String TAG = "OM.SearchUtil";

    /**
     * Set to 1 by findFileOnSdCard, and again before each recursive call of a findFile call that
     * built a space/underscore variant; cleared by each findFile call as it builds the variant.
     */
    static int iCount = 0;

    /**
     * search file through directory
     *
     * @return Filepath
     */
    private static String findFile(String strDirectoryName, String strFileName, String extension) {
        File directory = new File(strDirectoryName);
        File[] filelist = directory.listFiles();
        String strName = "";

        // Example: "my song" becomes "my_song" and "my_song" becomes "my song". A space only at
        // index 0 does not count, so " a_b" becomes " a b".
        if (iCount == 1) {
            iCount--;
            if (strFileName.indexOf(" ") > 0) {
                strName = strFileName.replace(" ", "_");
            } else {
                strName = strFileName.replace("_", " ");
            }
        }
        // listFiles returns null for an unreadable path, which simply yields no match.
        if (filelist != null) {
            for (File file : filelist) {
                if (file.isFile()) {
                    // Only the file's name is lowercased, so strFileName and extension must be
                    // lower case. For example, "my song" with ".mp3" finds "My_Song.MP3" through
                    // the variant.
                    if (file.getName().toLowerCase().startsWith(strFileName)
                            || (!strName.isEmpty() && file.getName().toLowerCase().startsWith(strName))) {
                        if (file.getName().toLowerCase().endsWith(extension)) {
                            return file.getAbsolutePath();
                        }
                    }
                } else if (file.isDirectory()) {
                    if (!strName.isEmpty()) {
                        // Re-arms iCount so the subdirectory's call, which clears it on entry,
                        // builds the same variant.
                        iCount = 1;
                    }
                    String strFilePath = findFile(file.getAbsolutePath(), strFileName, extension);
                    if (strFilePath != null) {
                        return strFilePath;
                    }
                }
            }
        }
        return null;
    }

    /**
     * search the sd card
     *
     * @return filepath on sd card or null
     */
    public static String findFileOnSdCard(String strFileName, String extension) {
        String strExternalStorageState = Environment.getExternalStorageState();
        // In any other storage state the state is logged and null is returned without searching.
        if (strExternalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            iCount = 1;
            return SearchUtil.findFile(sdcardDir.getAbsolutePath(), strFileName, extension);
        } else {
            Log.e(TAG, String.format("unexpected sdcard state: %s", strExternalStorageState));
        }
        return null;
    }
}
