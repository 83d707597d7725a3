/*
 * Builds a SessionRecord from a stored JSON string, writes it again with toJson under a wrapper
 * key, and reads the result back with org.json to compare field by field. The first test expects
 * the stored device, network, scan and usage data to come back unchanged, and keys that were never
 * stored to stay absent. The second passes a list of cell usage records to fromJson and expects it
 * to take the place of the stored cell usage, while the Wi-Fi usage stays.
 */
package com.sollevel.demeter.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A pending session record is kept as JSON and rebuilt with SessionRecord.fromJson before it is
 * uploaded; what it then writes is what Demeter sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionRecordJsonTest {

    /**
     * Holds a device under dv, a network under net, one scan whose mb has a single lte entry, and
     * usg with wifiusg and one cellusg entry; net has no h or ls key and the lte sig has no rsrq
     * or rssnr, which the asserts rely on.
     */
    private static final String STORED = "{\"st\":1000,\"et\":2000,\"bsid\":\"b-1\",\"ra\":4,"
            + "\"dv\":{\"t\":800,\"iid\":\"dev-9\",\"os\":\"Android\",\"plid\":\"77\"},"
            + "\"net\":{\"s\":\"Cafe\",\"b\":\"aa:bb:cc:dd:ee:f0\",\"fc\":\"2412:MHz\",\"ss\":-55,"
            + "\"st\":\"[ESS]\",\"at\":\"Open\",\"ncr\":14},"
            + "\"scans\":[{\"t\":900,\"mb\":{\"rm\":1,\"mcn\":\"26201\",\"rt\":\"4G\","
            + "\"lte\":[{\"ag\":7,\"it\":{\"ci\":11,\"lac\":12,\"mc\":262,\"mn\":1,\"pci\":3,\"tac\":12,\"fcn\":6300},"
            + "\"sig\":{\"ss\":-95,\"ll\":3,\"asu\":45,\"rsrp\":-100}}]}}],"
            + "\"usg\":{\"wifiusg\":{\"rxb\":300,\"txb\":400},"
            + "\"cellusg\":[{\"car\":\"Op\",\"rt\":\"4G\",\"rxb\":10,\"txb\":20,\"rxc\":1,\"txc\":2,\"st\":5,\"et\":6}]}}";

    @Test
    public void restoredSessionRecordWritesTheSameRecord() throws Exception {
        // The second argument is the handed-in cell usage list and the third is also null; with no
        // list given, the stored cellusg is expected to be kept.
        SessionRecord record = SessionRecord.fromJson(new JSONObject(STORED), null, null);
        // toJson wraps the record in an object under the key it is given, so the record itself is
        // read back from key s.
        JSONObject s = new JSONObject(record.toJson("s")).getJSONObject("s");

        assertEquals(1000, s.getLong("st"));
        assertEquals(2000, s.getLong("et"));
        assertEquals("b-1", s.getString("bsid"));
        assertEquals(4, s.getInt("ra"));

        assertEquals("dev-9", s.getJSONObject("dv").getString("iid"));
        assertEquals("77", s.getJSONObject("dv").getString("plid"));

        JSONObject net = s.getJSONObject("net");
        assertEquals("Cafe", net.getString("s"));
        assertEquals("aa:bb:cc:dd:ee:f0", net.getString("b"));
        assertEquals("2412:MHz", net.getString("fc"));
        assertEquals(-55, net.getInt("ss"));
        assertEquals("[ESS]", net.getString("st"));
        assertEquals("Open", net.getString("at"));
        assertEquals(14, net.getInt("ncr"));
        // Keys that were absent from the stored network must not come back with default values.
        assertFalse(net.has("h"));
        assertFalse(net.has("ls"));

        // Only the first scan is checked, and the stored record has only one.
        JSONObject mb = s.getJSONArray("scans").getJSONObject(0).getJSONObject("mb");
        assertEquals(1, mb.getInt("rm"));
        assertEquals("26201", mb.getString("mcn"));
        assertFalse(mb.has("gsm"));
        JSONObject lte = mb.getJSONArray("lte").getJSONObject(0);
        assertEquals(7, lte.getLong("ag"));
        assertEquals(11, lte.getJSONObject("it").getInt("ci"));
        assertEquals(6300, lte.getJSONObject("it").getInt("fcn"));
        JSONObject sig = lte.getJSONObject("sig");
        assertEquals(-95, sig.getInt("ss"));
        assertEquals(-100, sig.getInt("rsrp"));
        // values the cell did not report stay out
        assertFalse(sig.has("rsrq"));
        assertFalse(sig.has("rssnr"));

        JSONObject usg = s.getJSONObject("usg");
        assertEquals(300, usg.getJSONObject("wifiusg").getLong("rxb"));
        JSONObject cell = usg.getJSONArray("cellusg").getJSONObject(0);
        assertEquals("Op", cell.getString("car"));
        assertEquals("4G", cell.getString("rt"));
        assertEquals(10, cell.getLong("rxb"));
        assertEquals(20, cell.getLong("txb"));
        assertEquals(1, cell.getLong("rxc"));
        assertEquals(2, cell.getLong("txc"));
        assertEquals(5, cell.getLong("st"));
        assertEquals(6, cell.getLong("et"));
    }

    @Test
    public void cellUsageHandedInReplacesTheStoredOne() throws Exception {
        // The pending usage has no rt, rxc or txc; only the keys it does have are checked below.
        CellUsageRecord pending = CellUsageRecord.fromJson("{\"car\":\"Other\",\"rxb\":77,\"st\":50,\"et\":60}");
        // A one-element list is expected to replace the stored cellusg entry rather than add to
        // it, so the array length stays 1 and the carrier is Other, not Op.
        SessionRecord record = SessionRecord.fromJson(new JSONObject(STORED),
                java.util.Collections.singletonList(pending), null);
        JSONObject usg = new JSONObject(record.toJson("s")).getJSONObject("s").getJSONObject("usg");

        assertEquals(1, usg.getJSONArray("cellusg").length());
        JSONObject cell = usg.getJSONArray("cellusg").getJSONObject(0);
        assertEquals("Other", cell.getString("car"));
        assertEquals(77, cell.getLong("rxb"));
        // Wi-Fi usage comes only from the stored record and must survive the replacement.
        assertTrue(usg.has("wifiusg"));
    }
}
