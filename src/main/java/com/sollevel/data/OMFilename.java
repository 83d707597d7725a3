/*
 * Holds a file name as a base name and an extension and builds full names from them. It also
 * provides a lookup that tries the extension in lower case and then in upper case.
 */
package com.sollevel.data;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class OMFilename 
{
    private static final String FILE_EXTN_SEPARATOR = ".";
    final String mFilenameWithoutExtn;
    final String mFileExtn;

    public OMFilename(String filenameWithoutExtn, String extn)
    {
        mFilenameWithoutExtn = filenameWithoutExtn;
        mFileExtn = extn;
    }

    public static String combine(String nameWithoutExtension, String extension) 
	{
		// Always inserts the dot, so combine("GlobalCMPolicy", "XML") gives "GlobalCMPolicy.XML".
		return (nameWithoutExtension + FILE_EXTN_SEPARATOR + extension);
	}

    public String getFileExtn() 
	{
		return mFileExtn;
	}
    
    public List<String> getFileNamesWithVariedExtn()
    {
        List<String> fileNamesWithDifferentExtnCases = new LinkedList<String>();
        // Locale.US keeps the case mapping independent of the device locale. For base
        // GlobalCMPolicy and extension XML, the list is GlobalCMPolicy.xml, then
        // GlobalCMPolicy.XML.
        fileNamesWithDifferentExtnCases.add(combine(mFilenameWithoutExtn, mFileExtn.toLowerCase(Locale.US)));
        fileNamesWithDifferentExtnCases.add(combine(mFilenameWithoutExtn, mFileExtn.toUpperCase(Locale.US)));
        
        return fileNamesWithDifferentExtnCases;
    }

    public String getFilenameWithoutExtn() 
	{
		return mFilenameWithoutExtn;
	}
    
    public String getFullFilename()
    {
        return combine(mFilenameWithoutExtn, mFileExtn);
    }
    
    /**
     * Returns the first candidate that exists, lower case first, or null if neither exists; mixed
     * spellings such as .Xml are not among the candidates.
     */
    public File searchIgnoringExtnCase(String searchInFolder) 
    {
        File result = null;
        for(String filenameWithExtn : getFileNamesWithVariedExtn())
        {
            File possibleFile = new File(searchInFolder, filenameWithExtn);
            if(possibleFile.exists())
            {
                result = possibleFile;
                break;
            }
        }
        
        return result;
    }
    
    @Override
    public String toString()
    {
        return this.getFullFilename();
    }
}
