/*
 * Checks the landing screen. Its login button opens the login screen with the "type" extra set to
 * 1, and its register button opens registration. It finishes only when an IsLogin event built from
 * true is posted on the default EventBus.
 */
package me.welvelor.keyblu.activity;

import android.content.Intent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.event.IsLogin;

import static me.welvelor.keyblu.ui.Ui.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RL_activityTest extends CloudTest {

    /** Login opens the login screen as type 1, Register the register screen; a login elsewhere closes the landing. */
    @Test
    public void landingButtonsAndCloseOnLogin() {
        RL_activity rl = launch(RL_activity.class);
        click(rl, R.id.ti_btn_login);
        Intent login = nextStarted();
        assertEquals(LoginNewActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("type", 0));
        click(rl, R.id.ti_btn_register);
        assertEquals(RegisterNewActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The event built from a phone string comes first and must leave the screen open; only the
        // boolean one closes it.
        EventBus.getDefault().post(new IsLogin("13800000000"));
        assertFalse(rl.isFinishing());
        EventBus.getDefault().post(new IsLogin(true));
        assertTrue(rl.isFinishing());
    }
}
