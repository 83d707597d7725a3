package com.sollevel.accumulator;

import android.content.Context;

import com.sollevel.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Holds the accumulators that outlive one connection (such as "locationInfo") by name, and
 * writes finished connection accumulators out to the log directory, one JSON object a line.
 * Singleton.
 */
public class DataAccumulator
{
    private static final String TAG = "OM.DataAccumulator";
    private static final String FILE_NAME = "accumulator.json";
    private static DataAccumulator mInstance;

    private final HashMap<String, OMAccumulator> mAccumulators = new HashMap<>();

    public static synchronized DataAccumulator getInstance()
    {
        if (mInstance == null)
            mInstance = new DataAccumulator();
        return mInstance;
    }

    /**
     * @return a copy of the accumulator kept under the name, or null
     */
    public synchronized OMAccumulator getAccumulator(String name)
    {
        OMAccumulator accumulator = mAccumulators.get(name);
        return accumulator != null ? accumulator.clone() : null;
    }

    /**
     * Keeps the accumulator under the name, in place of any earlier one; null removes it.
     */
    public synchronized void replaceAccumulator(String name, OMAccumulator accumulator)
    {
        if (accumulator == null)
            mAccumulators.remove(name);
        else
            mAccumulators.put(name, accumulator);
    }

    /**
     * Appends the accumulator as JSON to the accumulator file; null is ignored.
     */
    public synchronized void serializeAccumulator(Context context, OMAccumulator accumulator)
    {
        if (context == null || accumulator == null)
            return;
        File file = new File(context.getDir("LOG", Context.MODE_PRIVATE), FILE_NAME);
        PrintWriter out = null;
        try
        {
            out = new PrintWriter(new FileWriter(file, true));
            out.println(accumulator.toString());
        }
        catch (IOException e)
        {
            Log.e(TAG, e.getMessage());
        }
        finally
        {
            if (out != null)
                out.close();
        }
    }
}
