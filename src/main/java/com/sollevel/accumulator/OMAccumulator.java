/*
 * Holds named child entries, either leaf values or nested accumulators, in one insertion-ordered
 * list. mIndexMap maps each name to the list positions that carry it, so a name can repeat. Adds
 * append to the list and record the new position, lookups go through the map, and removal deletes
 * entries and then rebuilds the map because positions shift. toString renders the tree as JSON: a
 * name stored once becomes a plain member, a repeated name becomes an array, and nested
 * accumulators are rendered recursively.
 */
package com.sollevel.accumulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OMAccumulator: Keeps a map of key values
 * Use addAccumulator or addLeafAccumulator to add key value pair
 * Use getAccumulator or getValue to retrieve value by key
 * Use clone, to return a deep copy of OMAccumulator
 * Use toString, to get the whole set in a JSON String
 */

public class OMAccumulator extends AbstractAccumulator
{
    /**
     * Each name maps to ascending positions in mListOfAccumulators, and every stored position must
     * hold an entry with that name; addAbstractAccumulator and removeAccumulator keep this true.
     */
    private Map<String, List<Integer>> mIndexMap;
    /**
     * Also serves as the lock for the synchronized blocks, and is assigned only in the
     * constructor.
     */
    private List<AbstractAccumulator> mListOfAccumulators;
    private String mName;

    public OMAccumulator(String name)
    {
        mIndexMap = new HashMap<String, List<Integer>>();
        mName = name;
        mListOfAccumulators = new ArrayList<AbstractAccumulator>();
    }
    
    private JSONObject getJsonObject()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // Keeps track of the indexes that have already been added.
            List<Integer> indexList = new ArrayList<Integer>();
            // mListOfAccumulators keeps insertion order, so traverse it to add values deterministically.
            for (AbstractAccumulator accumulator:mListOfAccumulators)
            {
                // get a list of indexes related to a key.
                List<Integer> keylist = mIndexMap.get(accumulator.getName());
                // A name stored more than once becomes one JSON array of all its entries; a name
                // stored once takes the else branch. Example: leaves a="1", a="2", b="3" give
                // {"a":["1","2"],"b":"3"}.
                if(keylist != null && keylist.size() != 1)
                {
                    JSONArray jsonArray = new JSONArray();
                    String keyName = "";
                    for (Integer i:keylist)
                    {
                        // check if you have added this key already
                        if (indexList.contains(i))
                            continue;

                        AbstractAccumulator acc = mListOfAccumulators.get(i);
                        if (acc != null)
                        {
                            Object value;
                            keyName = acc.getName();
                            if (acc instanceof OMLeafAccumulator)
                            {
                                value = getValue((OMLeafAccumulator)acc);
                                jsonArray.put(value);
                            }
                            else if (acc instanceof OMAccumulator)
                            {
                                // Nested accumulators render through their own getJsonObject,
                                // without the outer name wrapper that toString adds.
                                value = ((OMAccumulator)acc).getJsonObject();
                                jsonArray.put(value);
                            }
                        }
                        indexList.add(i);
                    }
                    if(jsonArray.length() > 0)
                        jsonObject.put(keyName, jsonArray);
                }
                else
                {
                    Object value;
                    String key;
                    if (accumulator instanceof OMLeafAccumulator)
                    {
                        OMLeafAccumulator acc = (OMLeafAccumulator)accumulator;
                        key = accumulator.getName();
                        value = getValue(acc);
                        jsonObject.put(key, value);
                    }
                    else if(accumulator instanceof OMAccumulator)
                    {
                        key = accumulator.getName();
                        value = ((OMAccumulator)accumulator).getJsonObject();
                        jsonObject.put(key, value);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // The exception is discarded, so the members added before the failure are returned.
            e.getMessage();
        }
        return jsonObject;
    }
    
    /**
     * A leaf made with the String constructor still holds the DEFAULT_VALUE sentinel as its object
     * value, so its string is used; a leaf made with an object yields that object. Example:
     * ("a","x") gives "x", and ("n", 5) gives 5.
     */
    private Object getValue(OMLeafAccumulator acc)
    {
        Object value;
        if (acc.getObjectValue() instanceof Integer)
        {
            if(acc.getObjectValue().equals(OMLeafAccumulator.DEFAULT_VALUE))
            {
                value = acc.getValue();
            }
            else
            {
                value = acc.getObjectValue();
            }
        }
        else
        {
            value = acc.getObjectValue();
        }
        return value;
    }
    
    private void addAbstractAccumulator(AbstractAccumulator abstractAccumulator)
    {
        synchronized (mListOfAccumulators)
        {
            // Both branches store the current list size, which is the position the following add
            // gives the entry; in the size-zero case that number is 0. Example: with three
            // entries, a new "a" gets index 3.
            if(mIndexMap.containsKey(abstractAccumulator.getName()))
            {
                if (mListOfAccumulators.size() == 0)
                {
                    mIndexMap.get(abstractAccumulator.getName()).add(0);
                }
                else
                {
                    mIndexMap.get(abstractAccumulator.getName()).add(mListOfAccumulators.size());
                }
                mListOfAccumulators.add(abstractAccumulator);
            }
            else
            {
                List<Integer> indexList = new ArrayList<Integer>();
                indexList.add(mListOfAccumulators.size());
                mIndexMap.put(abstractAccumulator.getName(), indexList);
                mListOfAccumulators.add(abstractAccumulator);
            }
        }
    }
    
    public void addLeafAccumulator(OMLeafAccumulator leafAccumulator)
    {
        addAbstractAccumulator(leafAccumulator);
    }

    public void addAccumulator(OMAccumulator accumulator)
    {
        addAbstractAccumulator(accumulator);
    }
    
    /**
     * Returns null, not an empty list, when the key is absent. Every entry under the key must be a
     * nested accumulator; a leaf with the same name makes the cast throw ClassCastException.
     */
    public List<OMAccumulator> getAllAccumulators(String key)
    {
        synchronized (mListOfAccumulators)
        {
            List<OMAccumulator> result = null;
            List<Integer> keyList = mIndexMap.get(key);
            if (keyList != null)
            {
                result = new ArrayList<OMAccumulator>();
                for (int i:keyList)
                {
                    result.add((OMAccumulator)mListOfAccumulators.get(i));
                }
            }
            return result;
        }
    }
    
    /**
     * Returns the string of the first leaf under key in insertion order, skipping nested
     * accumulators with that name, or null if there is none.
     */
    public String getValue(String key)
    {
        synchronized (mListOfAccumulators)
        {
            List<Integer> list = mIndexMap.get(key);
            String value = null;
            if (list != null)
            {
                for (int i:list)
                {
                    if (mListOfAccumulators.get(i) instanceof OMLeafAccumulator)
                    {
                        value = ((OMLeafAccumulator)mListOfAccumulators.get(i)).getValue();
                        break;
                    }
                }
            }
            return value;
        }
    }
    
    /**
     * Replaces only the first leaf under key, at the same position, so mIndexMap stays valid. The
     * new leaf is built from a string, so any object value the old leaf held is dropped.
     */
    public void updateValue(String key, String value)
    {
        synchronized (mListOfAccumulators)
        {
            List<Integer> list = mIndexMap.get(key);
            if (list != null)
            {
                for (int i:list)
                {
                    if (mListOfAccumulators.get(i) instanceof OMLeafAccumulator)
                    {
                        mListOfAccumulators.set(i, new OMLeafAccumulator(key, value));
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Remove an accumulator based on the key
     * @param key an accumulator can be removed using key
     */
    public void removeAccumulator(String key)
    {
        synchronized (mListOfAccumulators)
        {
            List<Integer> removed = mIndexMap.remove(key);
            if (removed == null)
                return;
            // Positions are removed from highest to lowest, so each removal leaves the lower
            // positions still to be removed unchanged. Example: a,b,a,c with "a" at 0 and 2
            // removes 2 and then 0, leaving b,c, which the rebuild indexes as 0 and 1.
            for (int j = removed.size() - 1; j >= 0; j--)
            {
                mListOfAccumulators.remove((int) removed.get(j));
            }
            // The remaining entries are added again, so their indexes are rebuilt as on insert.
            List<AbstractAccumulator> remaining = new ArrayList<AbstractAccumulator>(mListOfAccumulators);
            mListOfAccumulators.clear();
            mIndexMap.clear();
            // addAbstractAccumulator takes the same lock again, which Java allows because monitors
            // are reentrant.
            for (AbstractAccumulator accumulator : remaining)
                addAbstractAccumulator(accumulator);
        }
    }
    
    /**
     * Returns the internal list itself without locking; changes made through it do not update
     * mIndexMap.
     */
    public List<AbstractAccumulator> getList()
    {
        return mListOfAccumulators;
    }
    
    /**
     * Returns null when the key is absent. Every entry under the key must be a leaf, or the cast
     * throws ClassCastException; values come in insertion order.
     */
    public List<String> getAllValues(String key)
    {
        synchronized (mListOfAccumulators)
        {
            List<Integer> keyList = mIndexMap.get(key);
            List<String> result = null;
            if (keyList != null)
            {
                {
                    result = new ArrayList<String>();
                    for (int i:keyList)
                    {
                        result.add(((OMLeafAccumulator)mListOfAccumulators.get(i)).getValue());
                    }
                }
            }
            return result;
        }
    }
    
    /**
     * True if any entry under the name is nested, even when leaves share the name.
     */
    public boolean hasChildAccumulator(String accumulatorName)
    {
        synchronized (mListOfAccumulators)
        {
            List<Integer> list = mIndexMap.get(accumulatorName);
            boolean hasChild = false;
            if(list != null)
            {
                for(int ind : list)
                {
                    if(mListOfAccumulators.get(ind) instanceof OMAccumulator)
                    {
                        hasChild = true;
                    }
                }
            }
            return hasChild;
        }
    }
    
    public OMAccumulator getAccumulator(String key)
    {
        synchronized (mListOfAccumulators)
        {
            List<Integer> keyList = mIndexMap.get(key);
            if(keyList != null)
            {
                for (int i:keyList)
                {
                    if(mListOfAccumulators.get(i) instanceof OMAccumulator)
                    {
                        return (OMAccumulator)mListOfAccumulators.get(i);
                    }
                }
            }
            return null;
        }
    }
    
    /**
     * Removes every entry under the leaf's name, leaves and nested accumulators alike, and then
     * appends the leaf, so the leaf moves to the end of the order.
     */
    public void updateLeafAccumulator(OMLeafAccumulator leafAccumulator)
    {
        removeAccumulator(leafAccumulator.getName());
        addAbstractAccumulator(leafAccumulator);
    }
    
    @Override
    public OMAccumulator clone()
    {
        // Children are cloned and the index lists are copied into new lists. Adds or removals on
        // either accumulator therefore leave the other unchanged, and positions stay valid because
        // the copy keeps the same order.
        synchronized (mListOfAccumulators)
        {
            OMAccumulator restoredAccumulator = new OMAccumulator(mName);
            for (AbstractAccumulator acc : mListOfAccumulators)
            {
                restoredAccumulator.mListOfAccumulators.add(acc.clone());
            }
            for (Map.Entry<String, List<Integer>> entrySet:mIndexMap.entrySet())
            {
                List<Integer> newIndexList = new ArrayList<Integer>();
                List<Integer> tempIndexList = entrySet.getValue();
                for(Integer i:tempIndexList)
                {
                    int a = i;
                    newIndexList.add(a);
                }
                restoredAccumulator.mIndexMap.put(entrySet.getKey(), newIndexList);
            }
            return restoredAccumulator;
        }
    }
    
    @Override
    public String getName()
    {
        return mName;
    }
    
    /*
     * toString function will write the whole list into a jsonObject
     */
    @Override
    public String toString()
    {
        JSONObject jsonObject = new JSONObject();
        synchronized (mListOfAccumulators)
        {
            try
            {
                // Wraps the members under this accumulator's own name, for example
                // {"root":{"a":"1"}}. The build runs under the lock, so the list cannot change
                // during the walk.
                jsonObject.put(mName, getJsonObject());
            }
            catch (JSONException e)
            {
                e.getMessage();
            }
        }
        return jsonObject.toString();
    }
}
