/*
 * Shows the app name with its version and a title bar whose back button finishes the screen, and
 * opens a log screen when the version text is long-pressed. Rapid taps on the logo count down in
 * toasts and then open a bottom sheet with two entries, one for phone information and one for a
 * network check. initView looks up the views and initData attaches the logo listener and fills the
 * sheet's item list, so initData must run after initView. dialog() reads that list and maps the
 * tapped position to a target screen.
 */
package me.welvelor.keyblu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.litesuits.common.assist.Toastor;
import com.litesuits.common.utils.PackageUtil;
import com.zhy.base.adapter.ViewHolder;
import com.zhy.base.adapter.abslistview.CommonAdapter;

import java.util.ArrayList;
import java.util.List;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.bean.BottomBean;
import me.welvelor.keyblu.ui.TitleBar;

public class AboutActivity extends BaseActivity {

    private ImageView img_logo;
    /**
     * Counts logo taps that fall inside the current two-second window; it is reset when a window
     * expires and when the bottom sheet opens.
     */
    private int pressNumber = 0;
    private Toastor myToast;
    /**
     * Start of the current tap window; only the tap that opens a window updates it, so later taps
     * are measured from that first tap.
     */
    private long firsTime = 0;
    private List<BottomBean> lists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }

    @Override
    protected void initView() {
        TitleBar titleBar = findViewById(R.id.title);
        img_logo = findViewById(R.id.imageView);
        AppCompatTextView tv_version = findViewById(R.id.tv_version);
        // The null checks let the layout omit the version text or title bar without a crash.
        if (tv_version != null) {
            tv_version.setText(
                    TextUtils.concat(getString(R.string.app_name),
                            " V",
                            PackageUtil.getAppPackageInfo(this).versionName));
            tv_version.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(AboutActivity.this, LogActivity.class);
                    startActivity(intent);
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

        }
        if (titleBar != null) {
            titleBar.setBack(new TitleBar.BackListener() {
                @Override
                public void click() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void initData() {
        myToast = new Toastor(this);
        // initData uses img_logo, which initView assigned, so this depends on initView having run
        // first.
        img_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long secondTime = System.currentTimeMillis();
                // With firsTime at 0 the first tap always opens a window. Six taps inside one
                // window open the sheet: the first sets the count to 0, the next two take it to 1
                // and 2 (toast "3"), then 3 ("2"), 4 ("1"), and the sixth takes it to 5, which
                // resets the count and opens the sheet.
                if (secondTime - firsTime > 2000) {
                    pressNumber = 0;
                    firsTime = System.currentTimeMillis();
                } else {
                    pressNumber++;

                    if (pressNumber >= 2 && pressNumber < 5) {
                        myToast.showSingletonToast(String.valueOf(5 - (pressNumber)));
                    }
                    if (pressNumber > 4) {
                        pressNumber = 0;
                        dialog();
                    }
                }
            }
        });
        // The order of these entries must match the position cases in dialog(): index 0 opens
        // phone information and index 1 opens the network check.
        lists = new ArrayList<>();
        lists.add(new BottomBean(R.drawable.ic_perm_device_information_black_24dp,
                getString(R.string.phone_info)));
        lists.add(new BottomBean(R.drawable.ic_autorenew_black_24dp,
                getString(R.string.activity_NetWorkCheck_title)));
    }

    private void dialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        // The sheet's view is built fresh on each call, and its list is bound to the shared lists
        // field.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_bottom_sheet, null);
        ListView listView = view.findViewById(R.id.lv_bottom);

        //数据适配器

        listView.setAdapter(new CommonAdapter<BottomBean>(AboutActivity.this, R.layout.layout_bottom_sheet_item, lists) {

            @Override
            public void convert(ViewHolder holder, BottomBean bottomBean) {
                holder.setText(R.id.tv_text, bottomBean.getText());
                holder.setImageResource(R.id.img_icon, bottomBean.getDrawableId());

            }
        });
        dialog.setContentView(view);
        dialog.setTitle(getString(R.string.app_name));
        dialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions 0 and 1 are handled, matching the two entries added in initData;
                // a new entry needs its own case here.
                switch (position) {
                    case 0:
                        startActivity(new Intent(AboutActivity.this, PhoneInformationActivity.class));
                        break;
                    case 1:
                        startActivity(new Intent(AboutActivity.this, NetWorkCheckActivity.class));
                        break;
                }
            }
        });

    }
}
