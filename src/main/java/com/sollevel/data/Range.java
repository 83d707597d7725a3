/*
 * A named score band, ordered by the minimum score needed to reach it.
 */
package com.sollevel.data;

public class Range implements Comparable<Range>
{
    private String mType;
    private int mMinScore;

    public Range(String type, int minScore)
    {
        mType = type;
        mMinScore = minScore;
    }

    /**
     * Sorts ascending by minimum score. Two ranges with equal minimums compare as 0 even when
     * their types differ, e.g. ("A",50) and ("B",50).
     */
    public int compareTo(Range range)
    {
        if (equals(range)) return 0;
        if (mMinScore < range.mMinScore) return -1;
        if (mMinScore > range.mMinScore) return 1;
        return 0;
    }

    public int getMinimumScore()
    {
        return mMinScore;
    }

    public String getRangeValue()
    {
        return mType;
    }
}
