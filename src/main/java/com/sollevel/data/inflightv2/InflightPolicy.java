/*
 * Builds lookup tables from a GlobalCMPolicy XML file. It checks two config locations, keeps the
 * one whose file declares the highest store version, and then parses that file twice: once for
 * network and failover entries, and once for auth service definitions. Callers must call
 * initialize, which empties the three maps and reloads them, before querying. getAuthServices
 * joins the SSID map to the auth service map by id, and getFailovers looks up failovers by auth
 * service id.
 */
package com.sollevel.data.inflightv2;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.Config.EnumFileLocation;
import com.sollevel.data.OMFilename;
import com.sollevel.data.PolicyStoreParser;
import com.sollevel.data.PolicyStoreParser.ICMPolicyStore;
import com.sollevel.data.inflightv2.AuthServicePolicy.IAuthServiceReceiver;
import com.sollevel.data.inflightv2.InflightNetworkPolicy.IInflightNetworkReceiver;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class InflightPolicy 
{
	private static final String TAG = "SMC.InflightPolicy";
	
	/**
	 * Maps an SSID to the auth service ids parsed for it, in parse order; duplicate ids are kept.
	 */
	private final HashMap <String, List<String>> mNetworkStore;
	private final HashMap <String, AuthService>  mAuthServiceStore;
	/**
	 * Maps an auth service id to its failover entries, appended in parse order.
	 */
	private final HashMap <String, List<PolicyFailover>> mPolicyFailoverStore;
	
	private static final OMFilename GLOBAL_CMPOLICY_XML_FILENAME = new OMFilename("GlobalCMPolicy", "XML");
	
	public InflightPolicy()
	{
		mAuthServiceStore    = new LinkedHashMap<String, AuthService>();
		mNetworkStore        = new LinkedHashMap<String, List<String>>();
		mPolicyFailoverStore = new LinkedHashMap<String, List<PolicyFailover>>();		
	}
	
	private void clear() 
	{
		mNetworkStore.clear();
		mAuthServiceStore.clear();
		mPolicyFailoverStore.clear();
	}
	
	private void close(FileInputStream in) 
	{
		if (in != null) 
		{
			try 
			{
				in.close();
			} catch (IOException e) 
			{
				Log.e(TAG, "IOException:", e.getMessage());
			}
		}
	}		
	
	private EnumFileLocation getLocationFromStores(Context context)
	{
		EnumFileLocation fileLocation = null;
		// Maps each nonzero store version found to the location it came from. If both locations
		// report the same version, the later put for AppBundle_OmClientConfig replaces AppProfile.
		final Map <Integer, EnumFileLocation> policyStores = new LinkedHashMap<Integer, EnumFileLocation>();
		
		loadStore(EnumFileLocation.AppProfile, context, policyStores);
		loadStore(EnumFileLocation.AppBundle_OmClientConfig, context, policyStores);
		
		if(!policyStores.isEmpty())
		{
			// Example: AppProfile declares version 3 and the bundle declares version 5, giving {3:
			// AppProfile, 5: AppBundle_OmClientConfig}. The max key is 5, so the bundle location
			// is chosen.
			Integer max = Collections.max(policyStores.keySet(), new Comparator<Integer>() 
			{
				// return key of the collections with max key (latest GLobalCMPolicy version)
				@Override
				public int compare(Integer s, Integer t) 
				{
					return s < t ? -1 : s.equals(t) ? 0 : 1;
				}
			});
			return policyStores.get(max);
		}
		
		// Still null here, so load reads nothing when neither file exists or no nonzero version
		// was found.
		return fileLocation;
	}

	private void load(Context context)
	{
		EnumFileLocation fileLocation = getLocationFromStores(context);
		if(fileLocation != null)
		{
	
			// The file is resolved again for the chosen location alone, and both readers below
			// parse that file.
			File policyStoreFile = Config.getInstance(context).findConfigFile(new EnumFileLocation[] {fileLocation}, GLOBAL_CMPOLICY_XML_FILENAME);
			
			if (policyStoreFile != null && policyStoreFile.exists())
			{
				// Each reader opens its own stream on the same file, so the file is read twice.
				readInflightPolicy(policyStoreFile);
				readAuthServicePolicy(policyStoreFile);
			}
		}
	}

	private void loadStore(final EnumFileLocation fileLocation, final Context context, final Map<Integer, EnumFileLocation> policyStores)
	{
		File policyStoreFile = Config.getInstance(context).findConfigFile(new EnumFileLocation[] {fileLocation}, GLOBAL_CMPOLICY_XML_FILENAME);
		
		if (policyStoreFile != null && policyStoreFile.exists())
		{
			FileInputStream in = null;
			try {
				in = new FileInputStream(policyStoreFile);
				// The parser calls addStoreInfo for each store entry it finds. Several entries in
				// one file all map back to this same location.
				PolicyStoreParser parser = new PolicyStoreParser(new ICMPolicyStore() 
				{
					@Override
					public void addStoreInfo(String file, String id, String delimiter, String version) 
					{
						// A version that yields 0 is not recorded, so such a file can never be chosen.
						int versionId = NumberUtil.getInteger(version);
						if(versionId!= 0){
							policyStores.put(versionId, fileLocation);
						}
					}
				}, GLOBAL_CMPOLICY_XML_FILENAME.getFullFilename());
				parser.readXML(in);
				
			} catch (Exception e) {
				Log.e(TAG, "Exception:", e.getMessage());
			} finally {
				 close(in);
			}		
		}
	}
	
	private void readAuthServicePolicy(File policyStoreFile)
	{
		AuthServicePolicy authServicePolicy;
		FileInputStream in = null;
		try {
			in = new FileInputStream(policyStoreFile);
	
			authServicePolicy = new AuthServicePolicy(new IAuthServiceReceiver() {
				@Override
				public void updateAuthService(String key, AuthService as) {
					// A later service with the same key replaces the earlier one.
					mAuthServiceStore.put(key, as);
				}
			});
			authServicePolicy.readXML(in);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			close(in);
		}
	}
	
	private void readInflightPolicy(File policyStoreFile) {
		InflightNetworkPolicy inflightPolicy;
		FileInputStream in = null;
		try {
			in = new FileInputStream(policyStoreFile);
			inflightPolicy = new InflightNetworkPolicy(new IInflightNetworkReceiver() {
				@Override
				public void updateFailOver(String authServiceId, PolicyFailover pf) {
					// Groups failovers under their auth service id, creating the list on first
					// use.
					if (mPolicyFailoverStore.containsKey(authServiceId)) {
						List<PolicyFailover> policyFailovers = mPolicyFailoverStore.get(authServiceId);
						policyFailovers.add(pf);
					} else {
						List<PolicyFailover> policyFailovers = new LinkedList<PolicyFailover>();
						policyFailovers.add(pf);
						mPolicyFailoverStore.put(authServiceId, policyFailovers);
					}
				}
	
				@Override
				public void updateNetworkInfo(String ssid, String authServiceId) {
					// Groups auth service ids under their SSID, creating the list on first use.
					if (mNetworkStore.containsKey(ssid)) {
						List<String> authServiceIds = mNetworkStore.get(ssid);
						authServiceIds.add(authServiceId);
					} else {
						List<String> authServiceIds = new LinkedList<String>();
						authServiceIds.add(authServiceId);
						mNetworkStore.put(ssid, authServiceIds);
					}
				}
			});
			inflightPolicy.readXML(in); 
		} catch (FileNotFoundException fnfe) {
			Log.e(TAG, fnfe.getMessage());
		} catch (Exception e) {			
			Log.e(TAG, e.getMessage());
		} finally {
			close(in);
		}
	}

	/**
	 * Returns a new list holding each matched service's clone() result rather than the stored
	 * object. Ids with no AuthService entry are skipped, and an unknown or empty SSID gives an
	 * empty list, not null.
	 */
	public List <AuthService> getAuthServices(String ssid) 
	{
		List <AuthService> clonedAuthServices = new LinkedList<AuthService>();
		List <String> authServices = mNetworkStore.get(ssid);
		if (authServices != null && authServices.size() > 0) 
		{
			for (String afs : authServices) {
				AuthService authServiceObject = mAuthServiceStore.get(afs);
				if (authServiceObject != null) {
					clonedAuthServices.add(authServiceObject.clone());
				}
			}
		}
		return clonedAuthServices;
	}
	
	/**
	 * Returns the stored list itself, or null when the id has no failovers, so changes made by the
	 * caller reach the store.
	 */
	public List <PolicyFailover> getFailovers(String authServiceId) 
	{
		List <PolicyFailover> failovers = mPolicyFailoverStore.get(authServiceId);
		
		return failovers;
	}	
	
	public void initialize(Context context) 
	{
		// Clearing first means a reload that finds no usable file leaves every map empty instead
		// of keeping old entries.
		clear();	
		load(context);
	}	
}
