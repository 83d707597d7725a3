/*
 * Extends `File` so that a path can copy a whole directory tree into itself and delete its own
 * tree recursively. `copyDir` creates this directory, then mirrors each child of the source:
 * subdirectories through new `iPassFile` instances that recurse, and files through `copyFile`. The
 * `delete` override removes the contents depth-first before the directory itself.
 */
package com.sollevel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class iPassFile extends File
{

    public iPassFile(String path)
    {
        super(path);
    }

    /**
     * Copy directory
     *
     * @param srcFile
     * @throws Exception
     */
    public boolean copyDir(File srcFile) throws Exception
    {

        // Creates this directory and any missing parents before children are written into it.
        mkdirs();

        boolean success = true;
        File[] files = srcFile.listFiles();
        for (File file : files)
        {
            if (file.isDirectory())
            {
                String subDirectoryPath = this.getAbsolutePath() + "/" + file.getName();
                iPassFile subDirectory = new iPassFile(subDirectoryPath);
                // A failed subdirectory copy is only logged, and the loop moves on to the
                // remaining entries.
                success = subDirectory.copyDir(file);

                if (!success)
                {
                    Log.e("iPassFile", "Failed to copy sub directory");
                }
            } else
            {
                String absolutePath = this.getAbsolutePath();
                String filename = file.getName();
                String fullPath = absolutePath + "/" + filename;
                iPassFile f = new iPassFile(fullPath);
                f.copyFile(file);
            }
        }
        // Returns true whenever the walk finishes; a failure surfaces only as an exception thrown
        // by `copyFile`.
        return true;
    }

    /**
     * Copy file to destination
     *
     * @param srcFile
     * @return true once the copy has completed
     * @throws Exception
     */
    public boolean copyFile(File srcFile) throws Exception
    {
        FileInputStream in = null;
        FileOutputStream out = null;
        try
        {
            in = new FileInputStream(srcFile);
            // Writes to the path this object represents and replaces any existing file there.
            out = new FileOutputStream(this);

            int len = 0;
            byte[] buffer = new byte[4096];
            while ((len = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, len);
            }

            out.close();
            in.close();
            // Returns true once the copy completes, as documented.
            return true;
        } finally
        {
            if (out != null)
                out.close();

            if (in != null)
                in.close();
        }
    }

    /**
     * Deletes children first, because `File.delete` cannot remove a directory that still has
     * contents. Subdirectories are wrapped as `iPassFile` so that this override also runs on them.
     */
    @Override
    public boolean delete()
    {
        if (this.isFile())
        {
            return super.delete();
        } else if (this.isDirectory())
        {
            File[] files = this.listFiles();
            for (File file : files)
            {
                if (file.isFile())
                    file.delete();

                else if (file.isDirectory())
                {
                    String path = file.getAbsolutePath();
                    iPassFile subDirectory = new iPassFile(path);

                    subDirectory.delete();
                }
            }

            return super.delete();
        }
        // A path that is neither a file nor a directory, for example one that does not exist, is
        // reported as deleted.
        return true;
    }
}
