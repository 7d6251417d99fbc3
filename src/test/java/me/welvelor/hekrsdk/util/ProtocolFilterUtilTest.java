package me.welvelor.hekrsdk.util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static me.welvelor.hekrsdk.util.ProtocolFilterUtil.dictMatch;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProtocolFilterUtilTest {

    private static JSONObject j(String s) throws Exception {
        return new JSONObject(s);
    }

    @Test
    public void filterMustBeContainedInTheMessageAtEveryLevel() throws Exception {
        JSONObject report = j("{\"action\":\"devSend\",\"params\":{\"devTid\":\"DEV0001\",\"ctrlKey\":\"k\","
                + "\"data\":{\"upgradeState\":1,\"upgradeProgress\":40,\"on\":true,\"big\":12345678901}}}");
        // what the firmware screen registers: keys put with null are dropped, so any state matches
        JSONObject firmware = j("{\"action\":\"devSend\"}").put("params", new JSONObject()
                .put("devTid", "DEV0001").put("upgradeProgress", null).put("upgradeState", null));
        assertTrue(dictMatch(firmware, report));
        assertTrue(dictMatch(j("{\"action\":\"devSend\"}"), report));
        assertTrue(dictMatch(j("{\"params\":{\"data\":{\"upgradeState\":1,\"on\":true,\"big\":12345678901}}}"), report));

        assertFalse(dictMatch(j("{\"action\":\"devSend\",\"params\":{\"devTid\":\"DEV0002\"}}"), report));
        assertFalse(dictMatch(j("{\"params\":{\"data\":{\"upgradeState\":2}}}"), report));
        assertFalse(dictMatch(j("{\"params\":{\"data\":{\"upgradeState\":\"1\"}}}"), report));   // types differ
        assertFalse(dictMatch(j("{\"params\":{\"data\":{\"on\":false}}}"), report));
        assertFalse(dictMatch(j("{\"params\":\"DEV0001\"}"), report));
        assertFalse(dictMatch(j("{\"action\":\"devSend\",\"msgId\":3}"), report));                // key missing
        assertFalse(dictMatch(j("{\"action\":\"devSendResp\"}"), report));
        // a mismatch is not hidden by a later matching key
        assertFalse(dictMatch(j("{\"action\":\"appSend\",\"params\":{\"devTid\":\"DEV0001\"}}"), report));

        assertFalse(dictMatch(null, report));
        assertFalse(dictMatch(report, null));
        assertFalse(dictMatch(new JSONObject(), report));
        assertFalse(dictMatch(report, new JSONObject()));
    }
}
