/*
 * Builds a list of filter Records from an SQMFilters XML stream, one pull-parser event at a time,
 * as processXml is called for each event. Each branch is chosen by testing isCurrentPath against
 * one fixed array of tag names. Opening Record, Rule and Element tags create objects and keep them
 * in the rec, rule and element fields, so tags nested later attach to the most recent ones.
 * Closing Value tags set the text of the current rule, and results are read afterwards with
 * getFilterRecords.
 */
package com.sollevel.data;

import com.sollevel.sqmfilters.AbstractFilterCondition;
import com.sollevel.sqmfilters.ApplicationCondition;
import com.sollevel.sqmfilters.ConnectionCondition;
import com.sollevel.sqmfilters.Element;
import com.sollevel.sqmfilters.MediaCondition;
import com.sollevel.sqmfilters.ProvisionerCondition;
import com.sollevel.sqmfilters.Record;
import com.sollevel.sqmfilters.Rule;
import com.sollevel.sqmfilters.SqmFilterUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SQMFiltersParser extends XmlConfig {

    public static final OMFilename FILENAME = new OMFilename("SQMFilters", "XML");

    private final String SQMRECORDS = "SQMFilters";
    private final String RECORDS = "Records";
    private final String RECORD = "Record";
    private final String RULES = "Rules";
    private final String RULE = "Rule";
    private final String TYPE = "type";
    private final String COLLECT = "collect";
    private final String NATIVELEMENTS = "NativeElements";
    private final String ELEMENT = "Element";
    private final String CUSTOMELEMENTS = "CustomElements";
    private final String VISIBILITY = "visibility";
    private final String VALUE = "Value";
    private final String FILTERTYPE = "FilterType";
    private final String DATASOURCE = "dataSource";
    private final String EXPATH = "xpath";
    private final String CONDITIONS = "Conditions";
    private final String CONNECTIONTYPE = "ConnectionType";
    private final String PROVISIONERTYPE = "ProvisionerType";
    private final String MEDIATYPE = "MediaType";
    private final String APPLICATIONTYPE = "ApplicationType";
    private final String CONDITIONVALUE  = "value";

    /**
     * Each path lists tag names from the root down. A Rule can sit directly under a Record or
     * under a native Element, so the rule, value and condition paths come in pairs.
     */
    private final String[] FILTER_RECORD_PATH = {SQMRECORDS, RECORDS, RECORD};
    private final String[] FILTER_RECORD_RULE = {SQMRECORDS, RECORDS, RECORD, RULES, RULE};
    private final String[] FILTER_RECORD_RULE_VALUE = {SQMRECORDS, RECORDS, RECORD, RULES, RULE, VALUE};
    private final String[] FILTER_RECORD_RULE_CONDITIONS_CONNECTIONTYPE = {SQMRECORDS, RECORDS, RECORD, RULES, RULE, CONDITIONS, CONNECTIONTYPE};
    private final String[] FILTER_RECORD_RULE_CONDITIONS_PROVISIONERTYPE = {SQMRECORDS, RECORDS, RECORD, RULES, RULE, CONDITIONS, PROVISIONERTYPE};
    private final String[] FILTER_RECORD_RULE_CONDITIONS_MEDIATYPE = {SQMRECORDS, RECORDS, RECORD, RULES, RULE, CONDITIONS, MEDIATYPE};
    private final String[] FILTER_RECORD_RULE_CONDITIONS_APPLICATIONTYPE = {SQMRECORDS, RECORDS, RECORD, RULES, RULE, CONDITIONS, APPLICATIONTYPE};
    private final String[] FILTER_RECORD_ELEMENT = {SQMRECORDS, RECORDS, RECORD, NATIVELEMENTS, ELEMENT};
    private final String[] FILTER_RECORD_ELEMENT_RULE = {SQMRECORDS, RECORDS, RECORD, NATIVELEMENTS, ELEMENT, RULES, RULE};
    private final String[] FILTER_RECORD_ELEMENT_RULE_VALUE = {SQMRECORDS, RECORDS, RECORD, NATIVELEMENTS, ELEMENT, RULES, RULE, VALUE};
    private final String[] FILTER_RECORD_ELEMENT_RULE_CONDITION_CONNECTIONTYPE = {SQMRECORDS, RECORDS, RECORD, NATIVELEMENTS, ELEMENT, RULES, RULE, CONDITIONS, CONNECTIONTYPE};
    private final String[] FILTER_RECORD_ELEMENT_RULE_CONDITION_PROVISIONERTYPE = {SQMRECORDS, RECORDS, RECORD, NATIVELEMENTS, ELEMENT, RULES, RULE, CONDITIONS, PROVISIONERTYPE};
    private final String[] FILTER_RECORD_ELEMENT_RULE_CONDITION_MEDIATYPE = {SQMRECORDS, RECORDS, RECORD, NATIVELEMENTS, ELEMENT, RULES, RULE, CONDITIONS, MEDIATYPE};
    private final String[] FILTER_RECORD_ELEMENT_RULE_CONDITION_APPLICATIONTYPE = {SQMRECORDS, RECORDS, RECORD, NATIVELEMENTS, ELEMENT, RULES, RULE, CONDITIONS, APPLICATIONTYPE};
    private final String[] FILTER_RECORD_CUSTELEMENT_RULE = {SQMRECORDS, RECORDS, RECORD, CUSTOMELEMENTS, ELEMENT, RULES, RULE};
    private final String[] FILTER_RECORD_CUSTELEMENT_RULE_VALUE = {SQMRECORDS, RECORDS, RECORD, CUSTOMELEMENTS, ELEMENT, RULES, RULE, VALUE};

    /**
     * Parse state carried between events, each field replaced when its opening tag is seen. The
     * XML must therefore open a Record before its rules or elements, and a Rule before its
     * conditions or value.
     */
    private Rule rule;
    private Record rec;
    private Element element;
    private ArrayList<Record> mRecords;
    private String tmpValue;

    /*Helper to convert Rule Type from String to corresponding Enum*/
    private SqmFilterUtil.RuleType convertStringToEnum(String type)
    {
        // Matching ignores case: "Discard" yields discard, "REPLACE" yields replace, and any other
        // text such as "keep" yields null. A null type, as from a missing attribute, throws
        // NullPointerException at equalsIgnoreCase.
        SqmFilterUtil.RuleType ret = SqmFilterUtil.RuleType.discard;
        if (!type.equalsIgnoreCase(ret.toString()))
        {
            ret = SqmFilterUtil.RuleType.replace;
            if(!type.equalsIgnoreCase(ret.toString()))
            {
                ret=null;
            }
        }
        return ret;
    }

    private void fetchRule(XmlPullParser parser){
        // Always creates a fresh Rule in the rule field, so the caller must attach it to its owner
        // straight away. Visibility and dataSource pass through unchanged and are null when
        // absent.
        rule = new Rule();
        tmpValue = getAttributeValue(parser, TYPE);
        rule.setType(convertStringToEnum(tmpValue));
        tmpValue = getAttributeValue(parser, VISIBILITY);
        rule.setVisibility(tmpValue);
        tmpValue = getAttributeValue(parser, DATASOURCE);
        rule.setDataSource(tmpValue);
    }
    private String getAttributeValue(XmlPullParser parser, String attributeName){
        // With a null namespace, XmlPullParser does not check the namespace and matches the
        // attribute by name only.
        return parser.getAttributeValue(null, attributeName);
    }

    public void clearFilterRecord()
    {
        // After this call getFilterRecords returns null, because the list is only created in the
        // constructor.
        mRecords = null;
    }

    /**
     * returns all the filter records
     *
     * @return mRecords - filter records
     */
    public ArrayList<Record> getFilterRecords()
    {
        return mRecords;
    }


    public SQMFiltersParser()
    {
        mRecords = new ArrayList<>();
    }

    @Override
    protected boolean processXml(final XmlPullParser xpp) throws IOException,
            XmlPullParserException
    {
        boolean ret = true;
        switch (xpp.getEventType())
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(FILTER_RECORD_PATH))
                {
                    // The Record is added to mRecords before its attributes are read, so it stays
                    // in the list even when type or collect is absent and stored as null.
                    rec = new Record();
                    mRecords.add(rec);
                    tmpValue = getAttributeValue(xpp, TYPE);
                    rec.setType(tmpValue);
                    tmpValue = getAttributeValue(xpp, COLLECT);
                    rec.setCollect(tmpValue);
                }
                else if (isCurrentPath(FILTER_RECORD_RULE))
                {
                    fetchRule(xpp);
                    rec.addRule(rule);
                }
                else if (isCurrentPath(FILTER_RECORD_RULE_CONDITIONS_CONNECTIONTYPE)
                        ||isCurrentPath(FILTER_RECORD_ELEMENT_RULE_CONDITION_CONNECTIONTYPE))
                {
                    // A condition under a record-level rule and one under an element-level rule
                    // both go to the rule field. At this point that field holds the Rule opened
                    // just before, whichever owner it belongs to.
                    tmpValue = getAttributeValue(xpp, CONDITIONVALUE);
                    ConnectionCondition connCondn = new ConnectionCondition();
                    connCondn.setConditionValue(tmpValue);
                    rule.addConditions(connCondn);
                }
                else if (isCurrentPath(FILTER_RECORD_RULE_CONDITIONS_APPLICATIONTYPE)
                        ||isCurrentPath(FILTER_RECORD_ELEMENT_RULE_CONDITION_APPLICATIONTYPE))
                {
                    tmpValue = getAttributeValue(xpp, CONDITIONVALUE);
                    AbstractFilterCondition appCondn = new ApplicationCondition();
                    appCondn.setConditionValue(tmpValue);
                    rule.addConditions(appCondn);
                }
                else if (isCurrentPath(FILTER_RECORD_RULE_CONDITIONS_MEDIATYPE)
                        ||isCurrentPath(FILTER_RECORD_ELEMENT_RULE_CONDITION_MEDIATYPE))
                {
                    tmpValue = getAttributeValue(xpp, CONDITIONVALUE);
                    AbstractFilterCondition mediaCondn = new MediaCondition();
                    mediaCondn.setConditionValue(tmpValue);
                    rule.addConditions(mediaCondn);
                }
                else if (isCurrentPath(FILTER_RECORD_RULE_CONDITIONS_PROVISIONERTYPE)
                        ||isCurrentPath(FILTER_RECORD_ELEMENT_RULE_CONDITION_PROVISIONERTYPE))
                {
                    tmpValue = getAttributeValue(xpp, CONDITIONVALUE);
                    AbstractFilterCondition provCondn = new ProvisionerCondition();
                    provCondn.setConditionValue(tmpValue);
                    rule.addConditions(provCondn);
                }
                else if (isCurrentPath(FILTER_RECORD_ELEMENT))
                {
                    // Starts a new native element on the current Record. Rules opened under it are
                    // added to this element, not to the record.
                    element = new Element();
                    rec.addNativeElements(element);
                    tmpValue = getAttributeValue(xpp, EXPATH);
                    element.setXpath(tmpValue);
                }
                else if (isCurrentPath(FILTER_RECORD_ELEMENT_RULE))
                {
                    // Unlike the record-level branch, this Rule goes to the latest Element, so an
                    // Element tag must come before its rules.
                    fetchRule(xpp);
                    element.addRule(rule);
                }
                else if (isCurrentPath(FILTER_RECORD_CUSTELEMENT_RULE))
                {
                    // custom element rules are not processed
                }
                else if (isCurrentPath(FILTER_RECORD_CUSTELEMENT_RULE_VALUE))
                {
                    // custom element rule values are not processed
                }
                break;
            case XmlPullParser.END_TAG:
                // Rule text is taken at the closing Value tag, after its content has been read. It
                // goes to the latest Rule, whether that rule belongs to a record or to an element.
                if (isCurrentPath(FILTER_RECORD_RULE_VALUE)
                        || isCurrentPath(FILTER_RECORD_ELEMENT_RULE_VALUE))
                {
                    tmpValue = getText();
                    rule.setValue(tmpValue);
                }
                break;
        }
        // ret is never changed, so every event yields true; problems surface only as the thrown
        // IOException or XmlPullParserException.
        return ret;
    }
}
