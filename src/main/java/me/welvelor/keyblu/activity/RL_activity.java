/*
 * Hosts RLFragment in fra_container and closes itself once an IsLogin event reports a successful
 * login. It registers on the default EventBus in onCreate and unregisters in onDestroy, so events
 * only arrive while the activity exists.
 */
package me.welvelor.keyblu.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;

import me.welvelor.keyblu.event.IsLogin;
import me.welvelor.keyblu.fragment.RLFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 登录注册界面
 */

public class RL_activity extends BaseAuthActivity {
    /**
     * Set only on a fresh start. After re-creation from saved state it stays null, because the
     * fragment manager restores the fragment already in the container.
     */
    private RLFragment lrFragment;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            lrFragment = new RLFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(me.welvelor.keyblu.R.id.fra_container, lrFragment).commit();
        }
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(IsLogin event) {
        if (event.islogin()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
