/*
 * Shows a switch for a UDP flag stored in SpCache under "isOpenUDP" and flips it when its row is
 * tapped. The flag is 1 for on and 0 for off, which is also the default when nothing is stored. A
 * tap writes the new value and mirrors it into Global.isUDPOpen. Opening the screen only sets the
 * switch.
 */
package me.welvelor.keyblu.activity;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.RelativeLayout;

import me.welvelor.hekrsdk.bean.Global;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.TitleBar;

/**
 * 开启UDP
 */
public class UdpActivity extends BaseActivity {
    private TitleBar titleBar;
    private SwitchCompat switchCompat;
    private RelativeLayout layout_start_udp_ry;

    @Override
    protected void initView() {
        // These lookups rely on the layout that onCreate sets with setContentView.
        titleBar = findViewById(R.id.title);
        switchCompat = findViewById(R.id.open_udp);
        layout_start_udp_ry = findViewById(R.id.layout_start_udp_ry);
    }

    @Override
    protected void initData() {
        titleBar.setBack(new TitleBar.BackListener() {
            @Override
            public void click() {
                UdpActivity.this.finish();
            }
        });
        // A stored value other than 0 or 1 matches neither check, so the switch keeps its layout
        // state.
        if (SpCache.getInt("isOpenUDP", 0) == 1) {
            switchCompat.setChecked(true);
        }
        if (SpCache.getInt("isOpenUDP", 0) == 0) {
            switchCompat.setChecked(false);
        }
        layout_start_udp_ry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap reads the stored flag again, not the switch, and writes the opposite
                // value. A value other than 0 or 1 makes the tap do nothing.
                if (SpCache.getInt("isOpenUDP", 0) == 0) {
                    switchCompat.setChecked(true);
                    SpCache.putInt("isOpenUDP", 1);
                    Global.isUDPOpen = true;
                } else if (SpCache.getInt("isOpenUDP", 0) == 1) {
                    switchCompat.setChecked(false);
                    SpCache.putInt("isOpenUDP", 0);
                    Global.isUDPOpen = false;
                }
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_udp);
    }

}
