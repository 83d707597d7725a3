/*
 * Percent-encodes the query and fragment of a full URL; the part before them only has its spaces
 * replaced. encodeUrl splits the URL at the first "?" and the last "#". It sends the query to
 * encodeQueryString, which rebuilds the key/value pairs in their original order. Each key, value
 * and fragment goes through decodeEncode. isURLEncoded only checks whether java.net.URI accepts
 * the string.
 */
package com.sollevel.http;

import com.sollevel.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class IPassURLEncoder {
	private final String TAG = "IPassURLEncoder";
	
	private class  QueryData {
		String Key;
		String value;
	};
	
	/**
	 * Decodes before encoding so text that is already percent-encoded comes out encoded once, not
	 * twice. For example, "a%20b" decodes to "a b" and then encodes to "a+b". If decoding throws,
	 * for example on a stray "%", the raw text is encoded as it is.
	 */
	private String decodeEncode(String aString) {
		String result = aString, tempStr;
		tempStr = result;
		try {
			tempStr = URLDecoder.decode(result, "UTF-8");
			result = tempStr;
		} catch (Exception ex1) {
			// no need to log this
		}
		try {
			tempStr = URLEncoder.encode(result, "UTF-8");
			result = tempStr;
		} catch (UnsupportedEncodingException ex2) {
			Log.e(TAG, ex2.getMessage().toString());
		}
		return result;
	}

	private String encodeQueryString(String queryStr) {
		StringBuilder encodedStr = new StringBuilder();
		int mapKey = 0, i = 0;
		String[] queryAParts = queryStr.split("&");
		String[] keyValue;

		// Creating query map
		Map<Integer, QueryData> queryMap = new LinkedHashMap<Integer, QueryData>();
		// A part with no "=" is joined back onto the previous value with its "&" restored. For
		// example, "q=a&b&x=1" gives q="a&b" and x="1", which is later written as q=a%26b. A
		// leading part with no "=" becomes a key whose value is null.
		for (i = 0; i < queryAParts.length; i++) {
			// if "=" not found, it means its an encoded value
			if (queryAParts[i].indexOf("=") == -1) {
				if (mapKey > 0) {
					// The last entry added sits at mapKey-1, so the counter steps back to reach it
					// and then steps forward again.
					mapKey--;
					QueryData value = queryMap.get(mapKey);
					value.value = value.value + "&" + queryAParts[i];
					queryMap.put(mapKey, value);
					mapKey++;
					continue;
				} else {
					QueryData newData = new QueryData();
					newData.Key = queryAParts[i];
					newData.value = null;
					queryMap.put(mapKey++, newData);
					continue;
				}
			}
			// Limit 2 keeps any later "=" inside the value, so "t=a=b" gives the value "a=b".
			keyValue = queryAParts[i].split("=", 2);
			String strValue = (keyValue.length > 1) ? keyValue[1] : "";
			QueryData newData = new QueryData();
			newData.Key = keyValue[0];
			newData.value = strValue;
			queryMap.put(mapKey++, newData);

		}
		for (Map.Entry<Integer, QueryData> entry : queryMap.entrySet()) {
			try {
				String strKey = decodeEncode(entry.getValue().Key), strVal = null;
				if (entry.getValue().value != null) {
					strVal = decodeEncode(entry.getValue().value);
				}
				if (encodedStr.length() != 0) {
					strKey = "&" + strKey;

				}
				encodedStr.append(strKey);
				// A null value means the part had no "=", so only the key is written.
				if (strVal != null) {
					encodedStr.append("=" + strVal);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage().toString());
			}
		}
		return encodedStr.toString();
	}

	public String encodeUrl(String fullUrl) {

		StringBuilder encodedURL = new StringBuilder();
		String urlStr = "", queryStr = null, fragmentStr = null;
		String result = "";

		try {
			int indexPop = fullUrl.indexOf("?");
			int indexHash = fullUrl.lastIndexOf("#");

			// A "?" at position 0 is not treated as a query. A "#" that comes before the "?" is
			// not a fragment either, so the rest of the URL after "?" is handled as the query.
			if (indexPop > 0 && indexHash > indexPop) {

				urlStr = fullUrl.substring(0, indexPop);
				queryStr = fullUrl.substring(indexPop + 1, indexHash);
				fragmentStr = fullUrl.substring(indexHash + 1);
			} else {
				if (indexPop > 0) {
					urlStr = fullUrl.substring(0, indexPop);
					queryStr = fullUrl.substring(indexPop + 1);
				} else {
					if (indexHash > 0) {
						urlStr = fullUrl.substring(0, indexHash);
						fragmentStr = fullUrl.substring(indexHash + 1);
					} else {
						urlStr = fullUrl;
					}
				}
			}

			// URL
			encodedURL.append(urlStr);

			// PARAMETER
			if (queryStr != null) {
				String tempStr = encodeQueryString(queryStr);
				// URLEncoder writes spaces as "+". A literal "+" was already turned into "%2B", so
				// this replacement only changes spaces.
				encodedURL.append("?" + ((tempStr != null) ? tempStr.replaceAll("\\+", "%20") : tempStr));
			}
			// REFERENCE
			if (fragmentStr != null) {
				encodedURL.append("#" + decodeEncode(fragmentStr));
			}
			result = encodedURL.toString();
			// Spaces in the part before "?" or "#" were never encoded, so this is the step that
			// converts them.
			result = result.replaceAll(" ", "%20");

		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage().toString());
		}
		return result;
	}
	
	/**
	 * Returns true whenever java.net.URI can parse the string. For example, a raw space makes it
	 * return false.
	 */
	public boolean isURLEncoded(String url) {
		Boolean result = true;
		try {
			new URI(url);
		} catch (URISyntaxException e) {
			result = false;
		}
		
		return result;
	}
}
