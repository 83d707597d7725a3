/*
 * Keeps this app's Wi-Fi network suggestions registered with the Android WifiManager and mirrors
 * them in a local database so they can be compared, evicted and rebuilt later. The public add
 * methods turn networks, stored rows or Passpoint configs into WifiNetworkSuggestion objects, ask
 * the store which ones are new, evict least recently connected open networks when the per-app
 * limit is reached, submit the rest, and then persist the data rows. getInstance must run first,
 * because it sets up the WifiManager, the limit, the receiver and one of two store variants chosen
 * by API level. Most int results use 0 for success, 1 for a failed platform call and 2 for nothing
 * to do.
 */
package com.sollevel.conn.wlan;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.net.wifi.hotspot2.PasspointConfiguration;
import android.net.wifi.hotspot2.pps.Credential;
import android.net.wifi.hotspot2.pps.HomeSp;
import android.os.Build;

import com.sollevel.conn.wlan.data.WifiSuggestionDao;
import com.sollevel.conn.wlan.data.WifiSuggestionData;
import com.sollevel.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide singleton that pairs platform suggestion calls with the database mirror; the inner
 * stores read its mContext and mWifiManager, so they only work once initialize has set them.
 */
@TargetApi(Build.VERSION_CODES.Q)
class WifiSuggestionsManager
{
    /**
     * Per-app suggestion limit read once from WifiManager during initialize; the add paths compare
     * the store size against it to decide when to evict.
     */
    private int mMaxAppSuggestions;

    /**
     * The single instance handed out by getInstance.
     */
    private static WifiSuggestionsManager _suggestionManager;

    private static String TAG = "SMC.WifiSuggestionsManager";

    /**
     * Static guard, so initialize sets up state and registers the receiver just once per process.
     */
    private static boolean mIsInitialized = false;

    private Context mContext;

    private WifiManager mWifiManager;

    /**
     * Either the database-backed local set (below API 30) or the variant that queries WifiManager
     * live (API 30 and up); every lookup and save goes through it.
     */
    private AbstractWifiSuggestionData mWifiSuggestionDataStore;

    /**
     * Registered in initialize for the post-connection suggestion broadcast; it only logs the
     * action and the suggestion carried in the extra, and changes no state.
     */
    final BroadcastReceiver wifiSuggestionBroadcastReceiver =
            new BroadcastReceiver()
            {
                @Override
                public void onReceive ( Context context,
                                        Intent intent )
                {
                    Log.i ( TAG,"onReceive:" + intent.getAction () );
                    if ( intent.getAction ().equals (
                            WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION ) )
                    {
                        Log.i ( TAG, "received wifi suggestion intent: ", intent.toString () );

                        // The extra holds the WifiNetworkSuggestion the system connected with.
                        WifiNetworkSuggestion suggest = intent.getParcelableExtra (
                                WifiManager.EXTRA_NETWORK_SUGGESTION );
                        Log.i ( TAG, "notified wifi suggestion: " + suggest );
                    }
                }
            };

    /**
     * Submits a batch to WifiManager and maps the outcome to 0 (accepted), 1 (rejected with any
     * other status, which is logged) or 2 (null or empty input, with no platform call); the
     * initial 1 is always overwritten.
     */
    private int addSuggestions( List<WifiNetworkSuggestion> suggestions )
    {
        int status = 1;
        if ( suggestions != null && suggestions.size () > 0 )
        {
            // Submit list.
            status = mWifiManager.addNetworkSuggestions( suggestions );

            if ( status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS )
            {
                Log.i ( TAG, "addNetworkSuggestions returned status:", status );
                status = 1;
            } else
            {
                Log.i ( TAG, "addNetworkSuggestions returned success for:", suggestions.toString () );
                status = 0;
            }
        } else
        {
            status = 2;
        }

        return status;
    }

    /**
     * Returns a builder preset with the network's SSID, app interaction required, no user
     * interaction and metered, or null if the builder throws IllegalArgumentException, for example
     * for an SSID it refuses; callers treat null as failure.
     */
    @TargetApi (Build.VERSION_CODES.Q)
    private WifiNetworkSuggestion.Builder buildWifiNetworkSuggestion( WiFiNetwork network )
    {
        try
        {
            return new WifiNetworkSuggestion.Builder ()
                    .setSsid ( network.getSSID () )
                    .setIsAppInteractionRequired ( true )
                    .setIsUserInteractionRequired ( false )
                    .setIsMetered ( true );
        }
        catch ( IllegalArgumentException e )
        {
            Log.e ( TAG,"IllegalArgumentException:" + e.getMessage () );
        }
        return null;
    }

    /**
     * Builds one data row per network for saving, stamped with the current time and the fixed
     * values passed here together with the network's security type, premium flag and hidden flag.
     */
    private Set<WifiSuggestionData> convertToSSIDSet( Collection<WiFiNetwork> wifiNetworks )
    {
        Set<WifiSuggestionData> suggestionDataSet = new HashSet<> ();

        for ( WiFiNetwork wifiNetwork : wifiNetworks )
        {
            // Rows go into a HashSet, so rows that compare equal collapse into one; saveToStore
            // then drops any already in the mirror.
            suggestionDataSet.add ( new WifiSuggestionData ( wifiNetwork.getSSID (), wifiNetwork.getSecurity (),
                                                             System.currentTimeMillis (), 1,
                                                             wifiNetwork.isPremiumNetwork (), true, false, wifiNetwork.isHidden (), 0 ) );
        }

        return suggestionDataSet;
    }

    /**
     * Turns scanned networks into platform suggestions, skipping any SSID that
     * WifiUtil.isValidSSID rejects; the premium flag decides the metered flag.
     */
    @TargetApi (Build.VERSION_CODES.Q)
    private Set<WifiNetworkSuggestion> convertToWifiNetworkSuggestionSet( Collection<WiFiNetwork> wifiNetworks )
    {

    /*
    Convert list of WiFiNetwork objects to list of WifiNetworkSuggestion
     */
        Set<WifiNetworkSuggestion> suggested = new HashSet<> ();

        for ( WiFiNetwork wifiNetwork : wifiNetworks )
        {
            if ( WifiUtil.isValidSSID ( wifiNetwork.getSSID () ) )
            {
                WifiNetworkSuggestion suggestedNetwork = new WifiNetworkSuggestion.Builder ()
                        .setSsid ( wifiNetwork.getSSID () )
                        .setIsAppInteractionRequired ( true )
                        .setIsUserInteractionRequired ( false )
                        .setIsMetered (
                                wifiNetwork.isPremiumNetwork () ).build ();

                // Collecting into a set collapses suggestions that compare equal, so two networks
                // with the same SSID and metered flag become one entry.
                suggested.add ( suggestedNetwork );
            }
        }

        return suggested;

    }

    /**
     * Same conversion as above but from stored rows, taking the metered flag from the row; rows
     * with an SSID that fails validation are dropped.
     */
    @TargetApi (Build.VERSION_CODES.Q)
    private Set<WifiNetworkSuggestion> convertToWifiNetworkSuggestionSetFromData(
            Collection<WifiSuggestionData> csvWifiSuggestionDataList )
    {

/*
    Convert list of WifiSuggestionData objects to list of WifiNetworkSuggestion
     */
        Set<WifiNetworkSuggestion> suggested = new HashSet<> ();

        for ( WifiSuggestionData suggestionData : csvWifiSuggestionDataList )
        {
            if ( WifiUtil.isValidSSID ( suggestionData.getSSID () ) )
            {
                WifiNetworkSuggestion suggestedNetwork = new WifiNetworkSuggestion.Builder ()
                        .setSsid ( suggestionData.getSSID () )
                        .setIsAppInteractionRequired ( true )
                        .setIsUserInteractionRequired ( false )
                        .setIsMetered ( suggestionData.isMetered () ).build ();
                suggested.add ( suggestedNetwork );
            }
        }

        return suggested;
    }

    /**
     * Lazily creates and initializes the singleton; the first caller's context is the one kept for
     * registering the receiver and opening the database.
     */
    public static WifiSuggestionsManager getInstance( Context context )
    {
        if ( _suggestionManager == null )
        {
            _suggestionManager = new WifiSuggestionsManager ();
            _suggestionManager.initialize ( context );
        }
        return _suggestionManager;
    }

    /**
     * Delegates to the store, which removes already known suggestions from the passed set in place
     * and returns that same set.
     */
    private Set<WifiNetworkSuggestion> getNewSuggestedNetworks( Set<WifiNetworkSuggestion> wifiNetworkSuggestions )
    {
        return mWifiSuggestionDataStore.getNewWifiSuggestions ( wifiNetworkSuggestions );
    }

    /**
     * Order matters here: mContext and mWifiManager must be set before the store is built, because
     * the store's constructor opens the database through mContext and the API 30 store calls
     * mWifiManager.
     */
    private void initialize( Context context )
    {
        if ( !mIsInitialized )
        {
            Log.i ( TAG, "initialize called" );
            mContext = context;
            mWifiManager = (WifiManager) context.getSystemService ( Context.WIFI_SERVICE );
            final IntentFilter intentFilter = new IntentFilter (
                    WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION );
            // The receiver is registered on the kept context and is not unregistered anywhere in
            // this class.
            mContext.registerReceiver ( wifiSuggestionBroadcastReceiver, intentFilter );

            mMaxAppSuggestions = mWifiManager.getMaxNumberOfNetworkSuggestionsPerApp ();
            // API 30 and above get the store that asks WifiManager for the live suggestion
            // list. Lower levels use the local set mirrored from the database. This must run
            // after mContext is set, because the store's constructor opens the database through
            // mContext.
            mWifiSuggestionDataStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                    new WifiSuggestionDataStore_API30 () : new WifiSuggestionDataStore ();
            mIsInitialized = true;
        } else
        {
            Log.d ( TAG, "initialize already called" );
        }
    }

    /**
     * Makes room for new suggestions by removing up to newSuggestionsNum of the least recently
     * connected open networks from the platform. For example, 3 new suggestions and 5 old rows
     * remove the first 3 rows, while 3 new and 2 old remove both.
     */
    private void manageNewNetworkSuggestions( int newSuggestionsNum )
    {
        // The order and selection come from the DAO query; this method only takes rows from the
        // front of the returned list.
        List<WifiSuggestionData> oldSuggestions = mWifiSuggestionDataStore.getLeastRecentlyConnectedNetworks ();
        int oldSuggestionsSize = oldSuggestions.size ();
        if ( newSuggestionsNum < oldSuggestionsSize )
        {
            oldSuggestionsSize = newSuggestionsNum;
        }

        List<WifiNetworkSuggestion> networkSuggestionList = new ArrayList <> ();
        //Get the least recently connected suggestions from list and remove them, add new ssid list
        for ( int i = 0; i < oldSuggestionsSize; i++ )
        {
            if ( i < oldSuggestions.size () )
            {
                // Convert suggestion list to an array for batch operation
                WifiSuggestionData k = oldSuggestions.get ( i );
                // Each removal suggestion is rebuilt from the stored flags (SSID, interaction
                // flags, metered, hidden), so it matches what was submitted when the row was
                // added.
                final WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder ();

                WifiNetworkSuggestion suggestedNetwork = builder.setSsid ( k.getSSID () )
                        .setIsUserInteractionRequired ( k.isUserInteractionRequired () )
                        .setIsAppInteractionRequired ( k.isAppInteractionRequired () )
                        .setIsMetered ( k.isMetered () )
                        .setIsHiddenSsid ( k.isHidden () )
                        .build ();

                networkSuggestionList.add ( suggestedNetwork );
                // The row is marked removed in the database as it is queued, before
                // removeWifiSuggestions reports whether the platform accepted the batch.
                mWifiSuggestionDataStore.updateRemoved ( k.getSSID () );
            }
        }

        // The comparison against STATUS_NETWORK_SUGGESTIONS_SUCCESS works because
        // removeWifiSuggestions returns 0 on success, the same value as that constant.
        if ( networkSuggestionList.size () > 0 )
        {
            int status = removeWifiSuggestions ( networkSuggestionList );
            if ( status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS )
            {
                Log.i ( TAG, "removeWifiSuggestions returned status:", status );
            } else
            {
                Log.i ( TAG, "removeWifiSuggestions returned success for:", networkSuggestionList.toString () );
            }
        }
    }

    /**
     * Adds every Passpoint config that isSuggestedPasspoint does not already report, each as a
     * metered, app-interaction suggestion, and returns the addSuggestions code; an empty or fully
     * matched input gives 2.
     */
    @TargetApi (Build.VERSION_CODES.R)
    public int addPasspointSuggestions( List<PasspointConfiguration> passpointSet )
    {
        List<WifiNetworkSuggestion> list = new ArrayList <> ();

        for ( PasspointConfiguration config : passpointSet )
        {
            // The base store's isSuggestionPasspoint always returns true, so below API 30
            // every config is skipped and 2 is returned.
            if ( isSuggestedPasspoint ( config ) )
            {
                Log.i ( TAG, "passpoint config is already in suggestion" );
            } else
            {
                // Each config gets its own builder, so one suggestion is built per config that is
                // not yet suggested.
                final WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder ()
                        .setPasspointConfig ( config )
                        .setIsMetered ( true )
                        .setIsAppInteractionRequired ( true )
                        .setIsUserInteractionRequired ( false );

                builder.setPasspointConfig ( config );
                list.add ( builder.build () );
            }
        }
        return addSuggestions ( list );
    }

    /**
     * Format and add Specified EAP config to the wifi suggestions
     */

    public int addWifiSuggestion( WiFiNetwork network, WifiEnterpriseConfig eapConfig )
    {

        // The network is also kept in a one-element set so that convertToSSIDSet can produce its
        // data row after a successful add.
        Set<WiFiNetwork> suggestedSet = new HashSet<> ();
        if ( network != null )
        {
            suggestedSet.add ( network );
            // A null builder means the SSID was rejected, which is reported as 1 before anything
            // is stored or submitted.
            final WifiNetworkSuggestion.Builder builder = buildWifiNetworkSuggestion ( network );
            if ( builder == null )
            {
                return 1;
            }
            // The store receives a build made before the enterprise config is attached; the
            // below-30 store adds it to its local set, and the API 30 store inherits the empty
            // base method and ignores it.
            mWifiSuggestionDataStore.addWifiSuggestion ( builder.build () );
            // Only the build submitted to WifiManager carries the WPA2 Enterprise config.
            builder.setWpa2EnterpriseConfig ( eapConfig );
            Set<WifiNetworkSuggestion> list = new HashSet<> ();

            list.add ( builder.build () );

            List<WifiNetworkSuggestion> bList = new ArrayList<WifiNetworkSuggestion> ( list );
            // Submits directly instead of through addSuggestions, so there is no duplicate check
            // and no eviction on this path.
            int status = mWifiManager.addNetworkSuggestions ( bList );
            if ( status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS )
            {
                Log.i ( TAG, "addNetworkSuggestions returned status:", status );
                return 1;
            } else
            {

                Log.i ( TAG, "addNetworkSuggestions returned success for:", bList.toString () );
                // The data row is saved only after the platform accepted the suggestion.
                mWifiSuggestionDataStore.saveToStore ( convertToSSIDSet ( suggestedSet ) );
                return 0;
            }

        } else
        {
            Log.d ( TAG, "Empty list of WiFi networks. Ignoring" );
            // A null network gives 2, the same code the other add methods use for empty input.
            return 2;
        }
    }

    /**
     * Suggests the given nearby WiFi networks that are not suggested yet and saves them to the data store
     */
    public int addWifiSuggestions( List<WiFiNetwork> nearbyWifiNetworks )
    {
        // Null or empty input gives 2 without touching the platform or the store.
        if ( nearbyWifiNetworks != null && nearbyWifiNetworks.size () != 0 )
        {
            Set<WifiNetworkSuggestion> list = convertToWifiNetworkSuggestionSet ( nearbyWifiNetworks );
            // On the below-30 store this step also records the new suggestions in its local set
            // before the platform call below.
            Set<WifiNetworkSuggestion> diffList = getNewSuggestedNetworks ( list );

            if ( diffList.size () > 0 )
            {
                // Below API 30 the count is the local set, which at this point already includes
                // the new suggestions; on API 30 it is the live count from WifiManager.
                int ssidCount = mWifiSuggestionDataStore.getSize ();
                // When the per-app suggestion limit is reached, remove old suggestions before adding new ones.

                if ( ssidCount >= mMaxAppSuggestions )
                {
                    // Eviction size equals the number of new suggestions, so for a limit of 50
                    // with 50 known and 4 new, up to 4 old open networks are removed first.
                    int newSuggestionsSize = diffList.size ();
                    manageNewNetworkSuggestions ( newSuggestionsSize );
                }
                final List<WifiNetworkSuggestion> bList = new ArrayList<> ( diffList );

                int status = mWifiManager.addNetworkSuggestions ( bList );
                if ( status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS )
                {
                    Log.i ( TAG, "addNetworkSuggestions returned status:", status );
                    return 1;
                } else
                {
                    Log.i ( TAG, "addNetworkSuggestions returned success for:", diffList.toString () );
                    //update data store
                    mWifiSuggestionDataStore.saveToStore ( convertToSSIDSet ( nearbyWifiNetworks ) );
                    // Every nearby network is converted for saving, not only the new ones;
                    // saveToStore drops rows already in the mirror.
                    return 0;
                }
            } else
            {
                // If the list received is empty, we surely don't want to connect to any of them!
                Log.d ( TAG, "Empty list of network suggestions. Ignoring" );
                return 2;
            }
        } else
        {
            // If the list received is empty, we surely don't want to connect to any of them!
            Log.d ( TAG, "Empty list of WiFi networks. Ignoring" );
            return 2;

        }
    }

    /**
     * Same flow as addWifiSuggestions but the input is stored rows; on success the original rows
     * themselves are saved, copied into a fresh set because saveToStore removes entries from the
     * set it receives.
     */
    public int addWifiSuggestionsData( List<WifiSuggestionData> csv_nearbyWifiNetworks )
    {
        if ( csv_nearbyWifiNetworks != null && csv_nearbyWifiNetworks.size () != 0 )
        {
            Set<WifiNetworkSuggestion> list = convertToWifiNetworkSuggestionSetFromData ( csv_nearbyWifiNetworks );
            // An empty set here means every row is already suggested, so the method returns 2
            // without calling the platform.
            Set<WifiNetworkSuggestion> diffList = getNewSuggestedNetworks ( list );

            if ( diffList.size () > 0 )
            {
                int ssidCount = mWifiSuggestionDataStore.getSize ();
                // When the per-app suggestion limit is reached, remove old suggestions before adding new ones.

                if ( ssidCount >= mMaxAppSuggestions )
                {
                    int newSuggestionsSize = diffList.size ();
                    manageNewNetworkSuggestions ( newSuggestionsSize );
                }
                final List<WifiNetworkSuggestion> bList = new ArrayList<> ( diffList );

                int status = mWifiManager.addNetworkSuggestions ( bList );
                if ( status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS )
                {
                    Log.i ( TAG, "addNetworkSuggestions returned status:", status );
                    return 1;
                } else
                {
                    Log.i ( TAG, "addNetworkSuggestions returned success for:", diffList.toString () );
                    //update data store
                    HashSet<WifiSuggestionData> suggestionDataSet = new HashSet<> ();
                    suggestionDataSet.addAll ( csv_nearbyWifiNetworks );
                    mWifiSuggestionDataStore.saveToStore ( suggestionDataSet );
                    return 0;
                }
            } else
            {
                Log.d ( TAG, "Empty list of network suggestions. Ignoring" );
                return 2;
            }
        } else
        {
            // If the list received is empty, we surely don't want to connect to any of them!
            Log.d ( TAG, "Empty list of WiFi networks. Ignoring" );
            return 2;
        }
    }

    /**
     * Returns Suggestion data of a given SSID
     */
    public WifiSuggestionData getWifiSuggestionData( final String ssid )
    {
        // Reads straight from the DAO, so rows marked removed are returned too if the DAO query
        // includes them.
        return mWifiSuggestionDataStore.getWifiSuggestionData ( ssid );
    }

    /**
     * Null networks are logged and answered false; otherwise the store decides, by SSID and stored
     * "EAP" security type below API 30, or by a live enterprise config on API 30.
     */
    public boolean isSuggestedEAPNetwork( final WiFiNetwork net )
    {
        if ( net != null )
        {
            return mWifiSuggestionDataStore.isSuggestedEAPNetwork ( net );
        } else
        {
            Log.i ( TAG, "WiFi network is not valid. Ignoring" );
        }
        return false;
    }

    /**
     * Null configs give false; otherwise the answer comes from the store, whose base version
     * answers true for every config and whose API 30 version compares realm and HomeSp against the
     * live suggestions.
     */
    public boolean isSuggestedPasspoint( final PasspointConfiguration passpointConfig )
    {
        boolean isSuggested = false;
        if ( passpointConfig != null )
        {
            isSuggested = mWifiSuggestionDataStore.isSuggestionPasspoint ( passpointConfig );
        } else
        {
            Log.i ( TAG, "passpoint config is not valid. Ignoring" );
        }
        return isSuggested;
    }

    /**
     * Removes every live Passpoint suggestion on API 30; the return code of the removal is not
     * checked and the database is not updated.
     */
    @TargetApi (Build.VERSION_CODES.R)
    public void removeAllSuggestionPasspoint()
    {
        Log.i ( TAG, "removeAllSuggestionPasspoint" );
        // The base store returns null, so this does nothing below API 30.
        List<WifiNetworkSuggestion> passpointList = mWifiSuggestionDataStore.getPasspointSuggestions ();
        if ( passpointList != null && passpointList.size () > 0 )
        {
            removeWifiSuggestions ( passpointList );
        }
    }

    /**
     * Removes all possible network suggestions
     */
    public int removeAllWifiSuggestions()
    {

        // WifiManager treats an empty list as a request to remove all of this app's suggestions.
        int status = mWifiManager.removeNetworkSuggestions ( new ArrayList <> () );
        int result;
        if ( status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS )
        {
            Log.e ( TAG, "removeNetworkSuggestions returned:" + status );
            result = 1;
        } else
        {
            // The database and both in-memory sets are cleared only after the platform call
            // succeeded, so a failure leaves the mirror as it was.
            mWifiSuggestionDataStore.removeAll ();
            Log.i ( TAG, "removeNetworkSuggestions returned success" );
            result = 0;
        }
        return result;
    }

    /**
     * Drops enterprise suggestions with one of two strategies chosen by what the store returns for
     * getEAPSuggestions.
     */
    public void removeSuggestionEAPNetworks()
    {
        Log.i ( TAG, "removeSuggestionEAPNetworks" );
        List<WifiNetworkSuggestion> eapList = mWifiSuggestionDataStore.getEAPSuggestions ();
        // A non-null list comes only from the API 30 store, which can read live suggestions and
        // filter those with an enterprise config and no Passpoint config.
        if ( eapList != null )
        {
            if ( eapList.size () > 0 )
            {
                int status = removeWifiSuggestions ( eapList );
                if ( status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS )
                {
                    Log.i ( TAG, "removeWifiSuggestions returned success for ", eapList.toString () );
                    for ( WifiNetworkSuggestion network : eapList )
                    {
                        // Rows are marked removed only for suggestions the platform actually
                        // removed.
                        mWifiSuggestionDataStore.updateRemoved ( network.getSsid () );
                    }

                }
            }
        } else
        {
            // The base store returns null because it cannot tell which live suggestions carry an
            // enterprise config, so it clears everything and re-adds the open rows from the
            // database.
            List<WifiSuggestionData> openSuggestions = mWifiSuggestionDataStore.getNonEAPSuggestionData ();

            if ( openSuggestions != null && openSuggestions.size () > 0 )
            {
                // removeAllWifiSuggestions also clears the database and local sets, which is why
                // the open rows are read first and then re-added and saved by
                // addWifiSuggestionsData.
                removeAllWifiSuggestions ();
                addWifiSuggestionsData ( openSuggestions );
            }
        }

    }

    /**
     * Removes the given suggestions from the platform only, returning 2 for null or empty input, 0
     * on success and 1 otherwise; the database and local sets are left unchanged.
     */
    public int removeWifiSuggestions( List<WifiNetworkSuggestion> netSuggestionsList )
    {

        if ( ( netSuggestionsList == null ) || ( netSuggestionsList.size () == 0 ) )
        {
            Log.w ( TAG, "Empty list of remove WiFi networks. Ignoring" );
            return 2;
        } else
        {
            final List<WifiNetworkSuggestion> bList = new ArrayList<> ( netSuggestionsList );
            int status = mWifiManager.removeNetworkSuggestions ( bList );
            if ( status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS )
            {
                Log.e ( TAG, "removeNetworkSuggestions returned:" + status );
                return 1;
            } else
            {
                Log.i ( TAG, "removeNetworkSuggestions returned success for:", bList.toString () );
                return 0;
            }
        }
    }

    /**
     * Records the current time as the connection time for the SSID in the database.
     */
    public void updateConnected( String ssid )
    {
        mWifiSuggestionDataStore.updateConnected ( ssid );
    }

    /**
     * Shared base for both stores: it holds the database-backed mirror of saved rows, a set of
     * platform suggestions and the DAO, and supplies the defaults that the API 30 store overrides
     * with live WifiManager queries.
     */
    private abstract class AbstractWifiSuggestionData
    {
        /**
         * Mirror of the rows saved in the database, filled from the DAO at construction and
         * extended by saveToStore; saveToStore uses it to skip rows that are already stored.
         */
        protected Set<WifiSuggestionData> mSuggestionDataList;

        /**
         * Guards the one-time rebuild of suggestions from database rows in loadSuggestionList.
         */
        private boolean mSuggestedListLoaded = false;

        /**
         * Suggestions known to this store; only the below-30 store fills it, while the API 30
         * store asks WifiManager instead.
         */
        protected HashSet<WifiNetworkSuggestion> mWifiNetworkSuggestionsList;

        protected WifiSuggestionDao mWifiSuggestionDao;

        /**
         * Both sets must exist before loadSuggestionList runs, since it fills them from inside the
         * constructor.
         */
        AbstractWifiSuggestionData()
        {
            this.mSuggestionDataList = new HashSet<> ();
            this.mWifiNetworkSuggestionsList = new HashSet<> ();
            // Obtains the DAO from the singleton data source using the outer class's mContext,
            // which initialize sets before creating the store.
            this.mWifiSuggestionDao = WifiSuggestionDataSource.getInstance ( mContext )
                    .getDB ()
                    .getWifiSuggestionDao ();

            loadSuggestionList ( mWifiSuggestionDao );
        }

        /**
         * Empty by default, so only stores that override it keep a record of single added
         * suggestions.
         */
        void addWifiSuggestion( WifiNetworkSuggestion wifiNetworkSuggestion )
        {
        }

        /**
         * null tells removeSuggestionEAPNetworks that this store cannot list enterprise
         * suggestions, so it takes the remove-all-and-re-add route.
         */
        protected List<WifiNetworkSuggestion> getEAPSuggestions()
        {
            return null;
        }

        /**
         * Supplies eviction candidates for manageNewNetworkSuggestions; which rows and in what
         * order is decided by the DAO query.
         */
        List<WifiSuggestionData> getLeastRecentlyConnectedNetworks()
        {
            return mWifiSuggestionDao.getLeastConnectedOpenNetworks ();
        }

        abstract Set<WifiNetworkSuggestion> getNewWifiSuggestions( Set<WifiNetworkSuggestion> list );

        List<WifiSuggestionData> getNonEAPSuggestionData()
        {
            return mWifiSuggestionDao.getNonEAPNetworks ();
        }

        /**
         * null makes removeAllSuggestionPasspoint do nothing for this store.
         */
        protected List<WifiNetworkSuggestion> getPasspointSuggestions()
        {
            return null;
        }

        /**
         * Count used against the per-app limit; here it is the local set size.
         */
        int getSize()
        {
            return mWifiNetworkSuggestionsList.size ();
        }

        WifiSuggestionData getWifiSuggestionData( final String ssid )
        {
            return mWifiSuggestionDao.getWifiSuggestion ( ssid );
        }

        abstract boolean isSuggestedEAPNetwork( final WiFiNetwork net );

        /**
         * Default answer is true for any config, which makes addPasspointSuggestions skip every
         * config unless a store overrides this.
         */
        boolean isSuggestionPasspoint( PasspointConfiguration passpointConfig )
        {
            return true;
        }

        /**
         * Copies all database rows into the mirror; for the below-30 store it also rebuilds a
         * platform suggestion from each row, since that store has no way to read live suggestions.
         */
        protected void loadSuggestionList( WifiSuggestionDao dao )
        {
            List<WifiSuggestionData> list = dao.getAll ();
            mSuggestionDataList.addAll ( list );
            // The instanceof check keeps the API 30 store from rebuilding suggestions it can read
            // from WifiManager.
            if ( this instanceof WifiSuggestionDataStore )
            {
                if ( !mSuggestedListLoaded )
                {
                    for ( WifiSuggestionData data : list )
                    {
                        // Rebuilt suggestions include the stored priority, and they need to equal
                        // the ones built for new input so that getNewWifiSuggestions can filter
                        // them out.
                        WifiNetworkSuggestion tempNet = new WifiNetworkSuggestion.Builder ()
                                .setSsid ( data.getSSID () )
                                .setIsAppInteractionRequired ( data.isAppInteractionRequired () )
                                .setIsUserInteractionRequired ( data.isUserInteractionRequired () )
                                .setIsMetered ( data.isMetered () )
                                .setPriority ( data.getPriority () )
                                .build ();
                        mWifiNetworkSuggestionsList.add ( tempNet );
                    }

                    mSuggestedListLoaded = true;
                }
            }
        }

        /**
         * Clears the database table, the row mirror and the suggestion set; the null checks let it
         * run whatever state the fields are in.
         */
        void removeAll()
        {
            if ( mWifiSuggestionDao != null )
            {
                int removedCount = mWifiSuggestionDao.clear ();
                Log.i ( "removed: " + removedCount, "records" );
            }
            if ( mSuggestionDataList != null )
            {
                mSuggestionDataList.clear ();
            }
            if ( mWifiNetworkSuggestionsList != null )
            {
                mWifiNetworkSuggestionsList.clear ();
            }
        }

        /**
         * Inserts only rows not already in the mirror, then adds them to the mirror; null or empty
         * input is logged and ignored.
         */
        void saveToStore( Set<WifiSuggestionData> suggestionDataList )
        {
            if ( suggestionDataList != null && suggestionDataList.size () != 0 )
            {
                //First remove existing elements, then save new ones to DB and its local copy for app state
                suggestionDataList.removeAll ( mSuggestionDataList );
                // The passed set is changed in place, so callers should hand over a set they no
                // longer need.
                if ( suggestionDataList.size () > 0 )
                {
                    for ( WifiSuggestionData w : suggestionDataList )
                    {
                        mWifiSuggestionDao.insertSSID ( w );
                    }
                    mSuggestionDataList.addAll ( suggestionDataList );
                }
            } else
            {
                Log.i ( TAG, "Empty list of suggestion list. Ignoring" );
            }
        }

        void updateConnected( String ssid )
        {
            mWifiSuggestionDao.updateConnected ( ssid, System.currentTimeMillis () );
        }

        /**
         * Marks the SSID's row as removed instead of deleting it, so the base
         * isSuggestedEAPNetwork skips it while getWifiSuggestionData can still return it.
         */
        void updateRemoved( String ssid )
        {
            mWifiSuggestionDao.setRemoved ( ssid, true );
        }
    }

    /**
     * Store used below API 30: it cannot read the platform's list, so it tracks suggestions in the
     * local set and answers every question from that set and the database.
     */
    private class WifiSuggestionDataStore extends AbstractWifiSuggestionData
    {


        WifiSuggestionDataStore()
        {
            super ();
        }

        /**
         * Adds non-null suggestions to the local set only; nothing is written to the database
         * here.
         */
        @Override
        public void addWifiSuggestion( WifiNetworkSuggestion wifiNetworkSuggestion )
        {
            if ( wifiNetworkSuggestion != null )
            {
                mWifiNetworkSuggestionsList.add ( wifiNetworkSuggestion );
            }
        }

        /**
         * Removes already known suggestions from the passed set, then adds what is left to the
         * local set right away, ahead of the caller's platform add; the returned set is the
         * caller's own set, now reduced.
         */
        @Override
        public Set<WifiNetworkSuggestion> getNewWifiSuggestions( Set<WifiNetworkSuggestion> wifiNetworkSuggestions )
        {
            if ( wifiNetworkSuggestions != null && wifiNetworkSuggestions.size () > 0 )
            {
                // For example, with A and B known and input {A, C}, the input becomes {C}, C is
                // recorded, and {C} is returned.
                wifiNetworkSuggestions.removeAll ( mWifiNetworkSuggestionsList );
            }
            if ( wifiNetworkSuggestions.size () > 0 )

            {
                mWifiNetworkSuggestionsList.addAll ( wifiNetworkSuggestions );
            }
            return wifiNetworkSuggestions;
        }

        /**
         * Answers from the database mirror, since this store has no live view of enterprise
         * configs.
         */
        @Override
        boolean isSuggestedEAPNetwork( final WiFiNetwork net )
        {
            for ( WifiSuggestionData netSuggestion : mSuggestionDataList )
            {
                // Rows marked removed by updateRemoved are ignored, so a removed EAP network no
                // longer counts as suggested.
                if ( netSuggestion.isRemoved () )
                {
                    continue;
                }
                String ssid = net.getSSID ();
                String scanNetEncType = netSuggestion.getSecurityType ();
                // Both the SSID and a stored security type of exactly "EAP" must match.
                if ( ssid != null && ssid.equals ( netSuggestion.getSSID () ) && scanNetEncType != null && scanNetEncType.equals ( "EAP" ) )
                {
                    Log.i ( TAG, ssid, "is a suggestion EAP network" );
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Store used on API 30 and up, where WifiManager.getNetworkSuggestions lists this app's live
     * suggestions; most answers are read from that list rather than the local sets.
     */
    @TargetApi (Build.VERSION_CODES.R)
    private class WifiSuggestionDataStore_API30 extends AbstractWifiSuggestionData
    {
        WifiSuggestionDataStore_API30()
        {
            super ();
        }


        // Null-safe equality: two non-null values use HomeSp.equals, both null count as equal, and
        // one null counts as different.
        private boolean isHomeSpEqual( HomeSp homeSp1, HomeSp homeSp2 )
        {
            if ( homeSp1 != null && homeSp2 != null )
            {
                return homeSp1.equals ( homeSp2 );
            }

            return homeSp1 == homeSp2;
        }

        // Selects live suggestions that have an enterprise config but no Passpoint config, so
        // Passpoint entries are left out of EAP removal; the result is never null.
        @Override
        protected List<WifiNetworkSuggestion> getEAPSuggestions()
        {
            List<WifiNetworkSuggestion> allList = mWifiManager.getNetworkSuggestions ();
            List<WifiNetworkSuggestion> eapList = new ArrayList <> ();
            if ( allList != null )
            {
                for ( WifiNetworkSuggestion wns : allList )
                {
                    WifiEnterpriseConfig eapConfig = wns.getEnterpriseConfig ();
                    PasspointConfiguration passpointConfiguration = wns.getPasspointConfig ();
                    if ( eapConfig != null && passpointConfiguration == null )
                    {
                        eapList.add ( wns );
                    }
                }
            }
            return eapList;
        }

        // Filters out suggestions the platform already holds without recording anything locally,
        // since the next call reads the live list again.
        @Override
        @TargetApi (Build.VERSION_CODES.R)
        public Set<WifiNetworkSuggestion> getNewWifiSuggestions( Set<WifiNetworkSuggestion> wifiNetworkSuggestions )
        {
            List<WifiNetworkSuggestion> allList = mWifiManager.getNetworkSuggestions ();
            if ( wifiNetworkSuggestions != null && wifiNetworkSuggestions.size () > 0 )
            {
                wifiNetworkSuggestions.removeAll ( allList );
            }
            return wifiNetworkSuggestions;
        }

        // Returns every live suggestion that carries a Passpoint config, or an empty list if none
        // do.
        @Override
        protected List<WifiNetworkSuggestion> getPasspointSuggestions()
        {
            List<WifiNetworkSuggestion> list = mWifiManager.getNetworkSuggestions ();
            List<WifiNetworkSuggestion> ret = new ArrayList <> ();
            if ( list != null )
            {
                for ( WifiNetworkSuggestion wns : list )
                {
                    PasspointConfiguration passpointConfiguration = wns.getPasspointConfig ();
                    if ( passpointConfiguration != null )
                    {
                        ret.add ( wns );
                    }
                }
            }
            return ret;
        }

        // Live count of this app's suggestions, with 0 when the platform returns null.
        @Override
        int getSize()
        {
            int len = 0;
            List<WifiNetworkSuggestion> list = mWifiManager.getNetworkSuggestions ();
            if ( list != null )
            {
                len = list.size ();
            }
            return len;
        }

        // Two configs count as the same when both have credentials with equal non-null realms and
        // their HomeSp values are equal, or both absent.
        public boolean isPasspointConfigurationExists( PasspointConfiguration passpointConfiguration,
                                                       PasspointConfiguration passpointConfigurationExisting )
        {
            if ( passpointConfiguration != null && passpointConfigurationExisting != null )
            {
                Credential credential1 = passpointConfiguration.getCredential ();
                Credential credential2 = passpointConfigurationExisting.getCredential ();
                // A null credential or a null realm on either side means no match.
                boolean matchFound = credential1 != null && credential2 != null && credential2.getRealm () != null && ( ( credential1.getRealm () != null )
                        && ( credential1.getRealm ().equals ( credential2.getRealm () ) ) );

                if ( matchFound && isHomeSpEqual ( passpointConfiguration.getHomeSp (), passpointConfigurationExisting.getHomeSp () ) )

                {
                    Log.i ( TAG, "found matching realm and HomeSp" );
                    return true;
                }
            } else
            {
                Log.e ( "passpoint config doesn't exist" );
            }
            return false;
        }

        // Matches a live suggestion by SSID with any enterprise config attached; unlike the base
        // store, no security-type string or removed flag is checked.
        @Override
        @TargetApi (Build.VERSION_CODES.R)
        boolean isSuggestedEAPNetwork( final WiFiNetwork net )
        {
            List<WifiNetworkSuggestion> list = mWifiManager.getNetworkSuggestions ();
            if ( list != null )
            {
                for ( WifiNetworkSuggestion netSuggestion : list )
                {
                    String ssid = net.getSSID ();
                    WifiEnterpriseConfig eapConfig = netSuggestion.getEnterpriseConfig ();
                    // Matches a current suggestion with that SSID that has an enterprise config.
                    if ( ssid != null && ssid.equals ( netSuggestion.getSsid () ) && eapConfig != null )
                    {
                        Log.i ( TAG, ssid, "is a suggestion EAP network" );
                        return true;
                    }
                }
            }
            return false;
        }

        // Reports true as soon as one live Passpoint suggestion matches the given config by realm
        // and HomeSp.
        @Override
        @TargetApi (Build.VERSION_CODES.R)
        boolean isSuggestionPasspoint( PasspointConfiguration passpointConfig )
        {
            List<WifiNetworkSuggestion> list = mWifiManager.getNetworkSuggestions ();
            if ( list != null )
            {
                for ( WifiNetworkSuggestion wns : list )
                {
                    PasspointConfiguration passpointConfiguration = wns.getPasspointConfig ();
                    if ( passpointConfiguration != null
                            && isPasspointConfigurationExists ( passpointConfiguration, passpointConfig ) )
                    {
                        Log.i ( TAG, "passpoint config match found" );
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
