package com.sollevel.auth;

import android.content.Context;

import com.sollevel.conn.util.NetworkUtil;
import com.sollevel.constants.EnumAuthenticationMethod;
import com.sollevel.data.Config;
import com.sollevel.data.ContractXml;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.IpassNwRecordList;
import com.sollevel.data.RateMapXml;
import com.sollevel.data.eap.InnerTunnelFormat;
import com.sollevel.data.eap.OuterTunnelFormat;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A factory class for AuthNetworkRecords. The main
 * purpose of the factory class is to generate AuthNetworkRecords from
 * IpassNwRecord entries. There are 2 types of handling:
 *  (1) Authentication methods involving NAI related personalities.  
 *       Multiple AuthNetworkRecords are built, one for each personality.
 *  (2) Authentication methods not involving NAI personalities. 
 *      Only ONE AuthNetworkRecord is built for the record.
 */
public class AuthNetworkRecordBuilder implements ContractXml.IContractXmlMgr, RateMapXml.IRateMapXmlMgr
{
    /**
     * class RoutingInfo: abstract customer rate elements into this class
     */
    private class RoutingInfo
    {
        private String mPrefix;
        private String mSuffix;

        RoutingInfo( String prefix, String suffix )
        {
            mPrefix = prefix;
            mSuffix = suffix;
        }
        String getPrefix()
        {
            return mPrefix;
        }
        String getSuffix()
        {
            return mSuffix;
        }
    }

    /**
     * One candidate username routing for a record. Priority decides where its auth record lands in
     * the merged output. Prefix and suffix stay null until they are chosen.
     */
    private class NWPersonality
    {
        EnumPriority mPriority = EnumPriority.Normal;
        String mPrefix = null;
        String mSuffix = null;
        IpassNwRecord mNWRecord;

        NWPersonality( IpassNwRecord nwRecord )
        {
            mNWRecord = nwRecord;
        }
    }

    /*
     *  The priority allows a way to ensure order
     *  amongst the personality list generated for any given record
     */
    private enum EnumPriority
    {
        /**
         * Declaration order matters. getMergedList walks values() in this order, so High records
         * come out first and Low last. Reordering these changes the output order.
         */
        High, Normal, Low    
    }
    
    /**
     * A simple self managing priority queue: records are grouped by
     * priority and merged in priority order.
     */

    private class PriorityQueue
    {
        /**
         * The HashMap's own order is irrelevant, because getMergedList iterates by enum order, not
         * by map order.
         */
        Map<EnumPriority, ArrayList<AuthNetworkRecord>> mPQ = 
                             new HashMap<EnumPriority, ArrayList<AuthNetworkRecord>>();
        
        PriorityQueue()
        {}
        
        void add( EnumPriority priority, AuthNetworkRecord authRecord )
        {
            ArrayList<AuthNetworkRecord> subPQ = mPQ.get( priority );
            if ( subPQ == null )
            {
                subPQ = new ArrayList<AuthNetworkRecord>();
                mPQ.put( priority, subPQ );
            }
            
            subPQ.add( authRecord );
        }
        
        /**
         * Output goes High, then Normal, then Low, and each priority keeps its insertion order.
         * Records with equal toString(ctx) are dropped after the first. For example, the same
         * string queued at High and at Low survives only once, in the High position.
         */
        List<AuthNetworkRecord> getMergedList( Context ctx )
        {
            ArrayList<AuthNetworkRecord> records = new ArrayList <AuthNetworkRecord>();
            // use a set to identify duplication of records
            Set<String> set = new HashSet<String>();
                       
            for ( EnumPriority pri : EnumPriority.values() )
            {
                ArrayList<AuthNetworkRecord> subPQ = mPQ.get( pri );
                if ( subPQ != null )
                {
                    for ( AuthNetworkRecord authRecord : subPQ)
                    {
                        String authRecStr = authRecord.toString(ctx);
                        if ( !set.contains( authRecStr ) )
                        {
                            records.add( authRecord );
                            set.add( authRecStr );
                        }
                    }
                }
            }
            
            return records;
        }
    }

    private static final String TAG = "OM.AuthRecordBuilder";

    private static final String DEFAULT_CONTRACT_ID_VERSION="0.V0";
    private static final String HTTP_PARAM_CONTRACTID = "&contractid=";
    /*
     * Note: the static members (initialized data) need to be
     * be prepared in init() method since same information is required
     * thereafter and several calls are likely to follow.
     */
    private static AuthNetworkRecordBuilder mInstance = null;
    private boolean mIsPreferredRatePresent = false;
    /* Associate Prefered rate name
     * with the routing info (if key is time, Prefer by Time)
     */
    private Map<Constants.EnumAccessRateType, RoutingInfo> mRateMap = 
                    new HashMap<Constants.EnumAccessRateType, RoutingInfo>();

    private RoutingInfo mPreferredRate;
    private Constants.EnumAccessRateType mPreferredRateType = Constants.EnumAccessRateType.Time;
    private String mContractId = DEFAULT_CONTRACT_ID_VERSION;

    /**
     * Only the first call loads from Config.getProfilePath(). Later calls return the existing
     * instance without reloading.
     */
    synchronized public static AuthNetworkRecordBuilder getInstance()
    {
        if (mInstance == null)
        {
            init( Config.getProfilePath() );
        }        
        return mInstance;
    }
     
    private AuthNetworkRecordBuilder()
    {}

    /*
     * Initialize members required to build/maintain authRecords
     */
    synchronized public static void init( String profilePath )
    {
    	// The instance is reused across calls. Each init reloads the rate map and the contract
    	// data into the same object.
    	if ( mInstance == null )
    	{
    		mInstance = new AuthNetworkRecordBuilder();
    	}
    	
        // Order matters. initializePreferredRate reads both mRateMap and mPreferredRateType, so
        // both loads must finish before it runs.
        mInstance.loadRateMap(profilePath);
        mInstance.loadPreferredRate(profilePath);
        mInstance.initializePreferredRate();
    }

    /**
     * A null array yields an empty list, so callers can test isEmpty() without separate null
     * checks.
     */
    private <T> ArrayList<T> convertToList(T[] t)
    {
    	if (t == null)
    	{
    		return new ArrayList<T>();
    	}
    	
    	ArrayList<T> alist = new ArrayList<T>(t.length);
    	for (T e : t)
    	{
    		alist.add(e);
    	}
    	
    	return alist;
    }
    /*
     * Helper method to set rateMap info for easy look up ..
     */
    private void initializePreferredRate()
    {
        mPreferredRate = null;
        mIsPreferredRatePresent = false;
        // Check if rate information is available
        if (mRateMap.containsKey(mPreferredRateType))
        {
            mPreferredRate = mRateMap.get(mPreferredRateType);
            mIsPreferredRatePresent = true;
        }
    }

    /**
     * helper method to determine if requested authMethod 'requires'
     * NAI
     * @param authMethod
     * @return
     */
    private boolean isNAIReqd(String authMethod)
    {
    	boolean naiReqd;
    	EnumAuthenticationMethod authType = NetworkUtil.getAccessType(authMethod);
    	
        // Only the listed methods produce NAI personalities. Every other method, including any new
        // enum value, gets false.
        switch(authType)
        {
            case GIS:
            case CG:
            case GC:
            case PRP1:
            case X8021:
            case FLT2:
            case FLT1:
            case DS:
            case FHIS:
            case FHIS2:
                naiReqd = true;
                break;
            default:
                naiReqd = false;
        }
        	
        return naiReqd;
    }

    private void loadPreferredRate(String profilePath)
    {
        // Defaults are restored before loading, so a profile that omits these values does not
        // inherit them from an earlier load. ContractXml gets this as its IContractXmlMgr, and its
        // setters may overwrite the defaults.
        mContractId = DEFAULT_CONTRACT_ID_VERSION;
        mInstance.mPreferredRateType = Constants.EnumAccessRateType.Time;
        
	ContractXml contractMgr = new ContractXml(profilePath, this);
	contractMgr.load();
    }

    private void loadRateMap(String profilePath)
    {
    	// Entries from a previous profile are cleared before RateMapXml refills the map through
    	// addRateMap.
    	mInstance.mRateMap.clear();
    	
    	RateMapXml rateMapMgr = new RateMapXml(profilePath, this);
    	rateMapMgr.load();
    }

    /**
     * helper method to generate alternative personalities for
     * an incoming IpassNwRecord only if the same results in
     * personalities that have alternate routing (i.e different
     * username suffix and/or prefix info
     * @param nwRecord
     * @return
     */
    private List<NWPersonality> generatePersonalities( IpassNwRecord nwRecord)
    {
        List<NWPersonality> alternatePersonalities = new ArrayList<NWPersonality>();
        NWPersonality nwPersonality = new NWPersonality(nwRecord);
        
        // Supported prefix and/or suffix _Missing_ for the provided record
        // or preferred rate information missing, default to use prefix/suffix as 
        // provided in the record.
        if ( !mIsPreferredRatePresent ||
            (
              (nwRecord.getSupportedPrefixList() == null || nwRecord.getSupportedPrefixList().length == 0) &&
              (nwRecord.getSupportedSuffixList() == null || nwRecord.getSupportedSuffixList().length == 0)
            ))
        {
            // With no preferred rate, or no supported lists at all, exactly one High personality
            // is produced, using the record's own prefix and suffix.
            nwPersonality.mPriority = EnumPriority.High;
            nwPersonality.mPrefix = nwRecord.getPrefix();
            nwPersonality.mSuffix = nwRecord.getSuffix();
            
            alternatePersonalities.add(nwPersonality);
        }
        else
        {
            // repeat generating personalities
            // as long as there are prefixes or suffixes to generate for,
            // removing those that have been used up
            ArrayList<String> supportedPrefixList = convertToList(nwRecord.getSupportedPrefixList());
            ArrayList<String> supportedSuffixList = convertToList(nwRecord.getSupportedSuffixList());
            // Each pass takes at least one entry from a non-empty list and removes it. The loop
            // therefore ends when both lists are used up, or earlier when areMorePersonalitiesReqd
            // says so.
            while ( !( supportedPrefixList.isEmpty() && supportedSuffixList.isEmpty() ) )
            {
                // set attributes of the personality, preferring options that match the preferred rate
                boolean isAltRouteMatch = setPersonalityAttrs( nwPersonality,
                        mPreferredRate, supportedPrefixList, supportedSuffixList);
                // The personality is added before the stop check, so the one that satisfied the
                // preferred rate is kept.
                alternatePersonalities.add(nwPersonality);
                if ( !areMorePersonalitiesReqd (nwRecord, isAltRouteMatch ) )
                {
                     break;
                }
                
                // Remove the prefix and/or suffix used by this personality
                if ( nwPersonality.mPrefix != null && supportedPrefixList.size() > 0 )
                {
                    // remove() matches by equals. This works because the chosen value is the
                    // list's own element, not the preferred-rate spelling.
                    supportedPrefixList.remove( nwPersonality.mPrefix );
                }
                if ( nwPersonality.mSuffix != null && supportedSuffixList.size() > 0 )
                {
                    supportedSuffixList.remove( nwPersonality.mSuffix );
                }
                // A fresh object is needed each pass. setPersonalityAttrs only falls back to the
                // first available options when both prefix and suffix are still null.
                nwPersonality = new NWPersonality( nwRecord );
            }
        }

        return alternatePersonalities;
    }
    
    
    /* helper method to decide if any more personalities
     * are necessary for this network record
     */
    private boolean areMorePersonalitiesReqd(IpassNwRecord netRec, boolean isPrefSet )
    {
        // "*" stops after the first personality. "T" or "V" stop only when a preferred-rate match
        // happened and the preferred type is Time or Volume respectively. Anything else keeps
        // generating.
        String cmnRate = netRec.getCommonRateSelector();
        
        if ( "*".equals(cmnRate))
        {
            return false;
        }
        // if the preferred rate selection was successful and the common
        // rate selector matches the preferred rate type, no more are needed
        if ( isPrefSet )
        {
            switch( mPreferredRateType)
            {
                case Time:
                    if( cmnRate.equals("T"))
                    {
                        return false;
                    }
                    break;
                case Volume:
                    if( cmnRate.equals("V"))
                    {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }    
        
        return true;
    }

    /**
     * Returns the list's own spelling of the match, so later equals-based removal finds it.
     * Returns null on no match or an empty list.
     */
    private String containsCaseInsensitive(String rateElm, List<String> supportedList)
    {
        for(String supportedElm : supportedList)
        {
            if(supportedElm.equalsIgnoreCase(rateElm))
            {
                return supportedElm;
            }                
        }    
        return null;
    }

    private boolean setPersonalityAttrs(
                NWPersonality nwPersonality, RoutingInfo routeData,
                ArrayList<String> supportedPrefixList,
                ArrayList<String> supportedSuffixList)
    {
        // Returns true if either the preferred prefix or the preferred suffix matched (priority
        // Normal). The first-available fallback (priority Low) applies only when neither field is
        // set yet. If only the prefix matched, the suffix stays null. Example: prefixes [A, B],
        // suffixes [x], preferred "b"/"y" gives prefix B, suffix null, Normal, true.
        String prefMatch;
        boolean prefMatchCli = false, suffMatchCli = false;

        /*
         * we have multiple cases and we process them in following
         * order:
         * 1. Preferred rate option available in prefixes/suffixes
         * 2. Fall back to the first options available if the
         *    preferred rate didn't match
         */

        // case 1. - preferred rate prefix in the supported prefixes
        prefMatch = containsCaseInsensitive(routeData.getPrefix(), supportedPrefixList);
        if(prefMatch != null)
        {
            nwPersonality.mPrefix = prefMatch;
            nwPersonality.mPriority = EnumPriority.Normal;
            prefMatchCli = true;
        }

        // case 1. - preferred rate suffix in the supported suffixes
        prefMatch = containsCaseInsensitive(routeData.getSuffix(), supportedSuffixList);
        if ( prefMatch != null )
        {
            nwPersonality.mSuffix = prefMatch;
            nwPersonality.mPriority = EnumPriority.Normal;
            suffMatchCli = true;
        }
        else // case 2. nothing matched, use the first available options
        {
            if(nwPersonality.mPrefix == null && nwPersonality.mSuffix == null )
            {
                if ( supportedPrefixList.size() > 0)
                {
                    nwPersonality.mPrefix = supportedPrefixList.get(0);
                }
                if ( supportedSuffixList.size() > 0)
                {
                    nwPersonality.mSuffix = supportedSuffixList.get(0);
                }
                nwPersonality.mPriority = EnumPriority.Low;
            }
        }
        
        return prefMatchCli || suffMatchCli;
    }
        
    /**
     * Builds a list of AuthNetworkRecords from one IpassNwRecord.
     * The method creates the corresponding AuthNetworkRecords for 
     * the given NW Record and also generates personalities for
     * authentication that involves NAI 
     * IpassNwRecord -> AuthNetworkRecordList
     * @param nwRec is the IpassNwRecords
     */
    public AuthRecordList buildAuthRecords(Context ctxt, IpassNwRecord nwRec )
    {
    	List<AuthNetworkRecord> authRecordList = new LinkedList<AuthNetworkRecord>();
    	
        List<NWPersonality> naiPers = new ArrayList<NWPersonality>();
        // In the else branch naiPers is still empty, so a non-NAI record always yields exactly one
        // record. An NAI record yields one record per distinct personality, ordered by priority.
        if (isNAIReqd(nwRec.getAuthMethod()))
        {
        	naiPers.addAll(generatePersonalities(nwRec));
        }
        else
        {
        	if ( !naiPers.isEmpty() )
        	{
        		authRecordList.addAll(createAuthRecords(ctxt, naiPers));
        		naiPers.clear();
        	}
        	authRecordList.add(new AuthNetworkRecord(nwRec));
        }
        if ( !naiPers.isEmpty() )
        {
    		authRecordList.addAll(createAuthRecords(ctxt, naiPers));
        }
        
        return new AuthRecordList( authRecordList, false );
    }

    /**
     * Builds a list of AuthNetworkRecords from a list of IpassNwRecords.
     * The method creates the corresponding AuthNetworkRecords for 
     * each IpassNwRecords.  In the case of authentication methods that
     * do not involve NAIs, they have a one-to-one mapping with the
     * network record.  Otherwise
     * the methods create the necessary NAI permutations for each
     * record.  The returned list may be larger than the input list
     * depending on the number of NAI permutations for each record.
     * @param nwRecList IpassNwRecords
     * @return AuthNetworkRecordList
     */
    public AuthRecordList buildAuthRecords(Context ctxt, IpassNwRecordList nwRecList)
    {
    	List<AuthNetworkRecord> authRecordList = new LinkedList<AuthNetworkRecord>();
    	
    	// maintain order of items as arrived; consecutive NAI related records are kept together
        List<NWPersonality> naiPers;
        naiPers = new ArrayList<NWPersonality>();
        
        for( IpassNwRecord nwrec: nwRecList)
        {
            if (isNAIReqd(nwrec.getAuthMethod()))
            {
                naiPers.addAll(generatePersonalities(nwrec));
            }
            else
            {
            	// The pending run is flushed before the non-NAI record is appended, which keeps
            	// arrival order between runs.
            	if ( !naiPers.isEmpty() )
            	{
            		authRecordList.addAll(createAuthRecords(ctxt, naiPers));
            		naiPers.clear();
            	}
            	authRecordList.add(new AuthNetworkRecord(nwrec));                   
            }
        }
        
        // Flushes a trailing NAI run that no non-NAI record followed.
        if ( !naiPers.isEmpty() )
        {
    		authRecordList.addAll(createAuthRecords(ctxt, naiPers));
        }
        
    	return new AuthRecordList( authRecordList, nwRecList.isExclusive() );
    }

    /**
     * Build a 802.1x AuthNetworkRecord from an NW record.
     * @param nwRec IpassNwRecord for the network.
     * @return AuthNetworkRecord for the network.
     */
    private AuthNetworkRecord create8021xRecord( IpassNwRecord nwRec, String authFormat,
    											NWPersonality nwPer, boolean logUserId )
    {
        Log.i(TAG, "create8021xRecord");
        String account ="";
        InnerTunnelFormat innerTunnel = null;
        OuterTunnelFormat outerTunnel = null;
        // Without an EapConfig, the account is "" and both tunnel formats are null.
        IpassNwRecord.EapConfig eapConfig = nwRec.getEapConfig();
        if(eapConfig != null)
        {
            innerTunnel = eapConfig.getInnerTunnelFormat();
            outerTunnel = eapConfig.getOuterTunnelFormat();
            account = eapConfig.getAccount();
        }
        return new AuthNetworkRecord(nwRec, authFormat,
                account, innerTunnel, outerTunnel,
                nwPer.mPrefix, nwPer.mSuffix, logUserId);
    }

    /**
     * Creates a list of AuthNetworkRecords using 
     * the supplied NAI personalities.
     * @param naiPersonalities List of NAIs used to create individual AuthRecords 
     *                         for each NAI.
     * @return
     */
    private List<AuthNetworkRecord> createAuthRecords(Context ctx, 
            List<NWPersonality> naiPersonalities )
    {
        // Auth format and user-id logging are looked up per personality, from the directory id of
        // that personality's own record.
        Config cfg = Config.getInstance(ctx);
        AuthNetworkRecord authRecord;
        String authFormat = null;
    	PriorityQueue pQ = new PriorityQueue();

        for (NWPersonality natPers : naiPersonalities)
        {
        	IpassNwRecord nwRec = natPers.mNWRecord;
            String dirId = nwRec.getDirectoryId();
            authFormat = cfg.getAuthFormat(dirId);
            boolean logUserId = cfg.isDirUsidEnabled(dirId);

            if ( nwRec.is8021X())
            {
                authRecord = create8021xRecord(nwRec, authFormat, natPers, logUserId);
                if(authRecord != null)
                {
                    pQ.add(natPers.mPriority, authRecord);
                }    	                    
            }
            else
            {
        	authRecord = new AuthNetworkRecord(nwRec, authFormat, 
        			natPers.mPrefix, natPers.mSuffix, logUserId, false, false );
                pQ.add(natPers.mPriority, authRecord);
            }
        }

        return pQ.getMergedList(ctx);
    }

    public String getContractId()
    {
        // Produces a query fragment such as "&contractid=0.V0" when no contract id was loaded.
        return HTTP_PARAM_CONTRACTID + mContractId;
    }

    // implements IContractXmlMgr
    public void setContractId(String contractId)
    {
        mContractId = contractId;
    }

    // implements IRateMapXMlMgr
    public void addRateMap(Constants.EnumAccessRateType key, String prefix, String suffix)
    {
        // A later entry with the same rate type replaces the earlier one.
        mRateMap.put(key, new RoutingInfo(prefix, suffix));
    }
    // select if time, volume or other other criteria based rates is prefered
    public void setPreferedRateSelectionType(Constants.EnumAccessRateType preferedRate)
    {
        Log.i(TAG, "Preferred rate type = " + preferedRate.name());
        mPreferredRateType = preferedRate;
    }
}
