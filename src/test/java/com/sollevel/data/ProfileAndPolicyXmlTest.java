/*
 * Feeds hand-written XML strings to the SDK's profile and policy parsers and checks what each one
 * reports. ProfileXml is read first and then queried through getters. The policy parsers instead
 * push what they find into a callback interface. Each test implements that interface so every
 * callback becomes a string in the order it arrives, and one assertEquals on the list's toString
 * checks both content and order. The shared POLICY string serves two tests: one reads its root
 * attributes, the other its login retry rules.
 */
package com.sollevel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A provisioning profile's Profile.xml and a CM policy file are read into what the SDK acts on:
 * the profile's ids and versions, the policy file's version, the login retry rules and the
 * internet check's timeouts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProfileAndPolicyXmlTest {

    /**
     * Wraps a literal as UTF-8 bytes, the stream form that every readXML call here takes; all the
     * test XML is ASCII, so the charset only matters if non-ASCII text is added.
     */
    private static ByteArrayInputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void profileXmlGivesIdsVersionsAndFlags() throws Exception {
        ProfileXml profile = new ProfileXml();
        // The profile id comes from the root's id attribute, not from a child element, and
        // TargetBundle holds a second Version; the asserts expect the outer Version (12) as the
        // profile version and the inner one (3.1) as the platform version.
        profile.readXML(xml("<?xml version=\"1.0\"?>\n<Profile id=\"P-42\">\n"
                + "<AccountID>acct7</AccountID>\n<Name>Flat</Name>\n<Version>12</Version>\n"
                + "<Status>Test</Status>\n<ReplaceProfile>No</ReplaceProfile>\n"
                + "<TargetBundle><Platform>android</Platform><Version>3.1</Version></TargetBundle>\n"
                + "</Profile>"));
        assertEquals("P-42", profile.getProfileId());
        assertEquals("acct7", profile.getAccountId());
        assertEquals("Flat", profile.getProfileName());
        assertEquals("12", profile.getVersion());
        assertEquals("android", profile.getPlatform());
        assertEquals("3.1", profile.getPlatformVersion());
        // Status "Test" is expected to read as a test profile, and ReplaceProfile "No" as
        // replacing turned off.
        assertTrue(profile.isTestProfile());
        assertFalse(profile.isReplaceProfileEnabled());
    }

    /**
     * One generic am-i-on retry with two errors and one network, CafeNet, with a login retry; the
     * root's id, delimiter and version attributes are what PolicyStoreParser reports.
     */
    private static final String POLICY = "<?xml version=\"1.0\"?>\n"
            + "<CMPolicy id=\"cmpolicy\" delimiter=\"_\" version=\"7\">\n"
            + "<LoginErrorPolicy>\n"
            + "<Retry type=\"am-i-on\"><Error>17001</Error><Error>17002</Error></Retry>\n"
            + "<Networks><Network ssid=\"CafeNet\"><Retry type=\"login\"><Error>18050</Error></Retry></Network></Networks>\n"
            + "</LoginErrorPolicy>\n</CMPolicy>";

    @Test
    public void policyStoreParserReadsTheFileVersion() throws Exception {
        final List<String> info = new ArrayList<>();
        // The file name given to the constructor is not in the XML; it comes back as the first
        // argument of addStoreInfo, so the store can tell which policy file the attributes belong
        // to.
        new PolicyStoreParser(new PolicyStoreParser.ICMPolicyStore() {
            @Override
            public void addStoreInfo(String file, String id, String delimiter, String version) {
                info.add(file + "|" + id + "|" + delimiter + "|" + version);
            }
        }, "LoginErrorPolicy.xml").readXML(xml(POLICY));
        // Exactly one callback is expected, joined as file|id|delimiter|version.
        assertEquals("[LoginErrorPolicy.xml|cmpolicy|_|7]", info.toString());
    }

    /** The retry rules a login error policy file gives, generic ones and each network's, in order. */
    private static List<String> loginErrors(String policy) throws Exception {
        final List<String> found = new ArrayList<>();
        // Generic rules arrive through onErrorsFound and per-network rules through onNetworkFound;
        // both append to the same list, so its order shows the order of the callbacks.
        new LoginErrorPolicyXml(new LoginErrorPolicyXml.ILoginErrorPolicyReceiver() {
            @Override
            public void onErrorsFound(List<LoginError> errors) {
                for (LoginError e : errors) found.add("generic type=" + e.type + " " + e.errors);
            }

            @Override
            public void onNetworkFound(String ssid, List<LoginError> errors) {
                for (LoginError e : errors) found.add(ssid + " type=" + e.type + " " + e.errors);
            }
        }).readXML(xml(policy));
        return found;
    }

    @Test
    public void loginErrorPolicyGivesGenericAndPerNetworkRetries() throws Exception {
        // The retry type attribute is expected to become a number, am-i-on as 1 and login as 0,
        // while error codes keep their document order.
        assertEquals("[generic type=1 [17001, 17002], CafeNet type=0 [18050]]", loginErrors(POLICY).toString());
    }

    @Test
    public void loginErrorPolicyKeepsEveryRetryOfANetwork() throws Exception {
        // A network with two Retry elements, where neither may be dropped or overwrite the other.
        List<String> found = loginErrors("<?xml version=\"1.0\"?>\n<CMPolicy id=\"cmpolicy\" delimiter=\"_\" version=\"7\">\n"
                + "<LoginErrorPolicy><Networks><Network ssid=\"CafeNet\">"
                + "<Retry type=\"am-i-on\"><Error>17001</Error></Retry>"
                + "<Retry type=\"login\"><Error>18050</Error></Retry>"
                + "</Network></Networks></LoginErrorPolicy>\n</CMPolicy>");
        // Both CafeNet rules are expected in document order; the policy has no generic Retry, so
        // no generic entry is added.
        assertEquals("[CafeNet type=1 [17001], CafeNet type=0 [18050]]", found.toString());
    }

    @Test
    public void timeoutPolicyGivesEachNetworkItsOwnRetries() throws Exception {
        final List<String> found = new ArrayList<>();
        // addNetworkTimeout gets a Network's own timeout attribute and its RetryAttempts;
        // addDefaultTimeout gets the Timeout's default attribute and the RetryAttempts that sit
        // outside any Network.
        new TimeoutPolicyXml(new TimeoutPolicyXml.ITimeout() {
            @Override
            public void addNetworkTimeout(String ssid, int timeout, com.sollevel.cmpolicy.TimeoutPolicy.Type type, ArrayList<Integer> retries) {
                found.add(ssid + " " + timeout + " " + retries);
            }

            @Override
            public void addDefaultTimeout(int timeout, com.sollevel.cmpolicy.TimeoutPolicy.Type type, ArrayList<Integer> retries) {
                found.add("default " + timeout + " " + retries);
            }
        }).readXML(xml("<?xml version=\"1.0\"?>\n<CMPolicy id=\"cmpolicy\" delimiter=\"_\" version=\"7\">\n"
                + "<TimeoutPolicy><Timeout type=\"am-i-on\" default=\"20\">"
                + "<RetryAttempts><Retry timeout=\"20\"/></RetryAttempts>"
                + "<Network ssid=\"CafeNet\" timeout=\"10\"><RetryAttempts><Retry timeout=\"5\"/></RetryAttempts></Network>"
                + "<Network ssid=\"HotelNet\" timeout=\"15\"><RetryAttempts><Retry timeout=\"7\"/><Retry timeout=\"9\"/></RetryAttempts></Network>"
                + "</Timeout></TimeoutPolicy>\n</CMPolicy>"));
        // The networks are expected before the default even though the default's retries come
        // first in the XML; HotelNet's two retries keep their order, 7 then 9.
        assertEquals("[CafeNet 10 [5], HotelNet 15 [7, 9], default 20 [20]]", found.toString());
    }
}
