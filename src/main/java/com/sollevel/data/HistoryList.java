package com.sollevel.data;

import android.content.Context;

import com.sollevel.util.ObjectStreamUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * HistoryList is a bounded list of HistoryRecord items
 * that is persisted to a file
 */
public class HistoryList {
	private ObjectStreamUtil mObjStreamFile;
	static final int HISTORY_RECORD = 10;
	private List<HistoryRecord> mHistoryList = new ArrayList<HistoryRecord>();
	
	/**
     * HistoryList constructor.
     * 
     * @param context The context
     * @param filename The file name
     */
	public HistoryList(Context context, String filename)
	{
		mObjStreamFile = new ObjectStreamUtil(context);
		mObjStreamFile.SetFileName(filename);
		// Without a readable saved List, the history starts empty.
		Object historyList = mObjStreamFile.fileToObject(); 

		if (historyList != null) {
			if (historyList instanceof List) {
    			// The cast does not check element types. It relies on the file having been written
    			// by save().
    			mHistoryList = (List<HistoryRecord>) historyList;
    		}
		}
	}
	
	/**
     * Add item, if list is full the oldest value is dropped
     * 
     * @param item The HistoryRecord item to add
     */
	public boolean addItemtoList(HistoryRecord item){
		// Drops the oldest entry at index 0 once the list reaches 10 items. For example, the 11th
		// add removes the first record.
		if (mHistoryList != null && mHistoryList.size() == HISTORY_RECORD)
			mHistoryList.remove(0); 
		return mHistoryList.add(item);
	}
	
	public void clear()
	{
		mHistoryList.clear();
	}
	
	public List<HistoryRecord> getList()
	{
		// Returns the live list. Changes made through it are persisted by the next save().
		return mHistoryList;
	}
	
	public void save()
	{
		// Writes the whole list, replacing the previous file contents.
		mObjStreamFile.saveToFile(mHistoryList);
	}
}
