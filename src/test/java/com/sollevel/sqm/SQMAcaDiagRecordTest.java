/*
 * Sets a username containing an ampersand on an ACA migration payload, wraps the record in the
 * header and footer of an XML list, and parses the whole string with the platform's DOM parser.
 * The parse succeeds only if the ampersand is escaped or sits inside CDATA. The payload text, read
 * back as JSON, must give the username exactly as it was set.
 */
package com.sollevel.sqm;

import static org.junit.Assert.assertEquals;

import com.sollevel.aca.AcaMigrationDiagPayload;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;

/**
 * An ACA migration diag record goes to the telemetry server inside an XML list, which the server
 * reads with an XML parser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SQMAcaDiagRecordTest {

    @Test
    public void userNameWithAmpersandReachesTheServerAsWritten() throws Exception {
        AcaMigrationDiagPayload payload = new AcaMigrationDiagPayload();
        payload.mRequestParams.setUsername("smith&jones");
        SQMAcaDiagRecord record = new SQMAcaDiagRecord();
        record.setPayload(payload);

        // The header, the record formatted with a null argument, and the footer joined together
        // make the whole document the server would read.
        String list = record.getXMLHeader() + record.getFormattedRecord(null) + record.getXMLFooter();
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(list.getBytes(StandardCharsets.UTF_8)));

        // getTextContent undoes XML escaping and CDATA, and trim drops the whitespace around the
        // payload before it is read as JSON.
        JSONObject json = new JSONObject(document.getElementsByTagName("payload").item(0).getTextContent().trim());
        assertEquals("smith&jones", json.getJSONObject("acaMigrationRecord")
                .getJSONObject("acaRequestParams").getString("username"));
    }
}
