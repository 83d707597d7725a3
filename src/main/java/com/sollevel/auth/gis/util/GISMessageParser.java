package com.sollevel.auth.gis.util;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

/** 
 * Collects information from a GIS data structure and populates a GISMessage object with that information.
 */

public class GISMessageParser
{		
	private static final String kCommentStart = "<!--";
	private static final String kCommentEnd = "-->";
	private static final String TAG = "OM.GISMessageParser";
	
	protected static final String REPLY_MESSAGE_TAG = "ReplyMessage";
	protected static final String kGISStart = "<WISPAccessGatewayParam";
	protected static final String kGISEnd = "</WISPAccessGatewayParam";

	/**
	 * Parsing state: every helper below reads from the front of this string and shortens it. One
	 * parser instance therefore handles one text at a time, and the helpers only make sense in the
	 * order parse calls them.
	 */
	protected String buffer = null;
	protected GISMessage mMessage;
	protected String mMessageName = "";
	
	/**
	 * Takes the characters before the next whitespace or '>' and removes them from buffer, e.g.
	 * "LoginURL>x" gives "LoginURL" and leaves ">x". Returns "" and consumes nothing when buffer
	 * is empty or starts with a stop character.
	 */
	private String nextString() 
	{
		int offset;
		
		for (offset = 0; buffer.length() - offset > 0 &&
				!Character.isWhitespace(buffer.charAt(offset)) &&
				buffer.charAt(offset) != '>'; ++offset);
				
		if (offset == 0)
		{
			return("");
		}
			
		String ret = buffer.substring(0, offset);
		buffer = buffer.substring(offset);
		
		return(ret);
	}

	/**
	 * Takes everything before the first ch and leaves ch in buffer; if ch never occurs, the whole
	 * buffer is taken.
	 */
	private String stringToChar(char ch) 
	{	
		int offset;
			
		for (offset = 0; buffer.length() - offset > 0 &&
				buffer.charAt(offset) != ch; ++offset);
				
		if (offset == 0)
		{
			return("");
		}
			
		String ret = buffer.substring(0, offset);
		buffer = buffer.substring(offset);
		
		return(ret);
	}
	
	public GISMessageParser()
	{
		initialize();
	}
	
	/**
	 * @return the mMessageName
	 */
	public String GetGISMessageName()
	{
		return mMessageName;
	}

	/** 
	 * Remove HTML escapes without stripping the message altogether.
	 * 
	 * @param strString = Original message
	 * @return			= New message with escape characters removed
	 */
	String StripEscapeChars(String strString)
	{
		String ret = strString;

		// There are multiple representations for left and right characters:
		ret = ret.replace("&lt;", "<");
		ret = ret.replace("&#60", "<");
		ret = ret.replace("&#x3C", "<");
		ret = ret.replace("&#x3c", "<");

		ret = ret.replace("&gt;", ">");
		ret = ret.replace("&#62", ">");
		ret = ret.replace("&#x3E", ">");
		ret = ret.replace("&#x3e", ">");

		// Multiple apostrophes:
		ret = ret.replace("&apos;", "'");
		ret = ret.replace("&#39", "'");
		ret = ret.replace("&#x27", "'");
		
		ret = ret.replace("&quot;", "\"");
		ret = ret.replace("&#34", "\"");
		ret = ret.replace("&#x22", "\"");
		
		// Ampersand is handled last, so that decoded ampersands are not decoded again:
		ret = ret.replace("&amp;", "&#38");
		// "&amp;" was first rewritten to "&#38", so all three ampersand spellings end in one
		// replacement. "&amp;lt;" becomes "&lt;" and stays that way.
		ret = ret.replace("&#x26", "&");
		ret = ret.replace("&#38", "&");
		
		return(ret);	
	}

	/**
	 * Consumes the given string from the start of the buffer if it matches.
	 */
	protected Boolean compareBuffer(String string) 
	{
		Boolean ret = true;
		int bufferLength = buffer.length();
		int searchLength = string.length();
		
		// An empty buffer never matches, not even an empty string. An empty string matches any
		// other buffer and consumes nothing.
		if( bufferLength <= 0) 
		{
			return(false);
		}
			
		if (searchLength <= bufferLength)
		{			
			if (searchLength > 0 && !buffer.startsWith(string))
			{
				ret = false;
			}
			else 
			{
				buffer = buffer.substring(searchLength);
			}
		}	
		else 
		{
			// When the buffer is shorter than the search string, a buffer that is a prefix of it
			// counts as a match and is emptied. For example, "</WISP" matches kGISEnd, so text cut
			// off mid-tag ends parsing as if the tag were complete.
			if (!string.startsWith(buffer))
			{
				ret = false;
			}
			else
			{
				buffer = "";
			}
		}
		
		return(ret);
	}

	/**
	 * Extracts the WISPAccessGatewayParam section from the text.
	 * 
	 * @param text
	 * @return
	 */
	String extractWISPrTags(String text)
	{	
		if (StringUtil.isNullOrEmpty(text)) 
		{								// check if the text is null or empty
			return "";
		}
		
		int startTag = text.indexOf(kGISStart);
		
		if(startTag < 0) 
		{
			return "";
		}
			
		startTag = text.indexOf('<', startTag);
		
		if(startTag < 0) 
		{
			return "";
		}
		               
		int endTag = text.indexOf(kGISEnd, startTag + 1);
		
		if(endTag < 0) 
		{
			return "";
		}
		
		// The extra 1 takes the character after the end tag name, which in well-formed input is
		// its '>'.
		return text.substring(startTag, endTag + kGISEnd.length() + 1);
	}
	
	/**
	 * @return the mMessage
	 */
	public GISMessage getGISMessage()
	{
		return mMessage;
	}

	protected void initialize()
	{	
		mMessage = new GISMessage();
	}

	public boolean parse(String text) 
	{
		boolean ret = false;
		
		try
		{
			Log.i(TAG, "Start GISMessageParser.Parse");
			
			if(text == null || text == "") 
			{
				return ret;
			}
				
			int startTag = text.indexOf(kGISStart);
			
			if(startTag < 0) 
			{
				Log.i(TAG, "Start Tag not found");
				return ret;
			}
			
			buffer = text.substring(startTag);			
			ret = false;

			// Iterate through every tag in the document:

			while (!ret && buffer.length() > 0) 
			{
				if(compareBuffer(kGISStart)) 
				{
					skipWhitespace();
					skipPastChar('>'); // Skip document opening tag 
					skipInnerspace();

					if(!compareBuffer("<")) 
					{
						return ret;
					}
						
					String tagName = nextString();
					
					if(tagName.length() <= 0) 
					{
						return ret;
					}
					
					// The first child of WISPAccessGatewayParam names the message; its own
					// children are the fields.
					mMessageName = tagName;
					skipWhitespace();
					if(!compareBuffer(">")) 
					{
						return ret;
					}
						
					skipInnerspace();
					String endTag = "</" + tagName;
					String tagValue = "";
					
					// A successful compareBuffer(endTag) consumes "</" plus the message name and
					// leaves its '>' for the check below.
					while (buffer.length() > 0 && !compareBuffer(endTag)) 
					{
						if(compareBuffer("<")) 
						{
							tagName = nextString();
							
							if(tagName.length() > 0) 
							{
								skipWhitespace();
								
								if (compareBuffer("/>"))
								{
									// Empty tag written as "<tag />":
									setGISTagValue((StripEscapeChars(tagName)), "");
								}
								else if (compareBuffer(">")) 
								{
									// The content of the (not empty) current tag will be aggregated in this string...
									tagValue = "";
									
									// Now collect text and CDATA sections as the content of our current tag:
									while(buffer.length() > 0 && !compareBuffer("</") && tagValue == "") 
									{
										String leadingTagValue = this.stringToChar('<');
										
										if (leadingTagValue.length() > 0)
										{
											tagValue = tagValue + StripEscapeChars(leadingTagValue);
										}
										
										// CDATA within a tag value:
										if (this.compareBuffer("<![CDATA["))
										{
											// Get all the data up to the CDATA closing structure:
											tagValue = tagValue + this.stringToChar(']');
											
											// Now unescape all XML characters:
											tagValue = StripEscapeChars(tagValue);
											
											// Now skip over the "]]>" closing structure, to reveal the 
											// next start tag wherever it is:
											this.skipPastChar('>');
										}
										else if (leadingTagValue.length() == 0)
										{
											// Other markup before the value, such as a comment or a
											// nested tag, is skipped:
											this.skipPastChar('>');
										}
									}
									
									// Empty values are not stored, so the field keeps its default
									// (Delay stays -1).
									if(tagValue.length() > 0) 
									{
										setGISTagValue(tagName, (tagValue.trim()));
									}
									// Consumes the rest of the closing tag, whose "</" the loop
									// condition already took.
									skipPastChar('>');
								}
							}
						}
						else 
						{
							// Text outside the child tags is skipped:
							buffer = buffer.substring(1);
						}
						skipInnerspace();
					}
					
					// Only here does ret become true: the message element must close and the
					// WISPAccessGatewayParam end tag must follow. Otherwise scanning goes on for
					// another start tag, and fields already set stay in mMessage.
					if(compareBuffer(">")) 
					{
						skipInnerspace();
						
						if(compareBuffer(kGISEnd)) 
						{
							ret = true;
							continue;
						}
					}				
				}
				else 
				{
					buffer = buffer.substring(1);
				}
			}
			Log.i(TAG, "End GISMessageParser.Parse");
		}	
		catch (Exception exp)
		{
			// This is reached when, among other cases, Delay, MessageType or ResponseCode is not
			// an integer, since setGISTagValue lets NumberFormatException through.
			Log.e(TAG, "Exception: " + exp.getMessage());
			return false;
		}	
		return(ret);
	}
	
	/**
	 * Tag names match case-insensitively. Unknown tags are ignored, and a repeated tag overwrites
	 * the earlier value.
	 */
	protected void setGISTagValue(String tagName, String tagValue) 
	{		
		Log.i(TAG, "GIS Tag Name: " + tagName + " GIS Tag value:" + tagValue);
		
		if(tagName.equalsIgnoreCase("AccessProcedure")) 
		{
			mMessage.setAccessProcedure(tagValue);
		}
		else if(tagName.equalsIgnoreCase("AccessLocation")) 
		{
			mMessage.setAccessLocation(tagValue);
		}
		else if(tagName.equalsIgnoreCase("LocationName")) 
		{
			mMessage.setLocationName(tagValue);
		}
		else if(tagName.equalsIgnoreCase("LoginURL")) 
		{
			mMessage.setLoginURL(tagValue);
		}
		else if(tagName.equalsIgnoreCase("AbortLoginURL")) 
		{
			mMessage.setAbortLoginURL(tagValue);
		}
		else if(tagName.equalsIgnoreCase("LoginResultsURL")) 
		{
			mMessage.setLoginResultsURL(tagValue);
		}
		else if(tagName.equalsIgnoreCase("NextURL")) 
		{
			mMessage.setNextURL(tagValue);
		}
		else if(tagName.equalsIgnoreCase("LogoffURL")) 
		{
			mMessage.setLogoffURL(tagValue);
		}
		else if(tagName.equalsIgnoreCase("Delay")) 
		{
			int delay = Integer.parseInt(tagValue.trim());
			mMessage.setDelay(delay);
		}
		else if(tagName.equalsIgnoreCase("MessageType")) 
		{
			int messageType = Integer.parseInt(tagValue.trim());
			mMessage.setMessageType(messageType);
		}
		else if(tagName.equalsIgnoreCase("ResponseCode")) 
		{
			int responseCode = Integer.parseInt(tagValue.trim());
			mMessage.setResponseCode(responseCode);
		}
		else if(tagName.equalsIgnoreCase("RedirectionURL")) 
		{
			mMessage.setRedirectionURL(tagValue);
		}
		else if (tagName.equalsIgnoreCase(REPLY_MESSAGE_TAG)) {
			mMessage.setReplyMessage(tagValue);
		}
	}

	/**
	 * Repeats until a pass removes neither a comment nor whitespace, so comments and whitespace in
	 * any mix are skipped.
	 */
	protected void skipInnerspace()
	{
		boolean bFound = false;

		do
		{
			bFound = false;

			if (compareBuffer(kCommentStart)) 
			{
				bFound = true;
				while (!compareBuffer(kCommentEnd))
				{
					buffer = buffer.substring(1);
				}
			}

			if (skipWhitespace()) 
			{
				bFound = true;
			}

		} while (bFound == true && buffer.length() > 0);
	}

	/**
	 * Consumes up to and including the first ch; without one, it empties the buffer.
	 */
	protected void skipPastChar(char ch) 
	{
		if(buffer.length() <= 0) 
		{
			return;
		}
			
		while(buffer.length() > 0 && buffer.charAt(0) != ch) 
		{
			buffer = buffer.substring(1);
		}
		
		if(buffer.length() > 0) 
		{
			buffer = buffer.substring(1);
		}
	}

	/**
	 * Reports whether anything was removed, which skipInnerspace uses to decide whether to loop
	 * again.
	 */
	protected Boolean skipWhitespace() 
	{
		boolean ret = false;
		
		while (buffer.length() > 0 && Character.isWhitespace(buffer.charAt(0)))
		{
			buffer = buffer.substring(1);
			ret = true;
		}
		
		return(ret);
	}

	@Override
	public String toString() {
		if (mMessage != null) {
			return mMessage.toString();
		}
		return "";
	}
}
