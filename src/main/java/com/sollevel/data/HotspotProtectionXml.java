/*
 * Turns a hotspot protection file into calls on IVpnConfig as the pull parser walks it. The root
 * element's attributes report whether protection is on and whether the gateway list is overridden,
 * and DefaultConnectLevel reports the level and whether it may be changed. Each Gateway start tag
 * builds a Gateway object, which its Resource child fills in and which is handed over at the
 * gateway's end tag. Gateways therefore reach the config one at a time, in document order. A flag
 * counts as set only for "yes" or "true" in any case, so a missing attribute reads as false.
 */
package com.sollevel.data;

import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a hotspot protection (VPN) file, e.g.
 * <pre>
 * &lt;HotspotProtection enabled="yes" overrideGatewayList="yes"&gt;
 *   &lt;DefaultConnectLevel level="2" allowModify="yes"/&gt;
 *   &lt;Gateways&gt;
 *     &lt;Gateway hostname="vpn1.example.net" countryCode="DE" default="yes"&gt;
 *       &lt;Resource id="gw_de" file="gateways" UseDefault="no"&gt;Germany&lt;/Resource&gt;
 *     &lt;/Gateway&gt;
 *   &lt;/Gateways&gt;
 * &lt;/HotspotProtection&gt;
 * </pre>
 * and hands what it finds to the VPN configuration.
 */
public class HotspotProtectionXml extends XmlConfig
{
	private static final String HOTSPOT_PROTECTION = "HotspotProtection";
	private static final String DEFAULT_CONNECT_LEVEL = "DefaultConnectLevel";
	private static final String GATEWAYS = "Gateways";
	private static final String GATEWAY = "Gateway";
	private static final String RESOURCE = "Resource";

	private final String[] ROOT_PATH = {HOTSPOT_PROTECTION};
	private final String[] LEVEL_PATH = {HOTSPOT_PROTECTION, DEFAULT_CONNECT_LEVEL};
	private final String[] GATEWAY_PATH = {HOTSPOT_PROTECTION, GATEWAYS, GATEWAY};
	private final String[] RESOURCE_PATH = {HOTSPOT_PROTECTION, GATEWAYS, GATEWAY, RESOURCE};

	private final IVpnConfig mVpnConfig;
	/**
	 * The gateway between its start and end tags; null before the first one and after each is
	 * handed over.
	 */
	private Gateway mGateway;

	/**
	 * Told what the file holds, in document order.
	 */
	public interface IVpnConfig
	{
		void onHotspotProtection(boolean enabled);

		void onOverrideGatewayList(boolean override);

		void onDefaultConnectLevel(int level, boolean allowModify);

		void addGateway(Gateway gateway);
	}

	public HotspotProtectionXml(IVpnConfig vpnConfig)
	{
		mVpnConfig = vpnConfig;
	}

	/**
	 * A missing attribute arrives as null, and equalsIgnoreCase(null) is false, so absent flags
	 * read as off.
	 */
	private static boolean isYes(String value)
	{
		return "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		if (parser.getEventType() == XmlPullParser.START_TAG)
		{
			// Paths are matched from the root, so a Gateway or Resource anywhere other than under
			// HotspotProtection/Gateways is ignored.
			if (isCurrentPath(ROOT_PATH))
			{
				mVpnConfig.onHotspotProtection(isYes(parser.getAttributeValue(null, "enabled")));
				mVpnConfig.onOverrideGatewayList(isYes(parser.getAttributeValue(null, "overrideGatewayList")));
			}
			else if (isCurrentPath(LEVEL_PATH))
			{
				mVpnConfig.onDefaultConnectLevel(NumberUtil.getInteger(parser.getAttributeValue(null, "level")),
						isYes(parser.getAttributeValue(null, "allowModify")));
			}
			else if (isCurrentPath(GATEWAY_PATH))
			{
				// Hostname and country code go through StringUtil.null2Empty, while the resource
				// id and file below are passed on just as the parser returns them, which is null
				// when absent.
				mGateway = new Gateway(StringUtil.null2Empty(parser.getAttributeValue(null, "hostname")),
						StringUtil.null2Empty(parser.getAttributeValue(null, "countryCode")),
						isYes(parser.getAttributeValue(null, "default")));
			}
			else if (isCurrentPath(RESOURCE_PATH) && mGateway != null)
			{
				// The Resource start tag sets the id, file and default flag; its text is only
				// complete at the end tag, where it becomes the display text.
				mGateway.setResource(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "file"),
						useDefaultResourceValue(parser));
			}
		}
		else if (parser.getEventType() == XmlPullParser.END_TAG)
		{
			if (isCurrentPath(RESOURCE_PATH) && mGateway != null)
			{
				mGateway.setDefaultDisplayText(getText());
			}
			else if (isCurrentPath(GATEWAY_PATH) && mGateway != null)
			{
				// The gateway is handed over only at its end tag, after its resource and text are
				// set; clearing it stops a stray Resource from touching a gateway already given to
				// the config.
				mVpnConfig.addGateway(mGateway);
				mGateway = null;
			}
		}
		return true;
	}
}
