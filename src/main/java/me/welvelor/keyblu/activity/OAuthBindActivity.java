/*
 * Upgrades an account that only has a third-party login to a phone or email account. It hosts
 * OAuthBindFragment in R.id.fg, which replaces itself there with OAuthBindPhoneFragment for a
 * phone number. The title bar's back action closes the screen.
 */
package me.welvelor.keyblu.activity;

import android.os.Bundle;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.fragment.OAuthBindFragment;
import me.welvelor.keyblu.ui.TitleBar;

public class OAuthBindActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_bind);
    }

    @Override
    protected void initData() {
        getFragmentManager().beginTransaction().add(R.id.fg, new OAuthBindFragment()).commit();
    }

    @Override
    protected void initView() {
        TitleBar titleBar = findViewById(R.id.title);
        if (titleBar != null) {
            titleBar.setBack(new TitleBar.BackListener() {
                @Override
                public void click() {
                    finish();
                }
            });
        }
    }
}
