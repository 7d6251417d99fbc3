/*
 * Checks the debug message window: with ViewWindow.debug on, HekrSDK.debugView adds a floating
 * button, its click opens a list window showing the last debug_number messages including pushes,
 * and a second click closes it.
 */
package me.welvelor.hekrsdk.util;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.igexin.sdk.PushManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

import me.welvelor.hekrsdk.R;
import me.welvelor.keyblu.ScreenTest;
import me.welvelor.keyblu.activity.ScrollingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ViewWindowTest extends ScreenTest {

    /**
     * The debug switches are static, so each test sets them back for the next one.
     */
    @After
    public void debugOff() {
        HekrSDK.debugView(app, false);
        ViewWindow.debug = false;
        ViewWindow.debug_number = 10;
    }

    private View window(int id) {
        // The window manager's shadow lists the views added as windows; a window is found by its
        // root view's id.
        for (View w : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (w.getId() == id) return w;
        }
        return null;
    }

    @Test
    public void debugButtonTogglesTheMessageWindow() {
        login();
        ScrollingActivity home = launch(ScrollingActivity.class);
        ViewWindow.debug = true;
        ViewWindow.debug_number = 2;
        HekrSDK.debugView(home, true);
        // The list window exists only after the button is clicked.
        assertNull(window(R.id.lv));
        window(R.id.btn_debug).performClick();
        ViewWindow.showView("one");
        ViewWindow.showView("two");
        PushManager.getInstance().deliverPayload(SpCache.getString("clientid", ""), "t", "m", "{'pushType':'INFORMATION'}".getBytes());
        settle();
        // the last debug_number messages; pushes are logged there too
        ListAdapter list = ((ListView) window(R.id.lv)).getAdapter();
        assertEquals(Arrays.asList("two", "推送数据:{'pushType':'INFORMATION'}"), Arrays.asList(list.getItem(0), list.getItem(1)));
        // With a limit of 2, the first message, "one", has been dropped.
        assertEquals(2, list.getCount());
        window(R.id.btn_debug).performClick();
        // off: nothing more is shown; leaving the home screen takes the button away
        ViewWindow.debug = false;
        ViewWindow.showView("three");
        settle();
        assertNull(window(R.id.lv));
        home.onBackPressed();
        home.onBackPressed();
        // After the back presses the home screen is gone, and so is the button window.
        assertNull(window(R.id.btn_debug));
    }
}
