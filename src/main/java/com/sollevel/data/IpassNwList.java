package com.sollevel.data;

import java.util.HashMap;

/**
 * Cache of network records: key "SSID:encryption", value every record that advertises it.
 */
@SuppressWarnings("serial")
public class IpassNwList extends HashMap<String, IpassNwRecordList> {
}
