/*
 * Feeds gateway reply text to GisUtil.getGISInfo and getCGInfo, and to GISMessageParser directly.
 * It checks the fields read from each reply kind: Redirect, AuthenticationReply and PreLogin. A
 * page without gateway tags must yield null from getGISInfo, while a direct parse returns true and
 * exposes the message name and the message. Two tests run the parse on a separate thread with a
 * time limit, because a parse that loops would otherwise never return.
 */
package com.sollevel.auth.gis.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The smart-client (WISPr) reply of a hotspot gateway, as the GIS lookup and the captcha states
 * read it through GisUtil.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GISMessageParserTest {

    /**
     * The gateway XML sits inside an HTML comment after an XML declaration and uses &amp;
     * entities. AbortLoginURL holds a real CDATA section, while AccessLocation holds CDATA-like
     * text that is not a CDATA section.
     */
    private static final String REDIRECT_PAGE = "<html><head><title>Hotspot</title></head><body>\n"
            + "<!--<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
            + "  <Redirect>\n"
            + "    <AccessProcedure>1.0</AccessProcedure>\n"
            + "    <AccessLocation>CDATA[[isocc=us,cc=1,ac=408,network=ACMEWISP,]]</AccessLocation>\n"
            + "    <LocationName>Cafe &amp; Bar</LocationName>\n"
            + "    <LoginURL>https://portal.example/login?sid=7&amp;r=1</LoginURL>\n"
            + "    <AbortLoginURL><![CDATA[https://portal.example/abort]]></AbortLoginURL>\n"
            + "    <MessageType>100</MessageType>\n"
            + "    <ResponseCode>0</ResponseCode>\n"
            + "  </Redirect>\n"
            + "</WISPAccessGatewayParam>-->\n"
            + "</body></html>";

    @Test
    public void redirectReplyGivesTheLoginDetails() {
        GISMessage message = new GisUtil("test").getGISInfo(REDIRECT_PAGE);

        assertEquals(100, message.getMessageType());
        assertEquals(0, message.getResponseCode());
        // The &amp; in LoginURL and LocationName must be decoded to a plain &, and the CDATA
        // wrapper around the abort URL must be removed.
        assertEquals("https://portal.example/login?sid=7&r=1", message.getLoginURL());
        assertEquals("https://portal.example/abort", message.getAbortLoginURL());
        assertEquals("Cafe & Bar", message.getLocationName());
        // This reply has no Delay element, and the value expected for that case is -1.
        assertEquals(-1, message.getDelay());
    }

    @Test
    public void authenticationReplyGivesResultAndLogoffUrl() {
        String reply = "<WISPAccessGatewayParam><AuthenticationReply>"
                + "<MessageType>120</MessageType><ResponseCode>50</ResponseCode>"
                + "<LogoffURL>https://portal.example/logoff</LogoffURL><Delay>3</Delay>"
                + "</AuthenticationReply></WISPAccessGatewayParam>";
        GISMessageParser parser = new GISMessageParser();

        assertEquals(true, parser.parse(reply));
        // The message name is the element directly under WISPAccessGatewayParam, here
        // AuthenticationReply.
        assertEquals("AuthenticationReply", parser.GetGISMessageName());
        GISMessage message = parser.getGISMessage();
        assertEquals(120, message.getMessageType());
        assertEquals(50, message.getResponseCode());
        assertEquals("https://portal.example/logoff", message.getLogoffURL());
        assertEquals(3, message.getDelay());
    }

    @Test
    public void pageWithoutGatewayTagsGivesNoMessage() {
        // With no WISPAccessGatewayParam in the page there is no message object at all, not one
        // with default fields.
        assertNull(new GisUtil("test").getGISInfo("<html><body>Welcome</body></html>"));
    }

    @Test
    public void captchaGatewayReplyGivesThePreLoginDetails() {
        String reply = "<WISPAccessGatewayParam><PreLogin>"
                + "<MessageType>200</MessageType><ResponseCode>201</ResponseCode>"
                + "<PreLoginURL>https://portal.example/captcha</PreLoginURL>"
                + "<PreLoginResultsURL>https://portal.example/captcha/result</PreLoginResultsURL>"
                + "<PreLoginRetryLimit>3</PreLoginRetryLimit>"
                + "</PreLogin></WISPAccessGatewayParam>";
        CGMessage message = new GisUtil("test").getCGInfo(reply);

        assertEquals(200, message.getMessageType());
        assertEquals(201, message.getResponseCode());
        assertEquals("https://portal.example/captcha", message.getPreLoginUrl());
        assertEquals("https://portal.example/captcha/result", message.getPreLoginResultsURL());
        // The retry limit arrives as the text "3" and is read as the int 3.
        assertEquals(3, message.getPreLoginRetryLimit());
    }

    @Test
    public void emptyTagWithoutSpaceBeforeTheSlashEndsTheParse() throws Exception {
        String reply = "<WISPAccessGatewayParam><AuthenticationReply>"
                + "<MessageType>120</MessageType><ResponseCode>50</ResponseCode>"
                + "<ReplyMessage/><LogoffURL>https://portal.example/logoff</LogoffURL><Delay>3</Delay>"
                + "</AuthenticationReply></WISPAccessGatewayParam>";
        GISMessageParser parser = new GISMessageParser();

        // The reply contains <ReplyMessage/> with no space before the slash. The parse must still
        // return true, and Delay, which follows that tag, must still read as 3.
        assertEquals(true, parseWithin10s(parser, reply));
        GISMessage message = parser.getGISMessage();
        assertEquals(120, message.getMessageType());
        assertEquals(50, message.getResponseCode());
        assertEquals(3, message.getDelay());
    }

    @Test
    public void textBetweenFieldsIsSkipped() throws Exception {
        String reply = "<WISPAccessGatewayParam><AuthenticationReply>"
                + "<MessageType>120</MessageType> ok <ResponseCode>50</ResponseCode>"
                + "<LogoffURL>https://portal.example/logoff</LogoffURL>"
                + "</AuthenticationReply></WISPAccessGatewayParam>";
        GISMessageParser parser = new GISMessageParser();

        // The stray text " ok " between MessageType and ResponseCode must neither stop the parse
        // nor spoil the fields that follow.
        assertEquals(true, parseWithin10s(parser, reply));
        GISMessage message = parser.getGISMessage();
        assertEquals(120, message.getMessageType());
        assertEquals(50, message.getResponseCode());
        assertEquals("https://portal.example/logoff", message.getLogoffURL());
    }

    /**
     * A parse that never ends fails with TimeoutException instead of blocking the run: the
     * runner's own test timeout only interrupts, which the parse loop never looks at.
     */
    private static boolean parseWithin10s(GISMessageParser parser, String text) throws Exception {
        FutureTask<Boolean> parse = new FutureTask<>(() -> parser.parse(text));
        Thread thread = new Thread(parse, "parse");
        // As a daemon thread, it cannot keep the JVM alive if the parse never returns after the
        // test has given up on it.
        thread.setDaemon(true);
        thread.start();
        // Throws TimeoutException after 10 seconds, or an ExecutionException wrapping whatever the
        // parse threw.
        return parse.get(10, TimeUnit.SECONDS);
    }
}
