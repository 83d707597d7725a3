package com.sollevel.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/*
 *
 * @description: This utility class has functions saveToFile() and fileToObject()
 *
 * Any class that wants to use  this class, must first call SetFileName() and pass it
 *  file-name that you want it to create to save this object to .
 */

public class ObjectStreamUtil {

    private Context mCtxt;
    private String mFileName;
    private ObjectOutputStream mObjectOutputStream = null;
    private ObjectInputStream mObjectInputStream = null;

    public ObjectStreamUtil (Context ctxt){
        mCtxt = ctxt;
    }

    /**
     * Must be called before saveToFile or fileToObject. The name refers to a file in the app's
     * private files directory.
     */
    public void SetFileName (String fname){
        mFileName = fname;
    }

    /************************************************************
     * Given an object, converts object into a file in internal storage
     *	Use fileToObject() it to return obj.
     ************************************************************/
    public boolean saveToFile(Object obj){
        // Returns false on any IOException, which includes an object that is not serializable.
        boolean bSuccess = true;
        FileOutputStream fileOut = null;
        try {
            // MODE_PRIVATE replaces any existing file and keeps it private to the app.
            fileOut = mCtxt.openFileOutput(mFileName, Context.MODE_PRIVATE);
            mObjectOutputStream = new ObjectOutputStream(fileOut);
            mObjectOutputStream.writeObject(obj);
            //we can just close, but its sooner than physical closing time. so first flush and then close
            mObjectOutputStream.flush();
            mObjectOutputStream.close();

        } catch (IOException e) {
            Log.i("Error", "got error: "+e.getMessage());
            e.printStackTrace();
            bSuccess = false;
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) { /*ignore*/
                }
            }
        }
        return bSuccess;
    }

    /*****************************************************************
     * Reads a file to object if exists else returns null.
     *****************************************************************/
    public Object fileToObject(){
        // Null means a missing file, unreadable data, an unknown class or a stored null, and
        // callers cannot tell these apart.
        Object retFromFile = null;
        FileInputStream fileIn = null;

        try {
            fileIn = mCtxt.openFileInput(mFileName);
            mObjectInputStream = new ObjectInputStream(fileIn);
            retFromFile = mObjectInputStream.readObject();
            mObjectInputStream.close();

        } catch (IOException e) {   /*ignore*/

        } catch (ClassNotFoundException e) { /*ignore*/
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) { /*ignore*/
                }
            }
        }
        return retFromFile;
    }

}
