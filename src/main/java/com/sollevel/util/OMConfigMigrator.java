/*
 * Moves configuration files from temp folders, or from the app's older private omconfig folder,
 * into the bundle omconfig and partnerconfig stores that Config names. migrateFiles runs
 * migrateOmConfigFiles and then migratePartnerConfigFiles. Each one picks a source based on
 * whether a non-empty, non-default profile is kept and whether a temp folder holds only dummy.txt,
 * and all copying goes through copyFiles. The static copyFailed flag is cleared by migrateFiles,
 * set by any failed copy, and checked before the sources are deleted.
 */
package com.sollevel.util;

import android.content.Context;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.uicallbacks.ICoreCallback;
import com.sollevel.update.ProvisionUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class OMConfigMigrator {

    final static String TAG = "OM.OMConfigMigrator";

    /**
     * Shared by all calls. migratePartnerFiles neither clears nor reads it, so a failure there
     * stays set until the next migrateFiles.
     */
    private static boolean copyFailed;


    /**
     * If src cannot be listed (list returns null), nothing is copied and copyFailed is left
     * untouched.
     */
    private static void copyFiles(iPassFile src, iPassFile dstDir) {
        String files[] = src.list();
        if (files != null) copyFiles(src, dstDir, Arrays.asList(files));
    }

    private static void copyFiles(iPassFile src, iPassFile dstDir, List<String> files) {

        // Creates the destination if needed. A file that fails to copy is printed and flagged, and the
        // loop moves on to the rest.
        if (!dstDir.exists()) dstDir.mkdirs();

        Log.i(TAG, "Copying files to " + dstDir.getPath());
        for (String file : files) {
            try {
                // Each name is read from src and written under the same name in dstDir.
                iPassFile dstFile = new iPassFile(dstDir.getPath() + File.separator + file);
                dstFile.copyFile(new File(src, file));
                Log.d(TAG, "Copied " + file);
            } catch (Exception e) {
                e.printStackTrace();
                copyFailed = true;
            }
        }
    }

    /**
     * Returns true whenever any Partner or dependent name was found, even if some of those copies
     * failed.
     */
    private static boolean copyOnlyPartnerFiles(iPassFile src, iPassFile dstDir, ICoreCallback callback) {
        List<String> files = findPartnerFiles(src, callback);
        boolean copied = false;
        if (files.size() > 0) {
            copied = true;
            copyFiles(src, dstDir, files);
        }
        Log.i(TAG, "copyOnlyPartnerFiles from:", src, " to ", dstDir, " .Count=", files.size(), " .Result=", copied);
        return copied;
    }


    /**
     * dstDir is not cleared first, so its other files remain.
     */
    private static boolean copy_Pre_210_Bundled_omConfig(iPassFile src, iPassFile dstDir) {
        boolean copied = false;
        if (src.exists()) {
            copyFiles(src, dstDir);
            copied = true;
        }
        return copied;
    }


    /**
     * Paths that do not exist are skipped. The deletion itself is done by iPassFile.delete.
     */
    private static void deleteDirs(File... dirs) {
        for (File dir : dirs) {
            iPassFile ipFile = new iPassFile(dir.getPath());
            if (ipFile.exists()) {
                ipFile.delete();
            }
        }
    }


    /**
     * The prefix match is case-sensitive. Returns null when dir is not a directory or cannot be
     * read.
     */
    private static String[] findFiles(File dir, final String pattern) {
        String[] files = dir.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(pattern);
            }
        });
        return files;
    }


    /**
     * If dir cannot be listed, this returns an empty list without calling the callback. Otherwise
     * the callback's names are appended with no check for duplicates.
     */
    private static List<String> findPartnerFiles(File dir, ICoreCallback callback) {
        //find partner based config files on given path
        String[] files = findFiles(dir, "Partner");

        List<String> fileList = new LinkedList<String>(); //create empty list

        if (files != null) {
            fileList = new LinkedList<String>(Arrays.asList(files));

            //append the dependent files reported by the callback
            if (callback != null) {
                fileList.addAll(callback.getDependentPartnerFiles(dir.getPath(), fileList));
            }

        }
        return fileList;
    }

    /**
     * True only when the folder holds exactly one entry, dummy.txt. A folder with no entries
     * counts as non-empty, and an unlistable path throws here, which migrateFiles then catches.
     */
    private static boolean isEmptyConfig(File omConfigDir) {

        String listFiles[] = omConfigDir.list();
        if (listFiles.length > 1) return false;
        if (listFiles.length == 1) {
            if (!listFiles[0].equals("dummy.txt")) return false;
            return true;
        }
        return false;
    }

    /**
     * True, meaning the older app omconfig files are kept, only when no non-default profile is
     * kept and the temp omconfig holds just dummy.txt.
     */
    private static boolean isOmConfigMigrationRequired(Context context, File tempOmConfigFilesDir) {

        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
        boolean bRetainPartnerPrefs = ProvisionUtil.isNonEmptyProfilePresent(context) && (!appPrefs.isDefaultBundle());

        if (!bRetainPartnerPrefs) { //decide who should be retained
            if (isEmptyConfig(tempOmConfigFilesDir)) return true; // (i.e empty). then decide to retain old partner-omConfig files
        }
        return false;
    }

    /**
     * Always returns true. An exception is logged and skips the remaining steps, including
     * deleting the sources.
     */
    public static boolean migrateFiles(Context context, Config config, iPassFile tempOmConfigFilesDir,
                                       iPassFile tempPartnerConfigFilesDir, ICoreCallback callback) {
        try {
            // The app's private "omconfig" dir is read as a source of older files and is deleted
            // together with both temp dirs at the end, unless a file failed to copy.
            copyFailed = false;
            // Context.getDir creates this folder when it is absent, so the exists check in
            // copy_Pre_210_Bundled_omConfig passes for it.
            final String path = context.getDir("omconfig", Context.MODE_PRIVATE).getPath();
            final iPassFile app_omConfigDir = new iPassFile(path);

            Log.i(TAG, "app_omConfigDir=", app_omConfigDir, ", tempOmConfigFilesDir=", tempOmConfigFilesDir, " ,tempPartnerConfigFilesDir=", tempPartnerConfigFilesDir);
            //Move files to omconfig in the internal storage.

            //copy  omConfig files
            migrateOmConfigFiles(context, config, tempOmConfigFilesDir, app_omConfigDir);

            migrateOmConfigFiles(context, config, tempOmConfigFilesDir, app_omConfigDir);
            //Move files to PartnerConfig in the internal storage.
            migratePartnerConfigFiles(context, config, tempOmConfigFilesDir, tempPartnerConfigFilesDir, app_omConfigDir, callback);

            //remove the source folders once their files have been copied
            if (!copyFailed) deleteDirs(tempOmConfigFilesDir, tempPartnerConfigFilesDir, app_omConfigDir);

        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while migrating files" + e.getMessage());
        }
        return true;
    }

    private static void migrateOmConfigFiles(Context context, Config config, iPassFile tempOmConfigFilesDir, iPassFile app_omConfigDir) {
        boolean bMigrateOmConfig = isOmConfigMigrationRequired(context, tempOmConfigFilesDir);

        final iPassFile bundleOmConfigDir = new iPassFile(config.makeConfigPath(Config.EnumLocation.Bundle, Config.EnumSubStore.OmConfig, ""));

        // Keeping old files copies the app omconfig folder over the bundle omconfig without
        // deleting it first. Otherwise the bundle folder is deleted and refilled from the temp
        // folder.
        if (bMigrateOmConfig) {
            if (copy_Pre_210_Bundled_omConfig(app_omConfigDir, bundleOmConfigDir)) {
                Log.i(TAG, "Copied all pre 210 bundled files.");
            } else {
                Log.i(TAG, "Previous versions files have been left untouched.");
            }
        } else {
            deleteDirs(bundleOmConfigDir); //replace old omconfig
            copyFiles(tempOmConfigFilesDir, bundleOmConfigDir);
            Log.i(TAG, "Copied latest files to AppBundle_Omconfig.");
        }
    }

    private static void migratePartnerConfigFiles(Context context, Config config,
                                                  iPassFile tempOmConfigFilesDir, iPassFile tempPartnerConfigFilesDir,
                                                  iPassFile app_omConfigDir, ICoreCallback callback) {
        final iPassFile bundlePartnerConfigDir = new iPassFile(config.makeConfigPath(Config.EnumLocation.Bundle, Config.EnumSubStore.PartnerConfig, ""));
        boolean bRetainOtherPrefs;
        ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);


        // Same test as isOmConfigMigrationRequired: a non-empty profile exists and the bundle is
        // not the default one.
        bRetainOtherPrefs = ProvisionUtil.isNonEmptyProfilePresent(context) && (!appPrefs.isDefaultBundle());


        // When keeping, the partner store is always cleared. It is then refilled from the temp
        // partner folder, or, if that folder holds only dummy.txt, from the Partner files of the
        // temp omconfig.
        if (bRetainOtherPrefs) { //decide who should be retained
            deleteDirs(bundlePartnerConfigDir); //replace old partnerconfig
            if (isEmptyConfig(tempPartnerConfigFilesDir)) {
                copyOnlyPartnerFiles(tempOmConfigFilesDir, bundlePartnerConfigDir, callback);
            } else { //copy only latest partner files
                copyFiles(tempPartnerConfigFilesDir, bundlePartnerConfigDir);
                Log.i(TAG, "Copied Latest files to AppBundle_Partnerconfig.");
            }
        } else {
            // If both temp folders hold only dummy.txt, Partner files from the old app omconfig
            // are copied in without clearing the store. Otherwise the store is cleared and
            // refilled from a temp folder, preferring the partner one.
            if (isEmptyConfig(tempPartnerConfigFilesDir)) { //i.e empty. then decide to retain old partner-omConfig files
                if (isEmptyConfig(tempOmConfigFilesDir)) { //then decide to retain partnerconfig(old partnerconfig)
                    // Migrate Partner files from app_omConfigDir to bundlePartnerConfigDir
                    boolean result = copyOnlyPartnerFiles(app_omConfigDir, bundlePartnerConfigDir, callback);
                    if (true == result) {
                        Log.i(TAG, "Retaining partner configurations of previous client version." +
                                "Partner files are copied from app_omConfig to partnerConfig");
                    } else {
                        Log.i(TAG, "Retaining partner configurations of previous client version." +
                                "Partner files left AS IS");
                    }
                } else { //copy only partner files from the new omconfig
                    deleteDirs(bundlePartnerConfigDir); //replace old partnerconfig
                    boolean result = copyOnlyPartnerFiles(tempOmConfigFilesDir, bundlePartnerConfigDir, callback);
                    if (true == result) {
                        Log.i(TAG, "Copied new partner configurations from omconfig. " +
                                "Partner files are copied from omconfig to partnerConfig");
                    }
                }
            } else {
                deleteDirs(bundlePartnerConfigDir); //replace old partnerconfig
                copyFiles(tempPartnerConfigFilesDir, bundlePartnerConfigDir);
                Log.i(TAG, "Copied latest files to AppBundle_Partnerconfig.");
            }
        }
    }

    public static boolean migratePartnerFiles(Config config, Config.EnumLocation location, ICoreCallback callback) {
        return organizePartnerFiles(config, location, callback);
    }

    /**
     * Copies Partner files from the omconfig store to the partnerconfig store of the same location
     * and leaves the originals in place. Returns true when any names were found, whether or not
     * the copies succeeded.
     */
    private static boolean organizePartnerFiles(Config config, Config.EnumLocation location, ICoreCallback callback) {
        iPassFile src = new iPassFile(config.makeConfigPath(location, Config.EnumSubStore.OmConfig, ""));
        List<String> files = findPartnerFiles(src, callback);
        boolean result;
        if (files.size() > 0) {
            result = true;
            String dst = config.makeConfigPath(location, Config.EnumSubStore.PartnerConfig, "");
            iPassFile dstDir = new iPassFile(dst);
            copyFiles(src, dstDir, files);
            Log.i(TAG, "Migrated partner files to " + dst);
        } else {
            result = false;
        }
        return result;
    }

}
