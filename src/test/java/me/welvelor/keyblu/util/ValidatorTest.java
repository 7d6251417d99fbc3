/*
 * Checks Validator's mobile, email and password predicates against accepted values and lists of
 * rejected ones, each list including null, so that none of them may throw on it.
 */
package me.welvelor.keyblu.util;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The account name and password rules of login, register and password reset. */
public class ValidatorTest {

    @Test
    public void mobileEmailAndPassword() {
        assertTrue(Validator.isMobile("13800000000"));
        assertTrue(Validator.isMobile("19912345678"));
        // The rejected mobiles cover a second digit of 2, ten and twelve digits, a country prefix
        // and a letter. Each value is passed as the assertion message, so a failure names it.
        for (String bad : new String[]{"12800000000", "1380000000", "138000000000", "+8613800000000", "1380000000a", null}) {
            assertFalse(bad, Validator.isMobile(bad));
        }
        assertTrue(Validator.isEmail("user2@example.com"));
        assertTrue(Validator.isEmail("first.last+tag@mail.example.co"));
        for (String bad : new String[]{"user2@example", "@example.com", "user2 @example.com", "13800000000", null}) {
            assertFalse(bad, Validator.isEmail(bad));
        }
        assertTrue(Validator.isPwdNumber("123456"));
        // Six characters pass, including letters and a space, while five fail.
        assertTrue(Validator.isPwdNumber("abc def"));
        assertFalse(Validator.isPwdNumber("12345"));
        assertFalse(Validator.isPwdNumber(null));
    }
}
