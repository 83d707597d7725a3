package com.sollevel.data;

import java.util.ArrayList;

/**
 * One quality parameter of the connections profiler: its type, its weight in the quality score
 * and its grades.
 */
public class Param
{
    public enum QosParamType
    {
        NONE,
        DOWNLOAD,
        UPLOAD,
        LATENCY,
        PACKETLOSS
    }

    private QosParamType mType;
    private float mWeight;
    private ArrayList<Grade> mGradeList = new ArrayList<Grade>();

    public Param(QosParamType type, float weight)
    {
        mType = type;
        mWeight = weight;
    }

    public QosParamType getType()
    {
        return mType;
    }

    public float getWeight()
    {
        return mWeight;
    }

    public ArrayList<Grade> getGradeList()
    {
        return mGradeList;
    }
}
