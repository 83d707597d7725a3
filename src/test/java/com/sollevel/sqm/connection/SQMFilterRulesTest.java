/*
 * Parses one SQMFilters XML into filter records and checks them against a Wi-Fi connection record
 * built before each test. The first parsed Record has a record-level discard rule on connection
 * type plus per-element rules. The second has collect set to no. isRecordingDisabled decides
 * whether the record is written at all, and applyFilter rewrites its attributes in place, so setUp
 * builds a fresh record for every test.
 */
package com.sollevel.sqm.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollevel.data.SQMFiltersParser;
import com.sollevel.sqmfilters.Record;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SQM filters of a profile decide whether a Wi-Fi connection record is written at all and
 * what its fields hold when it is.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SQMFilterRulesTest {

    /**
     * Element xpaths use backslashes, doubled in the Java literal. The ssid rule has no condition
     * and puts a static plain value in place. The loginString rule takes the record's own
     * loginString, hashed, but only under the provisioned condition. The accessPointMacAddress
     * discard holds only for mobile media, and the signalStrength rule sits under
     * connection\mobile.
     */
    private static final String FILTERS = "<SQMFilters><Records>"
            + "<Record type=\"connection\" collect=\"yes\">"
            + "<Rules><Rule type=\"discard\"><Conditions><ConnectionType value=\"inherited\"/></Conditions></Rule></Rules>"
            + "<NativeElements>"
            + "<Element xpath=\"connection\\wifi\\ssid\"><Rules>"
            + "<Rule type=\"replace\" dataSource=\"static\" visibility=\"plain\"><Value>private</Value></Rule>"
            + "</Rules></Element>"
            + "<Element xpath=\"connection\\wifi\\loginString\"><Rules>"
            + "<Rule type=\"replace\" dataSource=\"sqmelement\" visibility=\"hashed\">"
            + "<Conditions><ProvisionerType value=\"provisioned\"/></Conditions>"
            + "<Value>connection\\wifi\\loginString</Value></Rule>"
            + "</Rules></Element>"
            + "<Element xpath=\"connection\\wifi\\accessPointMacAddress\"><Rules>"
            + "<Rule type=\"discard\"><Conditions><MediaType value=\"mobile\"/></Conditions></Rule>"
            + "</Rules></Element>"
            + "<Element xpath=\"connection\\mobile\\signalStrength\"><Rules>"
            + "<Rule type=\"discard\"/>"
            + "</Rules></Element>"
            + "</NativeElements></Record>"
            + "<Record type=\"client\" collect=\"no\"/>"
            + "</Records></SQMFilters>";

    private Record connectionFilter;
    private Record clientFilter;
    private SQMWifiConnectionRecord record;

    @Before
    public void setUp() throws Exception {
        SQMFiltersParser parser = new SQMFiltersParser();
        parser.readXML(new ByteArrayInputStream(FILTERS.getBytes(StandardCharsets.UTF_8)));
        // Records are taken by position, so the order of Record elements in FILTERS fixes which is
        // the connection filter and which the client filter.
        connectionFilter = parser.getFilterRecords().get(0);
        clientFilter = parser.getFilterRecords().get(1);

        // Type connection and sub type wifi make the connection\wifi xpaths address this record's
        // attributes.
        record = new SQMWifiConnectionRecord();
        record.setRecType("connection");
        record.setSubRecType("wifi");
        record.setAttribute("ssid", "Cafe");
        record.setAttribute("loginString", "user@example");
        record.setAttribute("accessPointMacAddress", "aa:bb:cc:dd:ee:f0");
        record.setAttribute("signalStrength", "-55");
    }

    @Test
    public void inheritedConnectionIsNotRecorded() {
        // The test expects this status code to satisfy the ConnectionType inherited condition of
        // the record-level discard rule.
        record.setAttribute("connectionStatusCode", "14407");
        assertTrue(connectionFilter.isRecordingDisabled(record));
    }

    @Test
    public void clientInitiatedConnectionIsRecorded() {
        // Status 0 is expected not to match the inherited condition, so no rule stops the
        // recording.
        record.setAttribute("connectionStatusCode", "0");
        assertFalse(connectionFilter.isRecordingDisabled(record));
    }

    @Test
    public void recordTypeNotCollectedIsNeverRecorded() {
        record.setAttribute("connectionStatusCode", "0");
        // collect="no" is expected to disable the record regardless of the status code set here.
        assertTrue(clientFilter.isRecordingDisabled(record));
    }

    @Test
    public void personalRecordKeepsLoginButLosesSsid() {
        // No directoryId is set, so the provisioned condition on the loginString rule does not
        // hold and the login keeps its value. The unconditional ssid rule still applies.
        connectionFilter.applyFilter(record);

        assertEquals("private", record.getAtrributeValue("ssid"));
        assertEquals("user@example", record.getAtrributeValue("loginString"));
        // rules for another media type or sub type leave the fields alone
        assertEquals("aa:bb:cc:dd:ee:f0", record.getAtrributeValue("accessPointMacAddress"));
        assertEquals("-55", record.getAtrributeValue("signalStrength"));
    }

    @Test
    public void provisionedRecordGoesOutWithHashedLogin() throws Exception {
        // The test relies on a directoryId to make the record count as provisioned.
        record.setAttribute("directoryId", "42");
        connectionFilter.applyFilter(record);

        // The expected login is the MD5 of its UTF-8 bytes, Base64-encoded with padding, behind
        // the [H] marker.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("user@example".getBytes(StandardCharsets.UTF_8));
        assertEquals("[H]" + Base64.getEncoder().encodeToString(md5), record.getAtrributeValue("loginString"));
    }
}
