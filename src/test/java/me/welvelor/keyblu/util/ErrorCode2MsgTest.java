/*
 * Checks HekrCommandUtil.errorCode2Msg over a table of error codes, each paired with a lowercase
 * fragment its message must contain. Three rules are asserted for each code: the message contains
 * the fragment, it does not contain the code's own digits, and no two codes share a message.
 */
package me.welvelor.keyblu.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** HekrCommandUtil.errorCode2Msg for the codes start-up, register, login and password reset meet (cloud-api.md), and the device, grant and file codes. */
@RunWith(RobolectricTestRunner.class)
public class ErrorCode2MsgTest {

    @Test
    public void accountMessagesSayWhatWentWrong() {
        // Fragments are matched against the lowercased message, so they are written in lowercase;
        // "10 mb" matches a message saying "10 MB", for example.
        Object[][] cases = {{1, "log in again"}, {3400001, "password"}, {3400002, "code"}, {3400003, "expired"},
                {3400004, "not exist"}, {3400005, "already registered"}, {3400006, "picture code"}, {3400007, "answers"},
                {3400008, "security questions"}, {3400009, "verified"}, {3400010, "expired"}, {3400012, "already bound"},
                {3400013, "expired"}, {3400016, "6 characters"}, {3400017, "phone number or email"}, {3400011, "third-party"},
                {3400014, "already has"}, {3400015, "old password"}, {3400018, "not bound"}, {5400001, "device does not"},
                {5400002, "bind key"}, {5400003, "another user"}, {5400004, "owner"}, {5400005, "no access"},
                {5400006, "folder does not"}, {5400007, "folder name"}, {5400009, "device name"}, {6400001, "authorisation"},
                {6400002, "request"}, {6400003, "own this"}, {6400004, "already authorised"}, {8400001, "file"},
                {8400002, "10 mb"}, {8400003, "feedback"}};
        Set<String> seen = new HashSet<>();
        for (Object[] c : cases) {
            String msg = HekrCommandUtil.errorCode2Msg((Integer) c[0]);
            assertTrue(c[0] + ": " + msg, msg.toLowerCase().contains((String) c[1]));
            // Fails a message that merely echoes the code; for code 1, any digit 1 in the text
            // would fail.
            assertFalse(c[0] + " shows only its number: " + msg, msg.contains(String.valueOf(c[0])));
            // Set.add returns false for text already seen, so this fails on the second code that
            // maps to the same message.
            assertTrue(c[0] + " shares its message: " + msg, seen.add(msg));
        }
    }
}
