/*
 * A floating overlay window that lists recent debug messages, each in its own colour. showView
 * does nothing unless debug is true. Otherwise it hands the work to the main thread, where it
 * appends to two parallel lists, trims them to debug_number entries and opens the window if it is
 * not showing. The adapter reads the messages list directly, so a notify is enough to show
 * changes. toggle and hide let other package code open or close the window, and params builds the
 * overlay layout shared by these windows.
 */
package me.welvelor.hekrsdk.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welvelor.hekrsdk.R;

/**
 * The debug window: a floating list of the last debug_number messages given to showView.
 */
public class ViewWindow {

    /**
     * The master switch: while false, showView returns before posting anything.
     */
    public static boolean debug = false;
    /**
     * How many messages are kept; any value below 1 still keeps one.
     */
    public static int debug_number = 10;

    private static final List<String> messages = new ArrayList<>();
    /**
     * Colour resource ids, one per entry in messages at the same index, with 0 for the default;
     * both lists are always trimmed together.
     */
    private static final List<Integer> colors = new ArrayList<>();
    /**
     * All list changes and view work go through this main-thread handler, because the adapter and
     * WindowManager must be touched there.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static View window;
    private static ArrayAdapter<String> adapter;

    public static void showView(String msg) {
        showView(msg, 0);
    }

    public static void showView(final String msg, final int colorRes) {
        if (!debug) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                messages.add(msg);
                colors.add(colorRes);
                // Drops the oldest entries first. Example: with debug_number 10 and an 11th
                // message, index 0 is removed from both lists.
                while (messages.size() > Math.max(1, debug_number)) {
                    messages.remove(0);
                    colors.remove(0);
                }
                // A message that arrives while the window is hidden, for example after hide, opens
                // it again.
                if (window == null) {
                    show(HekrSDK.appContext);
                }
                // adapter is set by show, which has run by this point.
                adapter.notifyDataSetChanged();
            }
        });
    }

    static void toggle(Context context) {
        // window is null exactly when no overlay is added, which is what decides between show and
        // hide.
        if (window == null) {
            show(context);
        } else {
            hide(context);
        }
    }

    static void hide(Context context) {
        if (window != null) {
            ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).removeView(window);
            window = null;
        }
    }

    private static void show(final Context context) {
        final Context app = context.getApplicationContext();
        // Inflated with no parent, since the WindowManager supplies the layout params when the
        // view is added.
        window = LayoutInflater.from(app).inflate(R.layout.window_tasks, null);
        // Backed by the live messages list rather than a copy, so the additions and removals in
        // showView appear after notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(app, R.layout.task_item, R.id.text, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text = (TextView) super.getView(position, convertView, parent);
                int color = colors.get(position);
                // 0 means no colour was given and the text is black; any other value is resolved
                // as a colour resource.
                text.setTextColor(color == 0 ? Color.BLACK : ContextCompat.getColor(app, color));
                return text;
            }
        };
        ((ListView) window.findViewById(R.id.lv)).setAdapter(adapter);
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).addView(window, params(Gravity.TOP));
    }

    /**
     * Overlays need TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE before that.
     * FLAG_NOT_FOCUSABLE leaves key input to the windows underneath.
     */
    static WindowManager.LayoutParams params(int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        return params;
    }
}
