/*
 * Shows the in-memory log entries kept in Log.logList and lets the user export them as a shareable
 * file. onCreate registers on EventBus and sets Log.logEvent, and onDestroy unregisters and clears
 * that flag again. The list adapter is built over Log.logList, and onEvent refreshes it on the
 * main thread when a log event arrives. The floating button writes a report to a timestamped file
 * in the background and then opens a share chooser. setEnd, driven by the saved "log_end"
 * preference, switches the list's auto-scroll to the newest entry on or off.
 */
package me.welvelor.keyblu.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.common.io.FileUtils;
import com.litesuits.common.utils.AndroidUtil;
import com.litesuits.common.utils.PackageUtil;
import com.litesuits.common.utils.SdCardUtil;
import com.litesuits.common.utils.TelephoneUtil;
import com.zhy.base.adapter.ViewHolder;
import com.zhy.base.adapter.abslistview.CommonAdapter;

import java.io.File;
import java.io.IOException;

import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.LogBean;
import me.welvelor.hekrsdk.util.HekrSDK;
import me.welvelor.hekrsdk.util.Log;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.MyApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * LogFragment
 * <p/>
 */
public class LogFragment extends Fragment {

    private ListView listView;
    private CommonAdapter commonAdapter;
    private HekrUserAction hekrUserAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Log.logEvent stays true from here until onDestroy sets it back to false.
        Log.logEvent = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_log, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hekrUserAction = HekrUserAction.getInstance(getActivity());
        listView = view.findViewById(R.id.lv_log);
        FloatingActionButton fab = view.findViewById(R.id.fab);
        // The adapter is built over Log.logList, and each row shows the entry's toString text.
        commonAdapter = new CommonAdapter<LogBean>(getActivity(), R.layout.layout_log, Log.logList) {
            @Override
            public void convert(ViewHolder holder, LogBean logBean) {
                TextView textView = holder.getView(R.id.tv_log);
                textView.setText(logBean.toString());
                try {
                    // Colour rule: a colour resource id other than -1 wins; otherwise a log level
                    // above 4 gets red, and any other level gets the default text colour. For
                    // example, id -1 and level 5 gives red, and id -1 and level 4 gives
                    // text_color.
                    if (logBean.getColorResId() != -1) {
                        textView.setTextColor(ContextCompat.getColor(getActivity(), logBean.getColorResId()));
                    } else if (logBean.getLogLevel() > 4) {
                        textView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_light));
                    } else {
                        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color));
                }
            }
        };
        listView.setAdapter(commonAdapter);
        // With no saved preference, auto-scroll stays off.
        boolean log_end = SpCache.getBoolean("log_end", false);
        setEnd(log_end);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no entries, tapping the button does nothing.
                if (!Log.logList.isEmpty()) {
                    // The report is built off the main thread, where the screen may be gone, so it
                    // reads the application context.
                    final Context context = getActivity().getApplicationContext();
                    new AsyncTask<Void, Void, File>() {
                        @Override
                        protected File doInBackground(Void... voids) {
                            File file = null;
                            try {
                                // The file name is the current time in milliseconds, for example
                                // "hekr_12345.log", placed under the SD card path.
                                file = new File(SdCardUtil.getNormalSDCardPath(), (TextUtils.concat("hekr_", String.valueOf(System.currentTimeMillis()), ".log").toString()));
                                FileUtils.writeStringToFile(file, log(context));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Any write failure returns null, which onPostExecute treats as
                                // "nothing to share".
                                file = null;
                            }
                            return file;
                        }

                        @Override
                        protected void onPostExecute(File file) {
                            // A null file means the write failed, and a screen left meanwhile
                            // has nothing to share from, so the share sheet is not opened.
                            if (file != null && isAdded()) {
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                // The wildcard MIME type lets any app that accepts a stream appear
                                // in the chooser.
                                share.setType("*/*");
                                startActivity(Intent.createChooser(share, "反馈日志"));
                            }
                        }
                    }.execute();
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment is handed to the application's ref watcher once it is destroyed.
        MyApplication.getRefWatcher(getActivity()).watch(this);
        EventBus.getDefault().unregister(this);
        Log.logEvent = false;
    }


    /**
     * MAIN delivery runs this on the UI thread, which the adapter refresh needs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Log.LogEvent event) {
        // The refresh runs only when the adapter exists and its count equals Log.logList.size();
        // any other event is dropped.
        if (commonAdapter != null && Log.logList.size() == commonAdapter.getCount()) {
            commonAdapter.notifyDataSetChanged();
        }
    }

    public void setEnd(boolean end) {
        if (end) {
            // Selects the last row, for example index 9 when there are 10 entries.
            listView.setSelection(commonAdapter.getCount() - 1);
        }
        // ALWAYS_SCROLL keeps the list at the bottom as entries are added, and DISABLED leaves the
        // scroll position where the user put it.
        listView.setTranscriptMode(end ? ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL : ListView.TRANSCRIPT_MODE_DISABLED);
    }

    private String log(Context context) {
        String IMEI = TelephoneUtil.getIMEI(context);
        // When no IMEI is available, the device's ANDROID_ID is used instead.
        if (TextUtils.isEmpty(IMEI)) {
            IMEI = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // The report holds system info first, then an app-info block, then the cached user data,
        // then every log entry in list order.
        CharSequence charSequence = TextUtils.concat(
                AndroidUtil.printSystemInfo(),
                "\n_______ APP_INFO _______",
                "\nIMEI                :", IMEI,
                "\nAPP_CODE            :", String.valueOf(PackageUtil.getAppVersionCode(context)),
                "\nAPP_Version         :", PackageUtil.getAppPackageInfo(context).versionName,
                "\nSDK_Version         :", "1.0.1",
                "\nPid                 :", HekrSDK.pid,
                "\n**************************************",
                "\n",
                hekrUserAction.getUserCache().toString(),
                "\n",
                Log.toString(Log.logList.toArray()));
        return charSequence.toString();
    }
}
