/*
 * Turns a custom event-actions XML document into triples of event type, action type and data
 * bundle, and hands each triple to the IEventActionsStore passed to the constructor. An Event
 * start tag sets the current event type for every Action inside it. An Action start tag resets the
 * action type and builds a fresh Bundle from its attributes. Start tags of NotifyAction and
 * ConnectAction add one value to that bundle, end tags of the typed children choose the action
 * type, and the Action end tag passes the triple to the store. Parsing also notes whether the
 * first-launch event carries one particular action.
 */
package com.sollevel.data;

import android.os.Bundle;

import com.sollevel.constants.EnumActionType;
import com.sollevel.constants.EnumEventType;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EventActionsXml extends XmlConfig
{
    private final String CUSTOMEVENTACTIONS = "CustomEventActions";
    private final String EVENTS = "Events";
    private final String EVENT = "Event";
    private final String ACTIONS = "Actions";
    private final String ACTION = "Action";

    private final String NOTIFYACTION = "NotifyAction";
    private final String CONNECTACTION = "ConnectAction";
    private final String DEACTIVATEACTION = "DeactivateAction";
    private final String DISCONNECTACTION = "DisconnectAction";
    private final String UPDATEACTION = "UpdateAction";

    /**
     * Bundle keys under which parsed values are given to the store; the lowercase constants below
     * are the XML attribute names the values are read from.
     */
    public static final String ATTR_SSID = "ssid";
    public static final String ATTR_ACTION_SCOPE = "scope";
    public static final String ATTR_ACTION_NAME = "name";

    public static final String ATTR_DESCRIPTION = "Description";
    public static final String ATTR_NOTIFICATION_ID = "NotificationId";
    public static final String ATTR_IS_SYNCHRONOUS = "IsSynchronous";

    private final String NAME = "name";
    private final String ID = "id";
    private final String DESCRIPTION = "description";
    private final String SYNCHRONOUS = "synchronous";
    private final String NETWORK_NAME = "networkname";
    private final String ACTION_SCOPE = "scope";
    private final String ACTION_NAME = "name";
    
    private final String[] EVENT_PATH = {CUSTOMEVENTACTIONS, EVENTS, EVENT};
    private final String[] ACTION_PATH = {CUSTOMEVENTACTIONS, EVENTS, EVENT, ACTIONS, ACTION};
    private final String[] NOTIFYACTION_PATH = {CUSTOMEVENTACTIONS, EVENTS, EVENT, ACTIONS, ACTION, NOTIFYACTION};
    private final String[] CONNECTACTION_PATH = {CUSTOMEVENTACTIONS, EVENTS, EVENT, ACTIONS, ACTION, CONNECTACTION};
    private final String[] DEACTIVATEACTION_PATH = {CUSTOMEVENTACTIONS, EVENTS, EVENT, ACTIONS, ACTION, DEACTIVATEACTION};
    private final String[] DISCONNECTACTION_PATH = {CUSTOMEVENTACTIONS, EVENTS, EVENT, ACTIONS, ACTION, DISCONNECTACTION};
    private final String[] UPDATEACTION_PATH = {CUSTOMEVENTACTIONS, EVENTS, EVENT, ACTIONS, ACTION, UPDATEACTION};
    
    private IEventActionsStore mEventActionsStore;
    private EnumEventType mEventType;
    // Set when the first-launch event carries the terms and conditions action.
    private boolean mHasFirstLaunchAction = false;
    
    /**
     * Reset to DoNothing at each Action start tag, so an Action with no recognised child element
     * is stored as DoNothing.
     */
    private EnumActionType mAction = EnumActionType.DoNothing;
    private Bundle mActionData; 

    public EventActionsXml(IEventActionsStore store)
    {
        mEventActionsStore = store;
    }

    private boolean isSynchronous(String strVal)
    {
        // A missing attribute counts as false; otherwise only "true" in any letter case counts as
        // true, so "yes" or "1" give false.
        if (strVal == null)
            return false;
        return strVal.compareToIgnoreCase("true") == 0;
    }

    private void parseActionAtrributes(XmlPullParser xmlParser)
    {
        // Each Action gets a new Bundle, so bundles already given to the store are not changed by
        // later actions.
        mActionData = new Bundle();

        String strVal;
        strVal = xmlParser.getAttributeValue(null, DESCRIPTION);
        // Description and name are stored even when the attribute is missing, as null; scope below
        // is stored only when present.
        mActionData.putString(ATTR_DESCRIPTION, strVal);

        strVal = xmlParser.getAttributeValue(null, SYNCHRONOUS);
        mActionData.putBoolean(ATTR_IS_SYNCHRONOUS, isSynchronous(strVal));

        strVal = xmlParser.getAttributeValue(null, ACTION_NAME);
        mActionData.putString(ATTR_ACTION_NAME, strVal);
        String actionName = strVal;

        strVal = xmlParser.getAttributeValue(null, ACTION_SCOPE);
        if (strVal != null)
            mActionData.putString(ATTR_ACTION_SCOPE, strVal);

        // Relies on mEventType having been set by the enclosing Event start tag; the flag is never
        // cleared, so one matching action anywhere in the parse keeps it true.
        if (mEventType == EnumEventType.OnAppFirstLaunch)
        {
            if (actionName != null && actionName.equals("iPass.TermsAndConditions"))
            {
                mHasFirstLaunchAction = true;
            }
        }
    }
    
    public boolean hasFirstLaunchAction()
    {
        return mHasFirstLaunchAction;
    }

    @Override
    protected boolean processXml(XmlPullParser xmlParser)
        throws IOException, XmlPullParserException
    {
        int eventType = xmlParser.getEventType();

        switch (eventType)
        {
            case XmlPullParser.START_TAG:
                if (isCurrentPath(EVENT_PATH))
                {
                    String eventTypeName = xmlParser.getAttributeValue(null, NAME);
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the name attribute is missing; processXml lets
                    // either propagate.
                    mEventType = EnumEventType.valueOf(eventTypeName);
                }
                else if (isCurrentPath(ACTION_PATH))
                {
                    parseActionAtrributes(xmlParser);
                    mAction = EnumActionType.DoNothing;
                }
                else if (isCurrentPath(NOTIFYACTION_PATH))
                {
                    // mActionData was created at the enclosing Action start tag, which comes
                    // before this child, so the notification id goes into that action's bundle.
                    mActionData.putString(ATTR_NOTIFICATION_ID, xmlParser.getAttributeValue(null, ID));
                }
                else if (isCurrentPath(CONNECTACTION_PATH))
                {
                    mActionData.putString(ATTR_SSID, xmlParser.getAttributeValue(null, NETWORK_NAME));
                }
                break;
            case XmlPullParser.END_TAG:
                // When an Action holds several typed children, the last one to close decides the
                // action type.
                if (isCurrentPath(NOTIFYACTION_PATH))
                {
                    mAction = EnumActionType.NotifyAction;
                }
                else if (isCurrentPath(CONNECTACTION_PATH))
                {
                    mAction = EnumActionType.ConnectAction;
                }
                else if (isCurrentPath(DISCONNECTACTION_PATH))
                {
                    mAction = EnumActionType.DisconnectAction;
                }
                else if (isCurrentPath(DEACTIVATEACTION_PATH))
                {
                    mAction = EnumActionType.DeactivateAction;
                }
                else if (isCurrentPath(UPDATEACTION_PATH))
                {
                    mAction = EnumActionType.UpdateAction;
                }
                else if (isCurrentPath(ACTION_PATH))
                {
                    // The Action end tag comes after its children's end tags, so the action type
                    // and bundle are complete here.
                    mEventActionsStore.add(mEventType, mAction, mActionData);
                }
                break;
        }

        return true;
    }

    /**
     * Callback through which the parser delivers each complete action, in document order.
     */
    public interface IEventActionsStore
    {
        public void add(EnumEventType eventType, EnumActionType action, Bundle data);
    }
}
