package me.welvelor.keyblu.activity;

import org.junit.Test;

import me.welvelor.keyblu.CloudTest;

import static org.junit.Assert.assertEquals;

public class MainActivityTest extends CloudTest {

    @Test
    public void loggedOutGoesToLanding() {
        launch(MainActivity.class);
        assertEquals(RL_activity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loggedInGoesHome() {
        login();
        launch(MainActivity.class);
        assertEquals(ScrollingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
