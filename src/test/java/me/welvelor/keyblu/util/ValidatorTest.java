package me.welvelor.keyblu.util;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The account name and password rules of login, register and password reset. */
public class ValidatorTest {

    @Test
    public void mobile() {
        assertTrue(Validator.isMobile("13800000000"));
        assertTrue(Validator.isMobile("19912345678"));
        assertFalse(Validator.isMobile("12800000000"));
        assertFalse(Validator.isMobile("1380000000"));
        assertFalse(Validator.isMobile("138000000000"));
        assertFalse(Validator.isMobile("+8613800000000"));
        assertFalse(Validator.isMobile("1380000000a"));
        assertFalse(Validator.isMobile(null));
    }

    @Test
    public void email() {
        assertTrue(Validator.isEmail("user2@example.com"));
        assertTrue(Validator.isEmail("first.last+tag@mail.example.co"));
        assertFalse(Validator.isEmail("user2@example"));
        assertFalse(Validator.isEmail("@example.com"));
        assertFalse(Validator.isEmail("user2 @example.com"));
        assertFalse(Validator.isEmail("13800000000"));
        assertFalse(Validator.isEmail(null));
    }

    @Test
    public void password() {
        assertTrue(Validator.isPwdNumber("123456"));
        assertTrue(Validator.isPwdNumber("abc def"));
        assertFalse(Validator.isPwdNumber("12345"));
        assertFalse(Validator.isPwdNumber(""));
        assertFalse(Validator.isPwdNumber(null));
    }
}
