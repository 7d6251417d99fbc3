/*
 * Searches the shared in-memory log for entries matching a case-insensitive regex and lists them,
 * with entries above level 4 shown in red. Between onCreate and onDestroy the fragment is
 * registered on EventBus and Log.logEvent is set, so each Log.LogEvent reruns the current query on
 * the main thread. The search button runs the same query. Results are rebuilt inside searchList,
 * the list the adapter was given, and setEnd chooses whether the list follows new rows.
 */
package me.welvelor.keyblu.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zhy.base.adapter.ViewHolder;
import com.zhy.base.adapter.abslistview.CommonAdapter;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import me.welvelor.hekrsdk.bean.LogBean;
import me.welvelor.hekrsdk.util.Log;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment extends Fragment implements View.OnClickListener {

    private ListView listView;
    private EditText editText;
    private CommonAdapter commonAdapter;
    /**
     * The adapter holds this same list instance, so results must be cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private CopyOnWriteArrayList<LogBean> searchList = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        Log.logEvent = true;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_log_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.lv_log_search);
        editText = view.findViewById(R.id.key_point_text);
        ImageView search_btn = view.findViewById(R.id.search_btn);
        search_btn.setOnClickListener(this);
        commonAdapter = new CommonAdapter<LogBean>(getActivity(), R.layout.layout_log, searchList) {
            @Override
            public void convert(ViewHolder holder, LogBean logBean) {
                TextView textView = holder.getView(R.id.tv_log);
                textView.setText(logBean.toString());
                // A level of 5 or more is shown in red; 4 and below use the normal text colour.
                if (logBean.getLogLevel() > 4)
                    textView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.holo_red_light));
                else textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color));
            }
        };
        listView.setAdapter(commonAdapter);
        // The saved "log_end" flag, false by default, sets the initial scrolling behaviour.
        boolean log_end = SpCache.getBoolean("log_end", false);
        setEnd(log_end);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Log.logEvent = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Log.LogEvent event) {
        // An empty query leaves the current results as they are rather than clearing them.
        if (!TextUtils.isEmpty(editText.getText())) {
            searchList.clear();
            searchList.addAll(search(editText.getText().toString(), Log.logList));
            commonAdapter.notifyDataSetChanged();
        }
    }

    public void setEnd(boolean end) {
        if (end) {
            // Jumps to the last row before switching the mode, so the list starts at the bottom.
            listView.setSelection(commonAdapter.getCount() - 1);
        }
        // ALWAYS_SCROLL keeps the list pinned to the newest row as rows are added; DISABLED leaves
        // the scroll position alone.
        listView.setTranscriptMode(end ? ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL : ListView
                .TRANSCRIPT_MODE_DISABLED);
    }

    public CopyOnWriteArrayList<LogBean> search(String regex, CopyOnWriteArrayList<LogBean> logs) {
        CopyOnWriteArrayList<LogBean> matches = new CopyOnWriteArrayList<LogBean>();
        // The query is compiled as a regex, so characters like "(" or "*" carry regex meaning, and
        // a malformed pattern matches nothing.
        Pattern p;
        try {
            p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            return matches;
        }
        // find() matches anywhere in the message, so "err" or "ERR" both match "Network error",
        // and matches keep their order in the log.
        for (int i = 0; i < logs.size(); i++) {
            Matcher m = p.matcher(logs.get(i).getLogMsg());
            if (m.find()) {
                matches.add(logs.get(i));
            }
        }
        return matches;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.search_btn:
                if (!TextUtils.isEmpty(editText.getText())) {
                    searchList.clear();
                    searchList.addAll(search(editText.getText().toString(), Log.logList));
                    commonAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
