package me.welvelor.keyblu.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.welvelor.keyblu.R;
import stubcloud.CloudServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: fill and click views, read dialogs and toasts, wait for a started screen, solve captchas. */
public final class Ui {

    private Ui() {
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks and idles; ButterKnife's static debounce flag is set back first (an earlier test may have left it off). */
    public static void click(Activity a, int id) {
        try {
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.set(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The latest toast not read yet (reading it clears the record), or null. */
    public static String toast() {
        String t = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return t;
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static Application startedApp;
    private static final List<Intent> startedSeen = new ArrayList<>();

    /** Waits (10 s at most) until an activity of that type is started, and takes its intent. */
    public static Intent started(Application app, Class<?> type) {
        long end = System.currentTimeMillis() + 10000;
        for (Intent i; System.currentTimeMillis() < end; ) {
            if ((i = startedNow(app, type)) != null) return i;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail(type.getSimpleName() + " not started");
        return null;
    }

    /** The intent of an activity of that type started so far, or null; other types stay for later calls. */
    public static Intent startedNow(Application app, Class<?> type) {
        if (startedApp != app) startedSeen.clear();
        startedApp = app;
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) startedSeen.add(0, i);
        for (Intent i : startedSeen) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                startedSeen.remove(i);
                return i;
            }
        }
        return null;
    }

    /** Types the captcha the cloud drew for host's VerfyDialog into the dialog shown last and sends it. */
    public static void solveCaptcha(CloudServer cloud, Object host) throws Exception {
        String rid = captchaRid(host);
        long end = System.currentTimeMillis() + 10000;
        while (cloud.captcha(rid) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Dialog d = dialog();
        ((TextView) d.findViewById(R.id.et_captcha)).setText(cloud.captcha(rid));
        d.findViewById(R.id.btn_send_code).performClick();
    }

    /** Opens a link the cloud "mailed". */
    public static void openLink(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            in.read();
        }
    }

    /** The id of the picture captcha shown by the VerfyDialog a screen holds (the cloud keeps its text under it). */
    public static String captchaRid(Object host) throws Exception {
        for (Field f : host.getClass().getDeclaredFields()) {
            if (f.getType() == VerfyDialog.class) {
                f.setAccessible(true);
                Field rid = VerfyDialog.class.getDeclaredField("rid");
                rid.setAccessible(true);
                return (String) rid.get(f.get(host));
            }
        }
        throw new AssertionError("no VerfyDialog in " + host);
    }
}
