package com.sollevel.analytics;

/**
 * Event categories and custom dimension slots used with ClientTracker. A category goes out in
 * lower case; a dimension goes out under its index.
 */
public class ClientTrackerConstants
{
    public enum Category
    {
        ACTIVATION,
        PROFILE,
        CONNECTION,
        MANUAL_NETWORK,
        FAVORITE_NETWORKS,
        THEMIS,
        ACA
    }

    public enum Dimension
    {
        Client_ID(1),
        Install_ID(2),
        Profile_ID(3),
        Activation_Params(4),
        Connection_Params(5),
        LocationInfo_Params(6),
        Extra_Params(7);

        private final int mIndex;

        Dimension(int index)
        {
            mIndex = index;
        }

        public int index()
        {
            return mIndex;
        }
    }
}
