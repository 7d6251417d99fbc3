/*
 * Checks dictMatch(filter, message): a message matches when every key of the filter is in it with
 * an equal value, at each nesting level, and numbers compare by value rather than by the type the
 * JSON parser gave them.
 */
package me.welvelor.hekrsdk.util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static me.welvelor.hekrsdk.util.ProtocolFilterUtil.dictMatch;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ProtocolFilterUtilTest {

    /**
     * big is past the int range, so it parses as a long, and temp parses as a double; org.json
     * accepts the single quotes.
     */
    private static final String REPORT = "{'action':'devSend','params':{'devTid':'D1','data':{'state':1,'on':true,'big':12345678901,'temp':21.5}}}";

    private static boolean match(String filter) throws Exception {
        return dictMatch(new JSONObject(filter), new JSONObject(REPORT));
    }

    @Test
    public void filterMustBeContainedInTheMessageAtEveryLevel() throws Exception {
        // keys put with null are dropped (the firmware screen's filter), so any state matches
        assertTrue(dictMatch(new JSONObject().put("action", "devSend").put("params",
                new JSONObject().put("devTid", "D1").put("state", null)), new JSONObject(REPORT)));
        assertTrue(match("{'params':{'data':{'state':1,'on':true,'big':12345678901}}}"));
        assertFalse(match("{'params':{'devTid':'D2'}}"));
        assertFalse(match("{'params':{'data':{'state':'1'}}}"));  // types differ
        assertFalse(match("{'params':{'data':{'on':false}}}"));
        assertFalse(match("{'action':'devSend','msgId':3}"));  // key missing
        assertFalse(match("{'action':'appSend','params':{'devTid':'D1'}}"));  // no later key hides a mismatch
        // An empty filter does not match, and a filter does not match a message that lacks its
        // keys.
        assertFalse(match("{}"));
        assertFalse(dictMatch(new JSONObject(REPORT), new JSONObject()));
        assertFalse(dictMatch(null, new JSONObject(REPORT)));
    }

    @Test
    public void numbersMatchByValueWhicheverTypeJsonGaveThem() throws Exception {
        assertTrue(match("{'params':{'data':{'temp':21.5}}}"));
        assertTrue(match("{'params':{'data':{'temp':21.50,'state':1.0}}}"));
        // A long 1 put directly matches the int 1 parsed from text.
        assertTrue(dictMatch(new JSONObject().put("state", 1L), new JSONObject("{'state':1}")));
        assertFalse(match("{'params':{'data':{'temp':21.4}}}"));
        // Values one apart in the last digit of an eleven-digit long must still count as
        // different.
        assertFalse(match("{'params':{'data':{'big':12345678900}}}"));
    }
}
