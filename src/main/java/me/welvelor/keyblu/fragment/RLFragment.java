/*
 * Entry screen with login and register buttons. BaseFragment inflates the layout through getView
 * and calls initView and initData, both empty here, and ButterKnife routes both button clicks to
 * OnClick. Register opens its activity through skipActivity with no extras, while login starts
 * LoginNewActivity with an integer "type" extra of 1.
 */
package me.welvelor.keyblu.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.OnClick;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.activity.LoginNewActivity;
import me.welvelor.keyblu.activity.RegisterNewActivity;

public class RLFragment extends BaseFragment {

    @BindView(R.id.ti_btn_login)
    Button btn_login;
    @BindView(R.id.ti_btn_register)
    Button btn_register;

    @Override
    protected void initView() {

    }

    @Override
    protected View getView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.activity_loginnew1, container, false);
    }

    @Override
    protected void initData() {

    }

    @OnClick({R.id.ti_btn_login, R.id.ti_btn_register})
    public void OnClick(View view){
        switch (view.getId()){
            case R.id.ti_btn_register:
                skipActivity(RegisterNewActivity.class, null);
                break;
            case R.id.ti_btn_login:
                Intent intent = new Intent(getActivity(), LoginNewActivity.class);
                // LoginNewActivity reads this extra; the value 1 is what this screen always sends.
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
        }
    }

}
