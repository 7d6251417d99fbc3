/*
 * Collects device facts into name/value rows once, in initData, and shows them in a two-line list.
 * Each fact goes through add, which looks up the label string and replaces a null or empty value
 * with the unknown text, so no row is left with a blank second line. The rows are appended in
 * display order to the list that backs the adapter.
 */
package me.welvelor.keyblu.activity;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.litesuits.common.utils.PackageUtil;
import com.litesuits.common.utils.TelephoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.TitleBar;

/**
 * 手机信息: the phone's details for support (model, system, app version, ids, screen, language).
 */
public class PhoneInformationActivity extends BaseActivity {

    /**
     * This is the backing list for the SimpleAdapter. Each map holds exactly the keys "name" and
     * "value" that the adapter's from-array names.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_information);
    }

    @Override
    protected void initView() {
        TitleBar titleBar = findViewById(R.id.title);
        titleBar.setBack(new TitleBar.BackListener() {
            @Override
            public void click() {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        add(R.string.phone_info_model, Build.MANUFACTURER + " " + Build.MODEL);
        add(R.string.phone_info_android, Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        add(R.string.phone_info_app_version, PackageUtil.getAppPackageInfo(this).versionName
                + " (" + PackageUtil.getAppVersionCode(this) + ")");
        String imei = null;
        try {
            // Reading the IMEI needs the phone permission; without it the row says unknown.
            imei = TelephoneUtil.getIMEI(this);
        } catch (Exception e) {
            // A failure only logs the trace. imei stays null, and add turns the row into the
            // unknown text instead of the screen crashing.
            e.printStackTrace();
        }
        add(R.string.phone_info_imei, imei);
        // A null or empty id here is shown as unknown by add, like any other row.
        add(R.string.phone_info_android_id, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Shows raw pixel size and density, for example 1080 x 1920 (480 dpi).
        add(R.string.phone_info_screen, dm.widthPixels + " x " + dm.heightPixels + " (" + dm.densityDpi + " dpi)");
        add(R.string.phone_info_language, Locale.getDefault().toString());
        ListView listView = findViewById(R.id.lv_phone_info);
        // simple_list_item_2 has text1 and text2. The key array maps name to text1 and value to
        // text2 by position.
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "value"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /**
     * Fills and appends one row. The empty check means a blank value, such as an empty
     * versionName, shows the unknown text rather than an empty line.
     */
    private void add(int nameRes, String value) {
        Map<String, String> row = new HashMap<>();
        row.put("name", getString(nameRes));
        row.put("value", value == null || value.isEmpty() ? getString(R.string.phone_info_unknown) : value);
        rows.add(row);
    }
}
