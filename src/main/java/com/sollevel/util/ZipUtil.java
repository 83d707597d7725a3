/*
 * Packs files and directories into zip archives, gzips strings, and unpacks zip archives from a
 * path, a stream or a raw resource into a target directory. The zip writers walk the file tree,
 * either through `addFileToZip` recursion or through the flat list built by `getFilesList`, and
 * copy each file into its own entry. Both `unzip` variants pass every entry name through
 * `getEntryFile`, which rejects names that resolve outside the target directory. `extractZipFile`
 * and `extractZipResource` first find or write the archive, then hand it to `unzip(String,
 * String)`. Stream closing is routed through `close`, which ignores null and logs `IOException`
 * instead of throwing.
 */
package com.sollevel.util;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 *
 * Utility methods for zip and unzip file and directories.
 */
public class ZipUtil
{
    private static final String TAG = "OM.ZipUtil";

    /**
     * Lets `finally` blocks close streams that may never have been opened, or were already closed,
     * without checking for null or catching again.
     */
    public static void close(Closeable c)
    {
        if (c != null)
        {
            try
            {
                c.close();
            } catch (IOException e)
            {
                Log.e(TAG, "Exception at close :", e.getMessage());
            }
        }
    }

    /**
     * Copies the contents of the specified input stream into the specified
     * output stream and closes both streams afterwards.
     *
     * @param in  the input stream
     * @param out the output stream
     * @throws java.io.IOException if error occurred during reading or writing
     */
    public static final void copyInputStream(InputStream in, OutputStream out) throws IOException
    {
        // `read` returns -1 at end of stream, so the loop stops there; a 0 result can only come
        // from an empty buffer, which this fixed 1024-byte buffer never is.
        byte[] buffer = new byte[1024];
        int len;

        while ((len = in.read(buffer)) >= 0)
            out.write(buffer, 0, len);

        // Both streams are closed here even though the caller opened them; `unzip(String, String)`
        // still calls `close` on them afterwards, which is harmless on a closed stream.
        in.close();
        out.close();
    }

    /**
     * Add specified file to zip file.
     *
     * @param file
     * @param out
     * @param exclude
     * @param include
     * @return true if zip is successful
     */
    public static boolean addFileToZip(File file, ZipOutputStream out, String[] exclude, String[] include)
    {
        // Returns true when this level finishes without an exception; the results of the recursive
        // calls for children are not combined into it.
        byte[] buffer = new byte[4096];
        boolean result = false;
        try
        {
            if (file.isFile())
            {
                // A file is skipped only when both hold: no include path occurs in its absolute
                // path, and its name ends with an excluded extension. A file under an include path
                // is always zipped, whatever its extension.
                if (!includePath(file, include) && excludeFile(file, exclude))
                    return true;

                FileInputStream in = new FileInputStream(file.getAbsolutePath());
                try
                {

                String filepath = file.getAbsolutePath();
                // The entry name is the absolute path without its leading "/", so
                // "/data/x/log.txt" becomes the entry "data/x/log.txt" and the archive keeps the
                // full directory tree.
                filepath = filepath.substring(1, filepath.length());
                // Add ZIP entry to output stream.
                out.putNextEntry(new ZipEntry(filepath));
                // Transfer bytes from the file to the ZIP file
                int len;
                while ((len = in.read(buffer)) > 0)
                    out.write(buffer, 0, len);

                // Complete the entry
                out.closeEntry();
                } finally
                {
                    in.close();
                }
            } else if (file.isDirectory())
            {
                // Directories produce no entry of their own, so an empty directory leaves nothing
                // in the archive.
                String[] allFiles = file.list();
                for (String aFile : allFiles)
                {
                    File childFile = new File(file.getAbsoluteFile() + "/" + aFile);
                    addFileToZip(childFile, out, exclude, include);
                }
            }
            result = true;
        } catch (Exception ex)
        {
            Log.e(TAG, "addFileToZip failed " + ex.getMessage());
        }
        return result;
    }

    /**
     * Add all files of a directory to the root directory of a new zip file.
     *
     * @param dir
     * @param zipFilename
     */
    public static void addFilesToRootDirectoryOfZipFile(File dir, String zipFilename)
    {
        // All files found under `dir`, at any depth, are stored flat at the archive root under
        // their bare file names.
        try
        {
            List<String> filenamelist = getFilesList(dir);
            FileOutputStream dest = new FileOutputStream(zipFilename);
            ZipOutputStream out = new ZipOutputStream(dest);
            // Declared outside the loop so the `finally` block can close the stream that was open
            // when a read or write failed.
            FileInputStream fi = null;
            try
            {
            for (String filename : filenamelist)
            {
                // Takes the text after the last "/", so "/d/a/b.txt" becomes "b.txt". Two files
                // with the same name in different subdirectories give the same entry name, and
                // `ZipOutputStream` throws `ZipException` on the second one; this is caught below
                // as an `IOException`.
                String relativeZipPath = filename.substring(filename.lastIndexOf("/") + 1);

                ZipEntry entry = new ZipEntry(relativeZipPath);
                out.putNextEntry(entry);
                fi = new FileInputStream(filename);
                byte[] buffer = new byte[1024];
                int count;
                while ((count = fi.read(buffer)) > 0)
                    out.write(buffer, 0, count);

                fi.close();
                out.closeEntry();
            }
            } finally
            {
                // `out` is closed before `dest` because closing the `ZipOutputStream` writes the
                // archive's central directory through `dest`. The later `close(dest)` is then a
                // repeat close.
                close(fi);
                close(out);
                close(dest);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Add all files of a directory to a new zip file, keeping their paths relative to the directory.
     *
     * @param dir
     * @param zipFilename
     */
    public static void addFilesToZipFile(File dir, String zipFilename)
    {
        try
        {
            String srcFolder = dir.getAbsolutePath();
            List<String> filenamelist = getFilesList(dir);
            FileOutputStream dest = new FileOutputStream(zipFilename);
            ZipOutputStream out = new ZipOutputStream(dest);
            FileInputStream fi = null;
            try
            {
            for (String filename : filenamelist)
            {
                // Removes the source folder prefix and then the separator after it. For example,
                // with `dir` "/data/logs", "/data/logs/a/b.txt" becomes "/a/b.txt" and then the
                // entry "a/b.txt".
                String relativeZipPath = filename.replace(srcFolder, "");

                ZipEntry entry = new ZipEntry(relativeZipPath.substring(1, relativeZipPath.length()));
                out.putNextEntry(entry);
                fi = new FileInputStream(filename);
                byte[] buffer = new byte[1024];
                int count;
                while ((count = fi.read(buffer)) > 0)
                    out.write(buffer, 0, count);

                fi.close();
                out.closeEntry();
            }
            } finally
            {
                close(fi);
                close(out);
                close(dest);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Zips every path in `_files` into one archive using the include and exclude rules of
     * `addFileToZip`. Returns true only if each top-level call returned true and the archive was
     * closed without an exception.
     */
    public static boolean zip(String[] _files, String zipFileName, String[] exclude, String[] include)
    {
        boolean result = false;
        try
        {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFileName));
            boolean added = true;
            for (String _file : _files)
                added &= addFileToZip(new File(_file), out, exclude, include); // add a folder
            out.close(); // Complete the ZIP file
            result = added;
        } catch (Exception e)
        {
            Log.e(TAG, "Error creating zip: " + e.getMessage());
        }
        return result;
    }

    /**
     * method to compress normal string
     */
    public static byte[] compress(String data)
    {
        // Null or empty input gives an empty array rather than a gzip stream with no data.
        if (data == null || data.length() == 0)
            return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip;
        try
        {
            gzip = new GZIPOutputStream(out);
            gzip.write(data.getBytes("UTF-8"));
            // The gzip trailer is written only on close, so the stream must be closed before
            // `toByteArray`. If an exception occurs first, whatever bytes were already buffered
            // are returned.
            gzip.close();
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
        return out.toByteArray();
    }

    /**
     * The file name is lower-cased but the extensions are not, so only lower-case extensions such
     * as ".log" can match.
     */
    private static boolean excludeFile(File file, String[] excludeExtension)
    {
        String filename = file.getName().toLowerCase();
        if (excludeExtension != null)
        {
            for (String ext : excludeExtension)
            {
                if (filename.endsWith(ext))
                    return true;
            }
        }
        return false;
    }

    // extract a zip file from one location in the file system to another location in the file system.
    public static boolean extractZipFile(Context context, String zipPath, String zipFileName, String extractPath)
    {
        try
        {
            // `getDir` resolves `zipPath` to an app-private directory, and the archive is looked
            // up inside it. Each failing step is logged and returns false, so the caller gets only
            // a yes or no answer.
            File zipFile = new File(context.getDir(zipPath, Context.MODE_PRIVATE), zipFileName);
            if (!zipFile.exists())
            {
                Log.e(TAG, String.format("%s not found", zipFileName));
                return false;
            }
            File extractDir = context.getDir(extractPath, Context.MODE_PRIVATE);
            if (!extractDir.exists() && !extractDir.mkdirs())
            {
                Log.e(TAG, String.format("mkdirs failed for %s", extractPath));
                return false;
            }
            // The target directory is also resolved through `getDir`, so both paths are names of
            // app-private directories, not absolute paths.
            if (!unzip(zipFile.toString(), extractDir.toString()))
            {
                Log.e(TAG, String.format("failed to unzip %s to %s", zipFileName, extractPath));
                return false;
            }
            Log.d(TAG, "extractZipFile succeeded");
            return true;
        } catch (Exception e)
        {
            Log.e(TAG, String.format("extractZipFile failed: %s", e.getMessage()));
            return false;
        }
    }

    /**
     * Copies a raw resource to `outFilename`, unpacks it into the same directory, and then deletes
     * the copied archive. The parent directory is created first if it is missing.
     */
    @SuppressWarnings("resource")
    public static void extractZipResource(Context context, int resourceId, String outFilename)
    {

        File zipFilePath = new File(outFilename);

        File directory = new File(zipFilePath.getParent());
        String fileName = zipFilePath.getName();
        if (!directory.exists())
            directory.mkdirs();
        FileOutputStream fout = null;
        InputStream is = null;
        try
        {
            is = context.getResources().openRawResource(resourceId);
            if (is != null)
            {
                byte[] buffer = new byte[4096];
                // The output file is opened only when the first non-empty chunk arrives. An empty
                // resource therefore creates no file, and the existence check below skips the
                // unzip.
                for (int len; (len = is.read(buffer)) > 0; )
                {
                    if (fout == null)
                    {
                        fout = new FileOutputStream(new File(directory, fileName));
                    }
                    fout.write(buffer, 0, len);
                }
                if (fout != null)
                    fout.close();
            }
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());

        } finally
        {
            close(is);
            close(fout);
        } //unzip the file
        // The unzip runs after both streams are closed, so the archive file is complete when
        // `ZipFile` opens it. The result of `unzip` is not checked before the archive is deleted.
        File zipFile = new File(directory.getPath(), fileName);
        if (zipFile.exists())
        {
            unzip(zipFile.toString(), directory.toString());// delete the zip file
            zipFile.delete();
        }
    }

    /**
     * Recursively flattens the tree into absolute paths of regular files only, so directories with
     * no files add nothing to the list.
     */
    private static List<String> getFilesList(File dir) throws IOException
    {
        List<String> filelist = new ArrayList<String>();
        File[] files = dir.listFiles();
        for (File file : files)
        {
            if (file.isFile())
                filelist.add(file.getAbsolutePath());
            else if (file.isDirectory())
                filelist.addAll(getFilesList(file));
        }
        return filelist;
    }

    /**
     * Resolves an entry name under `toPath` and throws `IOException` if the canonical result lies
     * outside it. For example, with base "/d/app_x", the entry "../y" resolves to "/d/y" and is
     * rejected.
     */
    private static File getEntryFile(String toPath, String entryName) throws IOException
    {
        File base = new File(toPath);
        File target = new File(base, entryName);
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Adding the separator stops a sibling directory that shares the prefix, such as
        // "/d/app_xy", from passing as inside "/d/app_x". The `equals` test accepts an entry that
        // resolves to the base directory itself.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
            throw new IOException(String.format("zip entry %s is outside of %s", entryName, toPath));
        return target;
    }

    /**
     * Case-insensitive substring test against the whole absolute path, so an include path such as
     * "logs" matches any path that contains "logs" anywhere in it.
     */
    private static boolean includePath(File file, String[] includePaths)
    {
        if (file != null)
        {
            String filePath = file.getAbsolutePath().toLowerCase();
            if (includePaths != null)
            {
                for (String path : includePaths)
                {
                    if (filePath.contains(path.toLowerCase()))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads entries in stream order, so the archive does not need to be a seekable file. `toPath`
     * is not created up front; parent directories are created as each entry needs them.
     */
    public static boolean unzip(InputStream is, String toPath)
    {

        try
        {
            ZipInputStream zin = new ZipInputStream(is);
            ZipEntry ze;
            // Directory entries only create their directory, and file entries get their parent
            // directories created first. Any failure is logged and returns false.
            while ((ze = zin.getNextEntry()) != null)
            {
                File entryFile = getEntryFile(toPath, ze.getName());
                if (ze.isDirectory())
                {
                    entryFile.mkdirs();
                    continue;
                }
                if (entryFile.getParentFile() != null)
                    entryFile.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(entryFile);
                BufferedOutputStream bout = new BufferedOutputStream(fout);
                try
                {
                    // the zip stream must stay open for the following entries
                    byte[] buffer = new byte[1024];
                    int len;
                    // On a `ZipInputStream`, `read` returns -1 at the end of the current entry,
                    // not at the end of the archive. That is why only the entry's output streams
                    // are closed here.
                    while ((len = zin.read(buffer)) >= 0)
                        bout.write(buffer, 0, len);
                    bout.close();
                } finally
                {
                    fout.close();
                }
            }
            return true;
        } catch (Exception e)
        {
            Log.e(TAG, String.format("unzip failed %s", e.getMessage()));
        }
        return false;
    }

    /**
     * Uses `ZipFile` random access to the central directory and creates `toPath` first if it is
     * missing.
     */
    public static boolean unzip(String fromZip, String toPath)
    {
        ZipFile zipfile = null;
        try
        {
            Enumeration<? extends ZipEntry> zipFileEntries = null;

            File destDir = new File(toPath);
            if (!destDir.exists())
                destDir.mkdirs();
            zipfile = new ZipFile(fromZip);
            zipFileEntries = zipfile.entries(); // Process each entry
            while (zipFileEntries.hasMoreElements())
            {
                // grab a zip file entry
                ZipEntry entry = zipFileEntries.nextElement();
                String currentEntry = entry.getName();
                File destFile = getEntryFile(toPath, currentEntry);

                // Only a trailing "/" marks an entry as a directory here; every other entry name
                // is written as a file after its parent directories are created.
                if (currentEntry.endsWith("/"))
                {
                    destFile.mkdirs();
                } else
                {
                    File destinationParent = destFile.getParentFile();

                    if (destinationParent != null)
                    {
                        destinationParent.mkdirs();
                    }
                    InputStream is = zipfile.getInputStream(entry);
                    BufferedOutputStream bos = null;
                    try
                    {
                        bos = new BufferedOutputStream(new FileOutputStream(destFile));
                        copyInputStream(is, bos);
                    } finally
                    {
                        close(is);
                        close(bos);
                    }
                }
            }
            return true;
        } catch (Exception e)
        {
            Log.e(TAG, String.format("unzip failed %s", e.getMessage()));
        } finally
        {
            // The ZipFile is closed on every path; the per-entry streams are closed after
            // each copy.
            close(zipfile);
        }
        return false;
    }
}
