/*
 * Hosts the login fragment in fra_container, replacing whatever that container already holds. The
 * intent's user_mess and type extras, with type defaulting to 0, are passed on as the fragment's
 * arguments.
 */
package me.welvelor.keyblu.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.fragment.LoginNewFragment;

public class LoginNewActivity extends BaseAuthActivity {

    private LoginNewFragment loginNewFragment;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginNewFragment = new LoginNewFragment();

        // Arguments are set before the transaction commits, so the fragment can read them when it
        // is created.
        if (getIntent() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("user_mess", getIntent().getStringExtra("user_mess"));
            bundle.putInt("type", getIntent().getIntExtra("type", 0));
            loginNewFragment.setArguments(bundle);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fra_container, loginNewFragment).commit();

    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }
}
