/*
 * Hosts the password-recovery flow in one fragment container. With type 0, which is also the
 * default when the extra is missing, it adds the user-name input fragment; any other type adds the
 * reset fragment built from the token extra. The title bar's back action closes the screen.
 */
package me.welvelor.keyblu.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.fragment.InputUserNameFragment;
import me.welvelor.keyblu.fragment.ResetPwdFragment;
import me.welvelor.keyblu.ui.TitleBar;

public class ForgotPwdActivity extends BaseActivity {
    public int type=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
    }

    @Override protected void initData() {
        type =getIntent().getIntExtra("type",0);
        // A recreated screen already holds the fragment it had, restored from the saved state.
        if (getFragmentManager().findFragmentById(R.id.fg) != null) return;
        FragmentTransaction t=getFragmentManager().beginTransaction();
        Fragment fg;
        if(type==0) {
            fg = new InputUserNameFragment();
            t.add(R.id.fg,fg);
        }else{
            String token=getIntent().getStringExtra("token");
            // newInstance gets a fixed 1 and the token extra, which is null if the caller did not
            // supply it.
            fg = ResetPwdFragment.newInstance(1,token);
            t.add(R.id.fg,fg);
        }
        t.commit();
    }

    @Override protected void initView() {
        TitleBar titleBar = findViewById(R.id.title);
        if (titleBar != null) {
            titleBar.setBack(new TitleBar.BackListener() {
                @Override public void click() {
                    finish();
                }
            });
        }
    }
}
