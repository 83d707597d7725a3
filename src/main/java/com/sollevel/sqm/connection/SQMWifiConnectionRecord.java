/*
 * Builds the XML upload text for a Wi-Fi connection record from attributes held by the base
 * record. getFormattedRecord wraps common fields, Wi-Fi fields, the location class and link
 * details in a wifi element. It then adds client, company, SDK, stage and index elements and an
 * optional geoLocation element, and places all of it inside a connection element between the base
 * header and footer.
 */
package com.sollevel.sqm.connection;

import android.content.Context;

import com.sollevel.data.UserPref;
import com.sollevel.osplugin.location.LocationUtil;
import com.sollevel.util.StringUtil;

class SQMWifiConnectionRecord extends SQMConnectionRecord {

  private static final long serialVersionUID = -3066149848626509081L;

  /**
   * Attributes are appended in this fixed order; gisReplyMessage goes through addRawAttribute
   * instead of addAttribute.
   */
  private String FormatWiFiConnectionFields()
  {
    StringBuffer sb = new StringBuffer(1000);
    addAttribute(sb, "loginString");
    addAttribute(sb, "clientMacAddress");
    addAttribute(sb, "accessPointMacAddress");
    addAttribute(sb, "ssid");
    addAttribute(sb, "locationDescription");
    addAttribute(sb, "locationGroupId");
    addAttribute(sb, "locationId");
    addAttribute(sb, "loginUrl");
    addAttribute(sb, "securityMode");
    addAttribute(sb, "accessProcedure");
    addAttribute(sb, "authMethod");
    addAttribute(sb, "directoryId");
    addAttribute(sb, "signalStrength");
    addRawAttribute(sb, "gisReplyMessage");
    return sb.toString();
  }

  private String formatGeoLocationConnectionFields()
  {
    StringBuffer sb = new StringBuffer(1000);
    addAttribute(sb, "latlong");
    addAttribute(sb, "source");
    return sb.toString();
  }

  private String getLocClassAttribute()
  {
    StringBuffer sb = new StringBuffer(1000);
    addAttribute(sb, "locClass");
    return sb.toString();
  }

  /**
   * linkSpeed is always passed on, while frequency is added only when its value is non-null and
   * non-empty.
   */
  private String getWiFiDetailsAttribute()
  {
    StringBuffer sb = new StringBuffer(1000);
    addAttribute(sb, "linkSpeed");
    if (!StringUtil.isNullOrEmpty(getAttribute("frequency")))
    {
      addAttribute(sb, "frequency");
    }
    return sb.toString();
  }

  /**
   * Emits the geoLocation element only when some location provider is enabled, accessProcedure is
   * non-empty and the geo fields produced text; e.g. with every provider off it returns an empty
   * string even if latlong is set.
   */
  private String prepareLocationBlob(Context context, String accessProcedure)
  {
    String geoFields = formatGeoLocationConnectionFields();
    if (LocationUtil.isAnyProviderEnabled(context)
        && !StringUtil.isNullOrEmpty(accessProcedure)
        && !StringUtil.isNullOrEmpty(geoFields))
    {
      return String.format("<geoLocation>\n%s</geoLocation>\n", geoFields);
    }
    return "";
  }

  public String getFormattedRecord(Context context)
  {
    String commonFields =  formatCommonConnectionFields();
    String WiFiFields = FormatWiFiConnectionFields();
    String accessProcedure = getAttribute("accessProcedure");
    String wifiBlob = String.format(" <wifi>\n%s%s%s%s</wifi>\n", commonFields, WiFiFields, getLocClassAttribute(), getWiFiDetailsAttribute());

    // The timestamp comes from the user preferences, not from this record's attributes.
    String clientId = String.format(" <clientId timestamp=\"%s\">%s</clientId>\n", UserPref.getInstance(context).getClientIDTimestamp(), getAttribute("clientId"));
    String companyId = String.format(" <companyId>%s</companyId>\n", getAttribute("companyid"));
    String sdkVersion = String.format(" <sdkVersion>%s</sdkVersion>\n", getAttribute("sdkVersion"));
    String indexAndStage = String.format(" <stage>%s</stage><index>%s</index>\n", getAttribute("stage"), getAttribute("index"));
    String locationBlob = prepareLocationBlob(context, accessProcedure);

    String connectionBlob = String.format("<connection>%s%s%s%s%s%s</connection>\n\n", clientId, companyId, sdkVersion, indexAndStage, wifiBlob, locationBlob);
    return getXMLHeader() + connectionBlob + getXMLFooter();
  }
}
