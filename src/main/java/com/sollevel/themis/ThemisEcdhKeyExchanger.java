package com.sollevel.themis;

import android.content.Context;
import android.util.Base64;

import com.sollevel.backOff.Backoff;
import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.data.Config;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.dns.DnsKeyExchanger;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.iPassThread;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

/**
 * 
 * ThemisEcdhKeyExchanger implement the ECDH function to derive the Themis key
 * Themis key generation operation includes: 
 * <ol>
 * <li> Generate public/private key pair of ECDH </li>
 * <li> Perform key exchange using DNS when the machine is associated or
 * use HTTP when the machine is online </li>
 * <li>The server responds with the server's public key and the UUID (user Identification).
 * The client machine then derives a themis key from its private key and server's public key using ECDH </li>
 * <li> Themis key and UUID are then stored in the application preference and used
 * for encrypting or decrypting the secure message. </li>
 * </ol>
 */
public class ThemisEcdhKeyExchanger 
{
	/**
	 * enum KeyExchangeMode, defines type of operation for ECDH Key exchange,
	 * a) DNS:in case if key exchange mode is DNS
	 * b) HTTP:in case if key exchange mode is HTTP
	 */
	public enum KeyExchangeMode
	{
		HTTP,
        DNS
	}
	
	private static final int ECDH_REQ = 1;
	private static Context sContext = null;
	private static final String TAG = "OM.ThemisEcdhKeyExchanger";
	private static ThemisEcdhKeyExchanger instance = null;
	private Crypto mCrypto;
	private long mStartTime;
	private long mEndTime;
	private AsymmetricCipherKeyPair mKeyPair = null;
	public static final int DNS_KEY_EXCHANGES_THRESHOLD = 5;
	
	private final ConnectivityEventListener mConnectivityEventListener;
	
    private Backoff mDnsKeyExchangesbackoff;
    
    private ProvisionReceiver mProvisionReceiver;
    
	/**
	 * ECDH KEY exchange related methods
	 * KeyExchange lock used to prevent the key exchange operation carry out simultaneously
	 */
    ReentrantLock mKeyExchangeLock = new ReentrantLock();
	private ThemisEcdhKeyExchanger(Context context)
	{
		ThemisEcdhKeyExchanger.sContext = context;
		mCrypto = Crypto.getInstance();
		mConnectivityEventListener = new ConnectivityEventListener();
		mDnsKeyExchangesbackoff = new Backoff();
		mProvisionReceiver = new ProvisionReceiver();
		// This subscribes to events from the constructor, so events can arrive as soon as the
		// singleton exists.
		initialize();
	}
	
    /**
     * generate the themis keys using ecdh protocol. 
     * @param serverY
     * @param serverX
     * @return SHA-256 digest of the shared secret, or null if ECDH failed
     */
    private byte[] deriveThemisKey(String serverY, String serverX)
    {
		byte themisKey[] = null;
		ECPublicKeyParameters peerPublicKey = mCrypto.getServerPublicKey(serverX, serverY);
		byte result[] = mCrypto.doECDH(mKeyPair.getPrivate(), peerPublicKey);
		if(result != null)
		{
			Log.d(TAG, "Result size:", String.valueOf(result.length));
			// a shorter shared secret is padded to 66 bytes
			if(result.length < 66)
			{
				result = Crypto.padTo66Bytes(result);
			}
			
            // Derive a hash from the shared secret
            themisKey = mCrypto.getSha256Digest(result);		
		}
		return themisKey;
    }
    
	/**
	 * The context from the first call is kept for the lifetime of the instance. Contexts passed
	 * later are ignored.
	 */
	public static synchronized ThemisEcdhKeyExchanger getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new ThemisEcdhKeyExchanger(context);
		}
		return instance;
	}
    
	private void initialize()
    {
		EventCenter.getInstance().subscribe(OMConnectivityEvent.class, mConnectivityEventListener);
		EventCenter.getInstance().subscribe(OMProvisionEvent.class, mProvisionReceiver);
    }
	
	/**
	 * Verify if the Themis Key is present in Application Preference or not
	 * @param None
	 * @return return true if themis key present else return false
	 */
	private boolean isThemisKeyAvailable()
	{
		return ApplicationPrefs.getInstance(sContext).getThemisKey() != null;
	}
	
    /**
     * Handle associated / connected event since the first key exchange will be performed with DNS.
     * After the machine wake up with an Online event, the http key exchange will be performed.
     * @param connectEvent
     */
    private void onConnectionEvent(final OMConnectivityEvent connectEvent)
    {
    	// Exchanges are triggered only when getAppActivatedState returns 2. Any other state
    	// ignores connectivity events.
    	if(ApplicationPrefs.getInstance(sContext).getAppActivatedState() == 2)
    	{
	    	KeyExchangeMode exchMode = null;
	    	switch (connectEvent.getConnectionState()) 
			{
				// ONLINE uses HTTP and CONNECTED uses DNS. Other states never start an exchange.
				case ONLINE:
				    Log.v(TAG, "Received online event...");
				    if(isThemisKeyAvailable())
				    {
				    	return;
				    }
				    exchMode = KeyExchangeMode.HTTP;
				    break;
					
				case CONNECTED:
				    Log.v(TAG, "Received associated/connected event...");
				    //make sure that themis key is not already present in the application preference,
				    //if already present then no need to do anything
				    if(isThemisKeyAvailable())
				    {
				    	return;
				    }
				    exchMode = KeyExchangeMode.DNS;
				    break;

				default:
				{
				    return;
				}
			}
	    	
	    	// Trigger the context specific key exchange
	    	generateThemisKey(exchMode);
    	}
    }
    
	/**
	 * perform key exchange with server via DNS/HTTP
     * start generating shared key via ECDH key exchange if it is the first time connection
	 * @param None
	 * @return none
	 */
	private void performECDHExchange(final KeyExchangeMode exchMode)
	{
	    if (exchMode == KeyExchangeMode.DNS) 
	    {
	    	performECDHExchangeOverDNS();
	    } 
	    else if (exchMode == KeyExchangeMode.HTTP) 
	    {
	    	performECDHExchangeOverHTTP();
	    }
	}
	

	private void performECDHExchangeOverDNS()
	{
		try
		{
			ApplicationPrefs appPref = ApplicationPrefs.getInstance(sContext);
			
			mStartTime = System.currentTimeMillis();
			long ttml = appPref.getThemisTtml("ThemisDnsKeyExchangeTtml");
			
			// DNS needs both an elapsed ttml deadline and an inactive backoff. The HTTP path
			// checks only the deadline.
			if(ThemisUtil.canInitiateAPICall(mStartTime, 0L, ttml) && !mDnsKeyExchangesbackoff.isBackOffActive())
			{
				Log.i(TAG,"performing ECDH Exchange over DNS");
				// The call time is recorded before the attempt, so the next deadline counts from
				// its start.
				appPref.setThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime", mStartTime);
				
				mDnsKeyExchangesbackoff.setLastCallTime(mStartTime);
				
				Log.d("TAG", "=========ECDHExchangeOverDNS:Start  operation at "+mStartTime+" ms=========");
				
				// A fresh P-521 pair is made on every attempt. deriveThemisKey reads mKeyPair, so
				// the pair must exist before the server answer is processed. The lock keeps
				// another exchange from replacing it in the meantime.
				mKeyPair =  mCrypto.generateKeyPair("P-521");
				
		        DnsKeyExchanger dnsKeyExchangerTask = new DnsKeyExchanger();
				
		        dnsKeyExchangerTask.performKeyExchange(sContext,(ECPublicKeyParameters) mKeyPair.getPublic());
		        
				boolean thresholdReached = false;
		        
		        if(dnsKeyExchangerTask.isSuccessful())
		        {
			        String serverX = dnsKeyExchangerTask.getPublicKeyX();
			        String serverY = dnsKeyExchangerTask.getPublicKeyY();
			        
					Log.d(TAG, "serverX Len: ", String.valueOf(serverX.length()), " serverY Len: ", String.valueOf(serverY.length()));
					// generate the themis key and store it
					byte [] thmsKey = deriveThemisKey(serverY, serverX);
					if (thmsKey != null) 
					{
					    Log.i(TAG, "Successfully derived themis key");
					    String thmsKeyStr = Crypto.toHex(thmsKey);
					    String uuid = dnsKeyExchangerTask.getCallerId();
					    saveThemisKey(new ThemisKey(thmsKeyStr, uuid));
						mDnsKeyExchangesbackoff.resetBackOff();
					}
					else
					{
					    // A failed derivation counts toward the threshold. The ttml from the
					    // server is still applied below.
					    thresholdReached = mDnsKeyExchangesbackoff.isThresholdReached(DNS_KEY_EXCHANGES_THRESHOLD);
						Log.i(TAG,"Could not derive themis key,something went wrong..");
					}
					
					long ttmlValue = dnsKeyExchangerTask.getTtml();
					if(ttmlValue != 0)
					{
						// The DNS ttml is scaled by 1000 and stored as an absolute deadline. For
						// example, a ttml of 30 becomes 30000, and a last call time of 1000000
						// gives a stored deadline of 1030000. A negative product keeps the
						// previous deadline.
						ttml = (ttmlValue) * 1000;
						if(ttml >=0)
						{
							ttml = (appPref.getThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime") + ttml);
							appPref.setThemisTtml("ThemisDnsKeyExchangeTtml", ttml);
						}
					}
					else
					{
						// Here ttmlValue is 0, so 0 is stored.
						appPref.setThemisTtml("ThemisDnsKeyExchangeTtml", ttmlValue*1000);
					}
		        }
		        else
		        {
					// The backoff starts only when isThresholdReached reports
					// DNS_KEY_EXCHANGES_THRESHOLD. A derived key resets it at the success branch
					// above.
					thresholdReached = mDnsKeyExchangesbackoff.isThresholdReached(DNS_KEY_EXCHANGES_THRESHOLD);
		        }

		        if(thresholdReached)
				{
				    Log.i("OM.Backoff","General back off started for DNS Key Exchanges");
					mDnsKeyExchangesbackoff.startBackOff(false);
				}
		        
		        mEndTime = System.currentTimeMillis();
				Log.i(TAG,"Key exchange attempt ended after ", String.valueOf(mEndTime-mStartTime), "ms");
			}
			else
			{
				Log.i(TAG,"Key exchange not performed.... as do not call seconds not over..");
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
	}
	
	private void performECDHExchangeOverHTTP()
	{
		try
		{
			// Get the current time in milli seconds
			mStartTime = System.currentTimeMillis();
			//check if ttml has elapsed or not if not, return
			long ttml = ApplicationPrefs.getInstance(sContext).getThemisTtml("ThemisRestKeyExchangeTtml");
			if(ThemisUtil.canInitiateAPICall(mStartTime, 0L, ttml))
			{
				Log.i(TAG, "performing ECDH Exchange over HTTP");
				ApplicationPrefs.getInstance(sContext).setThemisLastCallTime("ThemisRestKeyExchangeLastCallTime", mStartTime);
				
				Log.d("TAG", "=========ECDHExchangeOverHTTP:Start operation at "+mStartTime+" ms=========");
				
				mKeyPair =  mCrypto.generateKeyPair("P-521");
	
				ECPublicKeyParameters clientPublicKey = (ECPublicKeyParameters) mKeyPair.getPublic();
	
				sendHttpExchangeKeysRequest(clientPublicKey);
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
	}
	
	private ThemisKeyExchangeResponse processECDHResponse(String responseData)
	{
		try {
		    ThemisKeyExchangeResponse response = new ThemisKeyExchangeResponse();
			JSONObject jsonObject = new JSONObject(responseData);
				
			if(jsonObject.has("kx"))
			{
				String serverX = jsonObject.getString("kx");
				response.serverX = serverX;
			}
				
			if(jsonObject.has("ky"))
			{
				String serverY = jsonObject.getString("ky");
				response.serverY = serverY;
			}
				
			if(jsonObject.has("id"))
			{
			    String id = jsonObject.getString("id");
			    response.id = id;
			}
			
			if(jsonObject.has("cid"))
			{
			    String callerId = jsonObject.getString("cid");
			    response.cid = callerId;
			}
			
			if(jsonObject.has("ttml"))
			{
				// This value is multiplied by 60 here and by 1000 when stored. For example, a ttml
				// of 5 becomes 300, and 300000 is then added to the last call time.
				int ttml = jsonObject.getInt("ttml");
				ttml *= 60;
				response.ttml = ttml;
			}
			
			return response;
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		catch(Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
		
		return null;
	}

	/**
	 * processServerResponse method intend to process server response,
	 * in this method key exchange takes place.
	 * It covers the method to do ECDH key exchange between client and sever, 
	 * then represents key as Hex String and stores that key in application preference 
	 * @param responseData JSON response holding the server's public key
	 * @return none
	 */
	private void processServerResponse(final String responseData)
	{
		try
		{
			if(responseData != null && responseData.length() > 0)
			{
				byte []themisKey = null;
				ThemisKeyExchangeResponse exchangeResponse = processECDHResponse(responseData);
				// A response without an id is ignored completely, so neither the key nor the ttml
				// is updated.
				if(exchangeResponse != null && !StringUtil.isNullOrEmpty(exchangeResponse.id))
				{
					byte [] serverX  = Base64.decode(exchangeResponse.serverX, Base64.NO_WRAP);
					byte [] serverY  = Base64.decode(exchangeResponse.serverY, Base64.NO_WRAP);
	
					String serverXhex = Crypto.toHex(serverX);
					String serverYhex = Crypto.toHex(serverY);
					Log.d(TAG, "serverX Len: ", String.valueOf(serverXhex.length()), " serverY Len: ", String.valueOf(serverYhex.length()));
					// generate the themis key and store it
					themisKey = deriveThemisKey(serverYhex, serverXhex);
					if (themisKey != null) 
					{
						Log.i(TAG, "Successfully derived themis key");
						String themisKeyHexStr = Crypto.toHex(themisKey);
						
						byte[] decodeUuid  = Base64.decode(exchangeResponse.id, Base64.NO_WRAP);
						String uuid = Crypto.toHex(decodeUuid);
			
						saveThemisKey(new ThemisKey(themisKeyHexStr, uuid));
					}
					else
					{
						Log.i(TAG,"Could not derive themis key,something went wrong..");
					}
					
					mEndTime = System.currentTimeMillis();
					
					Log.d(TAG,"Key exchange attempt ended after ", String.valueOf(mEndTime-mStartTime), "ms");
					ApplicationPrefs appPref = ApplicationPrefs.getInstance(sContext);
					long ttml = exchangeResponse.ttml;
					if(ttml == 0)
					{
						appPref.setThemisTtml("ThemisRestKeyExchangeTtml", ttml*1000);
					}
					else
					{
						// The deadline is built from the REST last call time, recorded when the
						// HTTP attempt started.
						appPref.setThemisTtml("ThemisRestKeyExchangeTtml", 
								              (appPref.getThemisLastCallTime("ThemisRestKeyExchangeLastCallTime") + exchangeResponse.ttml*1000L));
					}
				}
			}
			else
			{
				Log.i(TAG, "processServerResponse:Server response is null or empty");
			}
		}
		catch(Exception ex)
		{
			Log.d(TAG, ex.getMessage());
		}
	}
	
	/**
	 * saveThemisKey method store ECDH Themis key and sleep for 3 sec
	 * @param themisKey store themis key string in application preference
	 * @return none
	 */
	private void saveThemisKey(ThemisKey themisKey) throws InterruptedException
	{
		// The key is stored only after this 3 s sleep, and the exchange thread still holds
		// mKeyExchangeLock during it. isThemisKeyAvailable stays false until then, and
		// waitForKeyExchange keeps blocking through the sleep.
		Thread.sleep(3000);
		//store the themis key in application preference
		ApplicationPrefs.getInstance(sContext).setThemisKey(themisKey);
	}
	
	/**
     * sendDnsRequest method send DNS request with user's public key in a DNS QNAME
     * @param qName
     * @return DNS response, or an empty string if none was received
     */
    private String sendDnsKeyExchangeRequest(String qName)
    {
        String response = "";
    	try
    	{
		    DNSUtil dnsUtil = new DNSUtil();
		    
		    StringBuilder responseBuilder = new StringBuilder();

			for (int i = 0; i < 5; ++i) 
			{
				// The first attempt waits 6000 ms and the other four wait 2000 ms each, up to
				// 14000 ms in total. Any non-empty response ends the loop.
				int timeout = (i == 0) ? 6000 : 2000;	// first request uses 6 sec
				Log.d(TAG, "sendDnsKeyExchangeRequest: sendDNSRequest attempt#", String.valueOf(i+1));
				dnsUtil.sendDNSRequest(qName, timeout , responseBuilder);
				if (responseBuilder.length() > 0)	
				{	// success
					break;
				}
			}
			if (responseBuilder.length() > 0)
			{
			    response = responseBuilder.toString();
			}
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, ex.getCause().toString());
    	}
        return response;
    }
    
    /** 
     * OMHttpClientHelper is a helper class for making a single key exchange HTTP request.
     */
    private class OMHttpClientHelper implements HttpCallBack 
    {
    	final static int HTTP_TIMEOUT = 60;
    	
        OMHttpClient mHttpClient = null;
        /**
         * @param userAgent, user agent of the http request.
         */
        public OMHttpClientHelper(String userAgent) 
        {
            mHttpClient = new OMHttpClient(this, userAgent);
        }
        
        public OMHttpClient getHttpClient()
        {
        	return mHttpClient;
        }
        
		@Override
		public void httpInterfaceCallback(UserRequest userRequest) 
		{
		}

		public void sendHttpRequest(String serverUrl, int requestMethod, String content, boolean isHttps)
		{
			mHttpClient.sendHttpRequest(serverUrl, requestMethod, content, isHttps, HTTP_TIMEOUT);
		}
	    
	    public void processResponse()
	    {
	        int statusCode = mHttpClient.getStatusCode();
	        // A non-200 status is only logged, so the stored ttml stays unchanged.
	        if (statusCode != HttpURLConnection.HTTP_OK) 
	        {
	            Log.e(TAG, "Received HTTP status code: ", String.valueOf(statusCode));
	        }
	        else
	        {
	        	String responseData = mHttpClient.getResponseData();
	            processServerResponse(responseData);
	        }
	    }
    }
    
	private void sendHttpExchangeKeysRequest(ECPublicKeyParameters clientKey) throws JSONException
	{
		Log.i(TAG, "sendHttpExchangeKeysRequest");
		
		Log.d(TAG, "clientX len:", String.valueOf(clientKey.getQ().getX().toBigInteger().toByteArray().length),
				" clientY len:", String.valueOf(clientKey.getQ().getY().toBigInteger().toByteArray().length));
		
		// The coordinates are below 2^521, so toByteArray gives at most 66 bytes, and fewer when
		// leading bytes are zero. Padding fixes the length at 66 before Base64.
		byte[] clientX = Crypto.padTo66Bytes(clientKey.getQ().getX().toBigInteger().toByteArray());
		byte[] clientY = Crypto.padTo66Bytes(clientKey.getQ().getY().toBigInteger().toByteArray());
		
		// Both id and cid are sent as these five zero bytes.
		byte[] zeroArr= { '\0', '\0', '\0', '\0', '\0'};
		
		String base64Xs = Base64.encodeToString(clientX, Base64.NO_WRAP);
		String base64Y = Base64.encodeToString(clientY, Base64.NO_WRAP);
		String base64Zkid = Base64.encodeToString(zeroArr, Base64.NO_WRAP);//set the id=zero value in the HTTP request.
		String base64Ckid = Base64.encodeToString(zeroArr, Base64.NO_WRAP);//set the cid=zero value in the HTTP request.
		
		JSONObject object = new JSONObject();
		try {
			object.put("kx", base64Xs);
			object.put("ky", base64Y);
			object.put("id", base64Zkid);
			object.put("cid", base64Ckid);

				String apiUrl = Config.getInstance(sContext).getKronosEcdhKeyExchangeUrl();
				String jsonBody = object.toString();
			
			OMHttpClientHelper httpClientHelper = new OMHttpClientHelper(Constants.USER_AGENT);
			httpClientHelper.getHttpClient().setContentType("application/json"); 
			httpClientHelper.sendHttpRequest(apiUrl, ECDH_REQ, jsonBody, true);
			// processResponse reads the status and body right after sendHttpRequest, on this same
			// thread, so processServerResponse runs while the key exchange lock is held.
			// httpInterfaceCallback plays no part.
			httpClientHelper.processResponse();
		} catch (JSONException e) {
			Log.e(TAG, e);
		}
	}
	
	
	private class ConnectivityEventListener extends OMEventReceiver<OMConnectivityEvent>
	{
		@Override
		public void onEvent(OMConnectivityEvent event)
		{
			if (event != null)
			{
				onConnectionEvent(event);
			}
		}
	}

	/**
	 * process the provisioning event
	 */
	private class ProvisionReceiver  extends OMEventReceiver<OMProvisionEvent>
	{
		@Override
		public void onEvent(OMProvisionEvent event)
		{
			ProvisionManager.ProvisionOperationState state = event.getOperationState();
			ProvisionManager.ProvisionResult result = event.getResult();
			boolean isStartup = event.isStartUp();
			// Only a successful provision that did not run at startup triggers HTTP. A startup
			// provision relies on connectivity events instead.
			if(state == ProvisionManager.ProvisionOperationState.PROVISION_COMPLETED && result == ProvisionManager.ProvisionResult.SUCCESS && !isStartup)
			{
				if(ApplicationPrefs.getInstance(sContext).getAppActivatedState() == 2 && !isThemisKeyAvailable())
				{
					Log.i(TAG, "Provision Completed, Perform Key exchanges through http");
					// Start Key Exchange Over HTTP
					generateThemisKey(KeyExchangeMode.HTTP);
				}
			}
		}
	}

	/**
	 * generate a themis key using ECDH key exchange 
	 */
	public void generateThemisKey(final KeyExchangeMode exchMode)
	{
		try
		{
			// Each call starts its own thread and returns at once. The lock and the stored key
			// decide whether any work is done.
			iPassThread thread = new iPassThread(new Runnable()
			{
				@Override
				public void run()
				{
					boolean lockAcquired = false;
					
					try
					{
						Log.i(TAG,"performECDHExchange via "+ exchMode.toString());
						
						// check again for themis key, it may have been
						// stored since this exchange was queued
						if (ApplicationPrefs.getInstance(sContext).getThemisKey() != null)
						{
							Log.i(TAG, "Key already present..., exiting.");
							return;
						}						
						
						Log.i(TAG, "Trying to acquire key exchange lock");
						// tryLock does not wait, so a request that arrives while another exchange
						// holds the lock is dropped rather than queued. Retries depend on later
						// connectivity or provisioning events, or on initiateKeyExchange.
						lockAcquired = mKeyExchangeLock.tryLock();
						if(lockAcquired)
						{
							Log.i(TAG, "Acquired key exchange lock");
							performECDHExchange(exchMode);
						}
						else
						{
							Log.i(TAG, "Failed to acquire key exchange lock");
						}
					}
					catch(Exception ex)
					{
						Log.e(TAG,ex.getMessage());
					}
					finally
					{
						// The lock is released only if this thread took it, since unlock on an
						// unheld ReentrantLock throws.
						if(lockAcquired)
						{
							Log.i(TAG, "Unlocking key exchange lock");
							mKeyExchangeLock.unlock();
							Log.i(TAG, "Unlocked key exchange lock");
						}
					}
				}
			}, "OM.ThemisKeyExchange");
			thread.start();
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
	}	
	
	public ThemisKey getStoredThemisKey()
	{
		ThemisKey key = null;
		try
		{
			key = ApplicationPrefs.getInstance(sContext).getThemisKey();
			// The key is returned even when its key or uuid is null, so callers must check both.
			if(key == null || key.get_key() == null || key.get_uuid() == null)
			{
				Log.i(TAG,"Themis key or uuid is not available");
			}
		}
		catch(Exception ex)
		{
			Log.e(TAG,ex.getMessage());
		}
		return key;
	}
	
    public synchronized void initiateKeyExchange()
    {
    	if(isThemisKeyAvailable())
    	{
    		return;
    	}
    	KeyExchangeMode exchMode = null;
    	ConnectionManagerSM connMgr = ConnectionManagerSM.getInstance(sContext);
    	// Association is checked first, so a connection that is both associated and online uses
    	// DNS.
    	if(connMgr.isAssociated())
    	{
    		exchMode = KeyExchangeMode.DNS;
    	}
    	else if(connMgr.isOnline())
    	{
    		exchMode = KeyExchangeMode.HTTP;
    	}
    	else
    	{
    		return;
    	}
    	generateThemisKey(exchMode);
    }
    
	public synchronized void renewThemisKey()
    {
		// The key is deleted first so that initiateKeyExchange does not return early. With no
		// connection, the key stays deleted until a later event.
		ApplicationPrefs.getInstance(sContext).deleteThemisKey();
		initiateKeyExchange();
    }
    
	public void waitForKeyExchange(final int timeout)
    {
    	Log.d(TAG,"waitForKeyExchange entered");
    	
    	try
    	{
	    	// This takes the lock only to learn that no exchange is running, then releases it in
	    	// finally. On timeout it returns anyway, so callers must still check for a stored key.
	    	if(mKeyExchangeLock.tryLock(timeout, TimeUnit.MILLISECONDS))
	    	{
	    		Log.i(TAG,"waitForKeyExchange: got the lock,key exchange is not in progress now..");
	    	}
	    	else
	    	{
	    		Log.i(TAG,"waitForKeyExchange:Timeout, cannot aquire lock, key exchange still in progress..");
	    	}
    	}
    	catch(InterruptedException e)
    	{
    		Log.e(TAG, "waitForKeyExchange: ",e.getMessage());
    	}
    	catch(Exception ex)
    	{
    		Log.e(TAG, "waitForKeyExchange: ",ex.getMessage());
    	}
    	finally
    	{
    		if(mKeyExchangeLock.isHeldByCurrentThread())
    		{
    			mKeyExchangeLock.unlock();
    		}
    	}
    	Log.d(TAG,"waitForKeyExchange exiting");
    }
}
