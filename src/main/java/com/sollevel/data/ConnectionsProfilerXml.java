/*
 * Reads the connections profiler XML configuration one parser event at a time and builds a
 * ConnectionQualityProfile, plus lists of download and upload server URLs. Start tags are matched
 * by their element path from the root and create applications, score ranges, weighted parameters
 * with their grades, and speed test limits. End tags finish objects begun at a start tag: they
 * attach element text as a download resource, or commit the current parameter once its grades
 * close. State is carried between events in mParam, so a Param start must come before its Grade
 * elements and its closing Grades element. Callers read the results through the getters once
 * parsing is done.
 */
package com.sollevel.data;

import com.sollevel.data.Param.QosParamType;
import com.sollevel.util.Log;
import com.sollevel.util.NumberUtil;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConnectionsProfilerXml extends XmlConfig
{
    final public static OMFilename FILENAME = new OMFilename("ConnectionsProfiler", "XML");

    public static final String TAG = "OM.ConnectionProfiler";

    /**
     * Starts false and changes only when a MonitorQuality start tag is parsed.
     */
    private boolean mIsManualTestEnabled;

    /*
     * QoS measurement units
     */
    public enum QosUnit
    {
        NONE, 
        MEGABITSPERSEC, 
        MILLISEC, 
        PERCENT
    }

    /*
     * QoS Test types
     */ 
    public enum TestType
    {
        Auto,
        Manual,
        Mini,
        Full
    }

    enum RangeType
    {
        EXCELLENT,
        GOOD,
        FAIR,
        POOR
    }

    public enum ApplicationType
    {
        NONE,
        EMAIL,
        WEBBROWSING,
        VOICE,
        VIDEO
    }

    /**
     * Param currently being built: created at a Param start tag, filled by its Grade elements, and
     * added to the profile's parameter list only when the enclosing Grades element closes.
     */
    private Param mParam = null;

    /**
     * Holds every application, range, parameter and test setting parsed; getQualityProfile returns
     * this same object, so callers see anything added to it later.
     */
    ConnectionQualityProfile mQualityProfile = new ConnectionQualityProfile();

    private final String CONNECTIONS_PROFILER = "ConnectionsProfiler";
    private final String MONITORQUALITY = "MonitorQuality";
    private final String ENABLEMANUALTEST= "EnableManualTest";
    private final String PROFILERPROPERTIES= "ProfilerProperties";
    private final String QUALITY= "Quality";
    private final String APPLICATIONS= "Applications";
    private final String APPLICATION= "Application";
    private final String TYPE= "Type";
    private final String MINDOWNLOADKILOBITSPERSECOND= "MinDownloadKilobitsPerSecond";
    private final String MINUPLOADKILOBITSPERSECOND= "MinUploadKilobitsPerSecond";
    private final String MAXPKTLOSSPERCENT= "MaxPktLossPercent";
    private final String MAXLATENCYMS= "MaxLatencyMS";
    private final String RANGE= "Range";
    private final String VALUE= "Value";
    private final String MINSCORE= "MinScore";
    private final String PARAMS= "Params";
    private final String PARAM= "Param";
    private final String GRADES= "Grades";
    private final String GRADE= "Grade";
    private final String SCORE = "Score";
    private final String UNIT = "Unit";
    private final String WEIGHT= "Weight";
    private final String MINTHRESHOLD= "MinThreshold";
    private final String SPEEDTESTCONFIG= "SpeedTestConfig";
    private final String PROVIDERS= "Providers";
    private final String HTTP= "HTTP";
    private final String DOWNLOADSERVERS= "DownloadServers";
    private final String SERVER= "Server";
    private final String URL= "URL";
    private final String UPLOADSERVERS= "UploadServers";
    private final String AUTOTEST= "AutoTest";
    private final String MANUALTEST= "ManualTest";
    private final String MINITEST= "MiniTest";
    private final String FULLTEST= "FullTest";
    private final String MAXDOWNLOADTIME = "MaxDownloadTime";
    private final String MAXUPLOADTIME = "MaxUploadTime";
    private final String DOWNLOADSIZEMB = "DownloadSizeMB";
    private final String UPLOADSIZEMB = "UploadSizeMB";

    /**
     * Unit attribute values accepted for grades, compared ignoring case; MEGABITSPERSEC holds the
     * full word MEGABITSPERSECOND, and any other unit leaves the grade at QosUnit.NONE.
     */
    private static final String MILLISEC = "ms";
    private static final String MEGABITSPERSEC = "MEGABITSPERSECOND";
    private static final String PERCENT = "PERCENT";

    /* List of servers -- mapped to the configuration files */
    private ArrayList<URL> mDownloadServerList = new ArrayList<URL>();
    private ArrayList<URL> mUploadServerList = new ArrayList<URL>();


    /**
     * Element paths from the root, checked against the parser's current position with
     * isCurrentPath; GRADES_PATH is used only on end tags to commit mParam, and the three test
     * paths are checked on both start and end tags.
     */
    private final String[] MONITOR_QUALITY_PATH          = new String[]{CONNECTIONS_PROFILER, MONITORQUALITY};
    private final String[] APPLICATION_PATH              = new String[]{CONNECTIONS_PROFILER, PROFILERPROPERTIES, QUALITY, APPLICATIONS, APPLICATION};
    private final String[] RANGE_VALUE_PATH              = new String[]{CONNECTIONS_PROFILER, PROFILERPROPERTIES, QUALITY, RANGE, VALUE};
    private final String[] PARAM_PATH                    = new String[]{CONNECTIONS_PROFILER, PROFILERPROPERTIES, QUALITY, PARAMS, PARAM};
    private final String[] GRADES_PATH                   = new String[]{CONNECTIONS_PROFILER, PROFILERPROPERTIES, QUALITY, PARAMS, PARAM, GRADES};
    private final String[] GRADE_PATH                    = new String[]{CONNECTIONS_PROFILER, PROFILERPROPERTIES, QUALITY, PARAMS, PARAM, GRADES, GRADE};
    private final String[] DOWNLOADSERVER_PATH           = new String[]{CONNECTIONS_PROFILER, PROFILERPROPERTIES, SPEEDTESTCONFIG, PROVIDERS, HTTP, DOWNLOADSERVERS, SERVER};
    private final String[] UPLOADSERVER_PATH             = new String[]{CONNECTIONS_PROFILER, PROFILERPROPERTIES, SPEEDTESTCONFIG, PROVIDERS, HTTP, UPLOADSERVERS, SERVER};
    private final String[] MANUAL_TEST_PATH              = new String[]{CONNECTIONS_PROFILER, PROFILERPROPERTIES, SPEEDTESTCONFIG, PROVIDERS, HTTP, MANUALTEST};
    private final String[] MINI_TEST_PATH                = new String[]{CONNECTIONS_PROFILER, PROFILERPROPERTIES, SPEEDTESTCONFIG, PROVIDERS, HTTP, MINITEST};
    private final String[] FULL_TEST_PATH                = new String[]{CONNECTIONS_PROFILER, PROFILERPROPERTIES, SPEEDTESTCONFIG, PROVIDERS, HTTP, FULLTEST};

    public boolean isManualTestEnabled()
    {
        return mIsManualTestEnabled;
    }


    // This returns the Param that matches the passed in paramType.
    public Param getParameter(Param.QosParamType paramType)
    {
        Param param = null;

        for(Param p: mQualityProfile.getParamList())
            if(paramType == p.getType())
            {
                param = p;
                break;
            }

        return param; 
    }

    /**
     * Multiplies by 1024 and then divides by 8 in int arithmetic, so 800 becomes 102400 and 1
     * becomes 128; integer division drops any remainder.
     */
    private int convertKbtoBytes(int sizekb)
    {
        int bytes = (sizekb * 1024)/8;
        return bytes;
    }

    /**
     * Uses 1024*1024 bytes per megabyte, so 5 becomes 5242880; in int arithmetic the product fits
     * only for inputs up to 2047.
     */
    private int convertMBtoBytes(int sizemb)
    {
        int bytes = sizemb * 1024 * 1024;
        return bytes;
    }

    public ConnectionQualityProfile getQualityProfile()
    {
        return mQualityProfile;
    }

    /**
     * Reads an attribute with no namespace; XmlPullParser returns null when the attribute is
     * absent.
     */
    public String getAttributeValue(XmlPullParser parser, String attribute)
    {
        return parser.getAttributeValue(null, attribute);
    }       

    @Override
    protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException 
    {
        int eventType = parser.getEventType();
        Object object = null;
        ArrayList list;
        String result;

        switch (eventType)
        {
            case XmlPullParser.START_TAG:

                if (isCurrentPath(MONITOR_QUALITY_PATH))
                {
                    result = parser.getAttributeValue(null, ENABLEMANUALTEST);

                    // A missing attribute gives null, which does not equal "no", so manual testing
                    // is enabled unless the attribute is exactly "no" in any case.
                    if ("no".equalsIgnoreCase(result))
                        mIsManualTestEnabled = false;
                    else
                        mIsManualTestEnabled = true;
                    return true;
                }                
                else if (isCurrentPath(APPLICATION_PATH))
                {                    
                    result = getAttributeValue(parser, TYPE);
                    // Type names are compared to the enum constant names ignoring case, so "email"
                    // and "Email" both give EMAIL; any other value keeps NONE.
                    ApplicationType type = ApplicationType.NONE;

                    if(result.equalsIgnoreCase(ApplicationType.EMAIL.toString()))
                        type = ApplicationType.EMAIL;
                    else if(result.equalsIgnoreCase(ApplicationType.VIDEO.toString()))
                        type = ApplicationType.VIDEO;
                    else if(result.equalsIgnoreCase(ApplicationType.VOICE.toString()))
                        type = ApplicationType.VOICE;
                    else if(result.equalsIgnoreCase(ApplicationType.WEBBROWSING.toString()))
                        type = ApplicationType.WEBBROWSING;

                    int appsDownloadMinKbps, appsUploadMinKbps, appsMaxPktLossPercent, appsMaxLatencyMS;

                    // Missing or empty attributes become Application.NOT_CONFIGURED.
                    result = getAttributeValue(parser, MINDOWNLOADKILOBITSPERSECOND);
                    // The kilobits-per-second figure passes through convertKbtoBytes before it is
                    // stored, so MinDownloadKilobitsPerSecond="800" is kept as 102400.
                    appsDownloadMinKbps =  !StringUtil.isNullOrEmpty(result) ?
                            convertKbtoBytes(NumberUtil.getInteger(result)) : Application.NOT_CONFIGURED;

                    result = getAttributeValue(parser, MINUPLOADKILOBITSPERSECOND);
                    appsUploadMinKbps =  !StringUtil.isNullOrEmpty(result) ?
                            convertKbtoBytes(NumberUtil.getInteger(result)) : Application.NOT_CONFIGURED;

                    result = getAttributeValue(parser, MAXPKTLOSSPERCENT);
                    appsMaxPktLossPercent =  !StringUtil.isNullOrEmpty(result) ?
                            NumberUtil.getInteger(result) : Application.NOT_CONFIGURED;

                    result = getAttributeValue(parser, MAXLATENCYMS);
                    appsMaxLatencyMS =  !StringUtil.isNullOrEmpty(result) ?
                            NumberUtil.getInteger(result) : Application.NOT_CONFIGURED;

                    // The constructor takes type, latency, download, upload and packet loss in
                    // that order, which differs from the order the attributes are read above.
                    object = new Application(type, appsMaxLatencyMS, appsDownloadMinKbps, appsUploadMinKbps,appsMaxPktLossPercent);
                    // The application is appended to this list after the switch, not here.
                    list = mQualityProfile.getApplicationList();
                }
                else if (isCurrentPath(RANGE_VALUE_PATH))
                {
                    result = getAttributeValue(parser, TYPE);
                    // The Type text is stored on the Range unchanged; each Value element adds one
                    // Range, in document order.
                    String minScore = getAttributeValue(parser, MINSCORE);

                    int score = NumberUtil.getInteger(minScore);

                    mQualityProfile.getRangeList().add(new Range(result, score));
                    return true;
                }
                else if (isCurrentPath(PARAM_PATH))
                {
                    result = getAttributeValue(parser, TYPE);
                    String weight = getAttributeValue(parser, WEIGHT);

                    float paramWeight = NumberUtil.getFloat(weight);
                    // Matched against the QosParamType constant names ignoring case, the same way
                    // as application types; an unknown name keeps NONE.
                    QosParamType type = QosParamType.NONE;

                    if(result.equalsIgnoreCase(QosParamType.DOWNLOAD.toString()))
                        type = QosParamType.DOWNLOAD;
                    else if(result.equalsIgnoreCase(QosParamType.UPLOAD.toString()))
                        type = QosParamType.UPLOAD;
                    else if(result.equalsIgnoreCase(QosParamType.LATENCY.toString()))
                        type = QosParamType.LATENCY;
                    else if(result.equalsIgnoreCase(QosParamType.PACKETLOSS.toString()))
                        type = QosParamType.PACKETLOSS;

                    // Not yet in the profile; the Grades end tag adds it, so a Param with no
                    // Grades element never reaches the parameter list.
                    mParam = new Param(type, paramWeight);
                    return true;
                }
                else if (isCurrentPath(GRADE_PATH))
                {
                    // MinThreshold is parsed as a float and Score as an int; the grade goes into
                    // mParam's list, which the enclosing Param start tag has already set.
                    String minThreshold = getAttributeValue(parser, MINTHRESHOLD);
                    String score = getAttributeValue(parser, SCORE);
                    String unit = getAttributeValue(parser, UNIT);

                    float thold = NumberUtil.getFloat(minThreshold);

                    int valScore = NumberUtil.getInteger(score);

                    QosUnit qosUnit = QosUnit.NONE;

                    if (unit.equalsIgnoreCase(MEGABITSPERSEC))
                        qosUnit = QosUnit.MEGABITSPERSEC;
                    else if (unit.equalsIgnoreCase(MILLISEC))
                        qosUnit = QosUnit.MILLISEC;
                    else if (unit.equalsIgnoreCase(PERCENT))
                        qosUnit = QosUnit.PERCENT;

                    object = new Grade(thold, valScore, qosUnit);
                    list = mParam.getGradeList();
                }
                else if(isCurrentPath(DOWNLOADSERVER_PATH))
                {
                    // Each Server element adds one URL in document order; a malformed one is
                    // logged and skipped, leaving the others in place.
                    result = getAttributeValue(parser, URL);
                    URL url;
                    try {
                        url = new URL(result);
                        mDownloadServerList.add(url);
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "MalformedURLException", e.getMessage());
                    } 
                    return true;
                }
                else if(isCurrentPath(UPLOADSERVER_PATH))
                {
                    result = getAttributeValue(parser, URL);
                    URL url;
                    try {
                        url = new URL(result);
                        mUploadServerList.add(url);
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "MalformedURLException", e.getMessage());
                    } 
                    return true;
                }
                else if(isCurrentPath(MANUAL_TEST_PATH))
                {
                    // Time limits are HH:mm:ss durations turned into milliseconds, and sizes in MB
                    // turn into bytes (DownloadSizeMB="5" gives 5242880); -1 marks a value that is
                    // absent.
                    result = getAttributeValue(parser, MAXDOWNLOADTIME);
                    long downloadTime =  !StringUtil.isNullOrEmpty(result) ?
                            convertToMillis(result) : -1;

                    result = getAttributeValue(parser, MAXUPLOADTIME);
                    long uploadTime = !StringUtil.isNullOrEmpty(result) ?
                            convertToMillis(result) : -1;

                    result = getAttributeValue(parser, DOWNLOADSIZEMB);
                    int downloadSize =  !StringUtil.isNullOrEmpty(result) ?
                            convertMBtoBytes(NumberUtil.getInteger(result)) : -1;

                    result = getAttributeValue(parser, UPLOADSIZEMB);
                    int uploadSize =  !StringUtil.isNullOrEmpty(result) ?
                            convertMBtoBytes(NumberUtil.getInteger(result)) : -1;

                    // Replaces any earlier manual test settings; the download resource is filled
                    // in when this element's end tag arrives.
                    mQualityProfile.mManualTestParams = new ConnectionQualityTestParams(TestType.Manual, downloadTime, uploadTime, downloadSize, uploadSize);
                    return true;
                }
                else if(isCurrentPath(MINI_TEST_PATH))
                {
                    // Mini and full tests take only the two time limits, with no transfer sizes.
                    mQualityProfile.mMiniTestParams = getSpeedTestParams(parser, TestType.Mini);
                    return true;
                }
                else if(isCurrentPath(FULL_TEST_PATH))
                {
                    mQualityProfile.mFullTestParams = getSpeedTestParams(parser, TestType.Full);
                    return true;
                }          
                else return true;

                break;

            case XmlPullParser.END_TAG:

                // The test elements' text from getText becomes the download resource of the params
                // created at their start tag, so those params must already exist when the end tag
                // arrives.
                if(isCurrentPath(MANUAL_TEST_PATH))
                {
                    mQualityProfile.mManualTestParams.setDownloadResource(getText());
                }
                else if(isCurrentPath(MINI_TEST_PATH))
                {
                    mQualityProfile.mMiniTestParams.setDownloadResource(getText());
                }
                else if(isCurrentPath(FULL_TEST_PATH))
                {
                    mQualityProfile.mFullTestParams.setDownloadResource(getText());
                }
                else if (isCurrentPath(GRADES_PATH))
                {
                    // Commits the parameter whose grades have just been read; each Param start
                    // replaces mParam, so this must happen before the next Param opens.
                    mQualityProfile.getParamList().add(mParam);
                }
                return true;

            default:
                return true;
        }

        list.add(object); 
        return true;
    }

    /**
     * Parses the text as a time of day in UTC, so the epoch-based millisecond value equals the
     * duration: "00:01:30" gives 90000. A parse failure is logged and returns -1, the same value
     * used when the attribute is absent.
     */
    private long convertToMillis(String time)
    {
        SimpleDateFormat sdf;
        Date date;
        long millis = -1;
        try
        {
            sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
            // In the local zone the zone offset would shift the result away from the plain
            // duration.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            try
            {
                date = sdf.parse(time);
                millis = date.getTime();
            }
            catch (ParseException e)
            {
                Log.e(TAG, "Exception: ", e.getMessage());
            }
        }
        catch (IllegalArgumentException e)
        {
            Log.i(TAG, "IllegalArgumentException: ", e.getMessage());
        }
        return millis;
    }

    /**
     * Builds test settings from the two time limits only; each limit that is missing or fails to
     * parse becomes -1.
     */
    private ConnectionQualityTestParams getSpeedTestParams(XmlPullParser parser, TestType testType)
    {
        String result = getAttributeValue(parser, MAXDOWNLOADTIME);
        long downloadTime =  !StringUtil.isNullOrEmpty(result) ?
                convertToMillis(result) : -1;
        result = getAttributeValue(parser, MAXUPLOADTIME);
        long uploadTime =  !StringUtil.isNullOrEmpty(result) ?
                convertToMillis(result) : -1;
        return new ConnectionQualityTestParams(testType, downloadTime, uploadTime);
    }

    /**
     * Returns the list itself, not a copy, holding only the URLs that parsed.
     */
    public ArrayList<URL> getDownloadServerList() 
    {
        return mDownloadServerList;
    }

    public ArrayList<URL> getUploadServerList() 
    {
        return mUploadServerList;
    }
}
