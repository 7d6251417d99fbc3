/*
 * Lists devices whose binding failed, each with its logo and a readable reason, and links to a
 * help page chosen by locale. initView reads the device list from the "discover_list" extra and
 * sets up a vertical RecyclerView with dividers. A CommonAdapter fills each row through convert,
 * which turns the row's bind result message into text via getErrorInformation. getErrorInformation
 * maps the four-character code at the start of that message to a string resource and hides parts
 * of contact details for code E001.
 */
package me.welvelor.keyblu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.litesuits.android.log.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.base.adapter.ViewHolder;
import com.zhy.base.adapter.recyclerview.CommonAdapter;
import com.zhy.base.adapter.recyclerview.DividerItemDecoration;

import java.util.ArrayList;

import me.welvelor.hekrsdk.bean.NewDeviceBean;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.TitleBar;

public class QuestionSolveActivity extends BaseActivity {
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_solve);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        TitleBar titleBar = findViewById(R.id.question_solve_title);
        if (titleBar!=null)
            titleBar.setBack(new TitleBar.BackListener() {
                @Override
                public void click() {
                    finish();
                }
            });
        // The list arrives as a Serializable extra and is cast without a check.
        ArrayList<NewDeviceBean> translateData = (ArrayList<NewDeviceBean>) getIntent().getSerializableExtra("discover_list");
        RecyclerView recyclerView = findViewById(R.id.question_solve_device_view);
        if (recyclerView!=null)
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (recyclerView!=null)
            recyclerView.addItemDecoration(new DividerItemDecoration(this,
                    DividerItemDecoration.VERTICAL_LIST));
        // The placeholder logo is shown while loading, on failure and for an empty URI. Loading
        // starts after a 100 ms delay, and results are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_hekr_logo)
                .showImageOnFail(R.mipmap.ic_hekr_logo)
                .showImageForEmptyUri(R.mipmap.ic_hekr_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .delayBeforeLoading(100)
                .build();
        CommonAdapter<NewDeviceBean> adapter = new CommonAdapter<NewDeviceBean>(this, R.layout.activity_question_solve_item, translateData) {
            @Override
            public void convert(ViewHolder holder, NewDeviceBean newDeviceBean) {
                ImageView imageView = holder.getView(R.id.id_index_device_item_image);
                ImageLoader.getInstance().displayImage(newDeviceBean.getLogo(), imageView, options);
                holder.setText(R.id.device_user_information_tv,getErrorInformation(newDeviceBean.getBindResultMsg()));
                // Logs each row's computed message under the tag "1123".
                Log.i("1123",getErrorInformation(newDeviceBean.getBindResultMsg()));
            }
        };
        if (recyclerView!=null)
            recyclerView.setAdapter(adapter);
        TextView config_help_tv = findViewById(R.id.click_here_tv);
        if (config_help_tv!=null){
            config_help_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(QuestionSolveActivity.this,WebActivity.class);
                    // lang joins the language and country with '-'. Only exactly "zh-CN" selects
                    // the Chinese help page and title; every other locale, including other Chinese
                    // regions, gets the English page.
                    String lang = TextUtils.concat(QuestionSolveActivity.this.getResources().getConfiguration().locale.getLanguage(),"-",QuestionSolveActivity.this.getResources().getConfiguration().locale.getCountry()).toString();
                    if(!TextUtils.isEmpty(lang) && TextUtils.equals("zh-CN",lang)){
                        i.putExtra("url","http://app.vendor.example/FAQ/configIssue-CH.html");
                        i.putExtra("title","配网问题帮助");
                        QuestionSolveActivity.this.startActivity(i);
                    }else{
                        i.putExtra("url","http://app.vendor.example/FAQ/configIssue.html");
                        i.putExtra("title","Configure Issues & Solutions");
                        QuestionSolveActivity.this.startActivity(i);
                    }
                }
            });
        }

    }

    /**
     * Returns the unknown-reason text for a message that is null, empty, shorter than four
     * characters or lacks "E00". Otherwise it switches on the first four characters.
     */
    private String getErrorInformation(String bindResultMsg) {
        String error = "";
        Log.i("bindResultMsg", "bindResultMsg:" + bindResultMsg);
        // contains looks anywhere in the message, but the switch reads only the prefix. So a
        // message such as "XE001" that does not start with a known code falls through to the
        // default case.
        if (!TextUtils.isEmpty(bindResultMsg) && bindResultMsg.length() >= 4 && bindResultMsg.contains("E00")) {
            String title = bindResultMsg.substring(0, 4);
            switch (title) {
                case "E001":
                    // Takes everything after the code and one separator character; "E001" of
                    // exactly four characters has no detail.
                    String content = bindResultMsg.substring(Math.min(5, bindResultMsg.length()));
                    // mask the part of an e-mail address between its fourth character and the '@'
                    int atIndex = content.lastIndexOf("@");
                    // The masking needs an '@' that sits after index 4 of the content. For
                    // "E001:abcdefg@host", content is "abcdefg@host" and atIndex is 7, so "efg"
                    // becomes "*****", giving "abcd*****@host"; replace swaps every occurrence of
                    // that substring.
                    if (bindResultMsg.contains("@") && !TextUtils.isEmpty(content) && content.length() > 4 && atIndex > 4) {
                        content = content.replace(content.substring(4, atIndex), "*****");
                    }
                    // The content is placed between the two tip strings. Then each eleven-digit
                    // run keeps its first three and last four digits; for example, 12345678901
                    // becomes 123****8901.
                    error = TextUtils.concat(getString(R.string.activity_question_solve_by_tip)
                            , content
                            , getString(R.string.activity_question_solve_bound_tip)).toString().replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
                    break;
                case "E002":
                    error = getString(R.string.activity_question_solve_time_out);
                    break;
                case "E003":
                    error = getString(R.string.activity_question_solve_not_support_bind);
                    break;
                case "E004":
                    error = getString(R.string.activity_question_solve_bind_this_account);
                    break;
                // Other codes with the E00 prefix, such as E005, fall back to the unknown-reason
                // text.
                default:
                    error = getString(R.string.activity_question_solve_unknown_reason);
                    break;
            }
        } else {
            error = getString(R.string.activity_question_solve_unknown_reason);
        }
        return error;
    }
}
