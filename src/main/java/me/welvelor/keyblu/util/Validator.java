package me.welvelor.keyblu.util;

import java.util.regex.Pattern;

/**
 * Checks for the account name (a mobile number or an email address) and the password.
 */
public class Validator {

    /**
     * 11 digits starting with 1 and a second digit from 3 to 9, e.g. 13800000000.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean isMobile(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * The password rule: at least six characters.
     */
    public static boolean isPwdNumber(String pwd) {
        return pwd != null && pwd.length() >= 6;
    }
}
