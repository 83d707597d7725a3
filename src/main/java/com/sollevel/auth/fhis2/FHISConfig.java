/*
 * Holds a click-replay configuration: a list of per-page Actions, each holding JavaScript Action
 * strings, plus the Source it came from, a blobId and the raw JSON of the action list. parseJson
 * builds one from a JSON array whose first object has an "actions" array of {pg, pgActions}
 * entries. fhisConfigFromActions turns recorded HtmlElements into a JSON array of {pg, pgActions}
 * objects. All three types are Parcelable, and each writeToParcel must write fields in the same
 * order as the matching Parcel constructor reads them. clone makes deep copies down to each
 * Action.
 */
package com.sollevel.auth.fhis2;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FHISConfig implements Parcelable
{
    /**
     * Parcels store the ordinal, so reordering or inserting constants changes how already written
     * parcels are read.
     */
    public enum Source
    {
        ID,
        SSID,
        PRP
    }

    private static final String TAG = "SMC.FHISConfig";

    public List<Actions> allActions = new LinkedList<Actions>();
    public Source source;
    public long blobId;
    public String rawJson;

    public FHISConfig()
    {
    }

    /**
     * The reads must match writeToParcel exactly: the typed list, blobId, rawJson, then the source
     * ordinal, where -1 means null.
     */
    protected FHISConfig(Parcel in)
    {
        allActions = in.createTypedArrayList(Actions.CREATOR);
        blobId = in.readLong();
        rawJson = in.readString();
        int tmpSource = in.readInt();
        this.source = tmpSource == -1 ? null : Source.values()[tmpSource];
    }

    /**
     * Creates the JSON configuration for the list of actions that were performed
     * @param actions Performed actions, keyed by page number
     * @return the JSON configuration for the list of actions
     * @throws JSONException
     */
    public static String fhisConfigFromActions(Map<Integer, List<HtmlElement>> actions) throws JSONException
    {
        JSONObject outer;
        JSONArray actionList;

        JSONArray fullRoot = new JSONArray();

        // A null or empty map gives "[]".
        if (actions != null && actions.size() > 0)
        {
            // Assign each element its page number
            for (Map.Entry<Integer, List<HtmlElement>> action : actions.entrySet())
            {
                // The caller's HtmlElement objects have pageNumber overwritten with their map key
                // as a side effect.
                for (HtmlElement e : action.getValue())
                {
                    e.pageNumber = action.getKey();
                }
            }

            // For example, {1: [a, b]} gives
            // [{"pg":1,"pgActions":[{"action":a.clickerJs},{"action":b.clickerJs}]}], with
            // "placeholder" added only for elements whose placeHolderType is non-empty; pages
            // follow the map's iteration order.
            for (Map.Entry<Integer, List<HtmlElement>> action : actions.entrySet())
            {
                outer = new JSONObject();
                actionList = new JSONArray();

                outer.put("pg", action.getKey());

                List<HtmlElement> elements = action.getValue();
                for (int i = 0; i < elements.size(); i++)
                {
                    HtmlElement e = elements.get(i);
                    JSONObject nested = new JSONObject();
                    nested.put("action", e.clickerJs);
                    if (!StringUtil.isNullOrEmpty(e.placeHolderType))
                    {
                        nested.put("placeholder", e.placeHolderType);
                    }
                    actionList.put(nested);
                }

                outer.put("pgActions", actionList);
                fullRoot.put(outer);
            }
        }

        return fullRoot.toString();
    }

    public static FHISConfig parseJson(long blobId, String json, Source source)
    {
        FHISConfig fhisConfig = new FHISConfig();
        fhisConfig.blobId = blobId;
        fhisConfig.source = source;
        try
        {
            JSONArray root = new JSONArray(json);
            // Only the first element of the root array is read; an empty root gives a config with
            // no actions and a null rawJson.
            if (root.length() > 0)
            {
                JSONObject rootObject = root.getJSONObject(0);
                JSONArray actionList = rootObject.getJSONArray("actions");

                if (actionList != null)
                {
                    fhisConfig.rawJson = actionList.toString();

                    for (int i = 0; i < actionList.length(); i++)
                    {
                        JSONObject curElem = actionList.getJSONObject(i);

                        if (curElem != null)
                        {
                            Actions actions = new Actions();
                            // A missing "pg" becomes page 0, while a missing "pgActions" or
                            // "action" throws and sends control to the catch.
                            actions.pageNumber = curElem.optInt("pg");

                            JSONArray pageActions = curElem.getJSONArray("pgActions");
                            for (int j = 0; j < pageActions.length(); j++)
                            {
                                JSONObject action = pageActions.getJSONObject(j);

                                Action act = new Action();
                                act.action = action.getString("action");
                                // optString yields an empty string for a missing placeholder, and
                                // completion defaults to false.
                                act.placeholder = action.optString("placeholder");
                                act.completionAction = action.optBoolean("completion", false);

                                actions.actionList.add(act);
                            }
                            fhisConfig.allActions.add(actions);
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // Actions are cleared on failure, but rawJson keeps any value that was already
            // assigned.
            Log.e(TAG, e.getMessage());
            // Make sure we don't return a "half-loaded" FHIS config
            fhisConfig.allActions.clear();
        }

        return fhisConfig;
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public FHISConfig clone()
    {
        // Actions.clone does not copy isActionExecuted, so every Actions in the clone starts as
        // not executed.
        FHISConfig clone = new FHISConfig();
        clone.blobId = blobId;
        clone.rawJson = rawJson;
        for (Actions actions : allActions)
        {
            clone.allActions.add(actions.clone());
        }
        clone.source = source;
        return clone;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        return "FHISConfig{" +
                "allActions=" + allActions +
                ", source=" + source +
                ", blobId=" + blobId +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(allActions);
        dest.writeLong(blobId);
        dest.writeString(rawJson);
        // The ordinal is written last, and -1 marks a null source.
        dest.writeInt(this.source == null ? -1 : this.source.ordinal());
    }

    public static final Parcelable.Creator<FHISConfig> CREATOR = new Parcelable.Creator<FHISConfig>()
    {
        @Override
        public FHISConfig createFromParcel(Parcel source)
        {
            return new FHISConfig(source);
        }

        @Override
        public FHISConfig[] newArray(int size)
        {
            return new FHISConfig[size];
        }
    };

    /**
     * One page's actions. isActionExecuted is the flag FHIS2ActionActivity checks so that it skips
     * entries that have already run.
     */
    public static class Actions implements Parcelable
    {
        public int pageNumber;
        public boolean isActionExecuted;
        public List<Action> actionList = new LinkedList<Action>();

        public Actions()
        {
        }

        protected Actions(Parcel in)
        {
            // readList fills an ArrayList even though new instances use a LinkedList; the order of
            // the list, the flag byte and pageNumber must match writeToParcel.
            this.actionList = new ArrayList<Action>();
            in.readList(this.actionList, Action.class.getClassLoader());
            this.isActionExecuted = in.readByte() != 0;
            this.pageNumber = in.readInt();
        }

        @SuppressWarnings("CloneDoesntCallSuperClone")
        @Override
        protected Actions clone()
        {
            Actions clone = new Actions();
            clone.pageNumber = pageNumber;
            for (Action a : actionList)
            {
                clone.actionList.add(a.clone());
            }
            return clone;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public String toString()
        {
            return "Actions{" +
                    "actionList=" + actionList +
                    ", isActionExecuted=" + isActionExecuted +
                    ", pageNumber=" + pageNumber +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeList(this.actionList);
            dest.writeByte(this.isActionExecuted ? (byte) 1 : (byte) 0);
            dest.writeInt(this.pageNumber);
        }

        public static final Parcelable.Creator<Actions> CREATOR = new Parcelable.Creator<Actions>()
        {
            @Override
            public Actions createFromParcel(Parcel source)
            {
                return new Actions(source);
            }

            @Override
            public Actions[] newArray(int size)
            {
                return new Actions[size];
            }
        };
    }

    /**
     * A single step: action is the JavaScript string taken from the config's "action" key,
     * placeholder is an optional type, and completionAction is read from "completion".
     */
    public static class Action implements Parcelable
    {
        public String action;
        public String placeholder;
        public boolean completionAction = false;

        public Action()
        {
        }

        protected Action(Parcel in)
        {
            this.action = in.readString();
            this.placeholder = in.readString();
            this.completionAction = in.readByte() != 0;
        }

        @SuppressWarnings("CloneDoesntCallSuperClone")
        @Override
        protected Action clone()
        {
            Action clone = new Action();
            clone.action = action;
            clone.placeholder = placeholder;
            clone.completionAction = completionAction;
            return clone;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public String toString()
        {
            return "Action{" +
                    "action=\"" + action + '"' +
                    ", placeholder=\"" + placeholder + '"' +
                    ", completionAction=" + completionAction +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(this.action);
            dest.writeString(this.placeholder);
            dest.writeByte(this.completionAction ? (byte) 1 : (byte) 0);
        }

        public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>()
        {
            @Override
            public Action createFromParcel(Parcel source)
            {
                return new Action(source);
            }

            @Override
            public Action[] newArray(int size)
            {
                return new Action[size];
            }
        };
    }
}
