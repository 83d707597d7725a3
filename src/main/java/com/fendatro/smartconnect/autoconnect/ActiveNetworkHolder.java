package com.fendatro.smartconnect.autoconnect;

/**
 * Holds a copy of the active network taken when this object is created.
 */
public abstract class ActiveNetworkHolder {
    private final ActiveNetwork activeNetwork;

   protected ActiveNetworkHolder(ActiveNetwork network)
   {
       // Copies at construction, so later changes to the passed network do not show here. The
       // argument must be null, a WifiNetworkInfo or a CellularNetwork; any other subtype fails
       // the cast.
       this.activeNetwork = network != null
                                   ? network instanceof WifiNetworkInfo
                                                         ? ((WifiNetworkInfo) network).clone()
                                                         : (((CellularNetwork)network).clone())
                                   : null;
   }

    /**
     * get active network
     * @return  copy of the active network,
     * or null if there is no such network
     */
    public ActiveNetwork getActiveNetwork()
    {
        return activeNetwork;
    }
}
