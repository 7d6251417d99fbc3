/*
 * Shows RegisterNewFragment in fra_container. The fragment is added only when there is no saved
 * state, so a re-created activity keeps the restored fragment instead of replacing it with a new
 * one.
 */
package me.welvelor.keyblu.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;

import me.welvelor.keyblu.fragment.RegisterNewFragment;

/**
 * 注册账号
 */

public class RegisterNewActivity extends BaseAuthActivity {

    private RegisterNewFragment registerNewFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            registerNewFragment = new RegisterNewFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(me.welvelor.keyblu.R.id.fra_container, registerNewFragment).commit();
        }
    }
}
