package me.welvelor.keyblu.event;

/**
 * Login state event. Built from a boolean it tells whether the user is now logged in; built from
 * a user name (after a password reset) it carries that name for the login form and means not yet
 * logged in.
 */
public class IsLogin {

    private boolean islogin;
    private String user_mess;

    public IsLogin(boolean islogin) {
        this.islogin = islogin;
    }

    public IsLogin(String user_mess) {
        this.user_mess = user_mess;
    }

    public boolean islogin() {
        return islogin;
    }

    public String getUser_mess() {
        return user_mess;
    }
}
