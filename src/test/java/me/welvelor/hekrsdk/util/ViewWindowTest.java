package me.welvelor.hekrsdk.util;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.igexin.sdk.PushManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welvelor.hekrsdk.R;
import me.welvelor.keyblu.ScreenTest;
import me.welvelor.keyblu.activity.ScrollingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class ViewWindowTest extends ScreenTest {

    @After
    public void debugOff() {
        HekrSDK.debugView(app, false);
        ViewWindow.debug = false;
        ViewWindow.debug_number = 10;
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The debug button and message window on screen. */
    private int shown() {
        int n = 0;
        for (View w : windows()) if (w.getId() == R.id.btn_debug || w.getId() == R.id.lv) n++;
        return n;
    }

    private View find(int id) {
        for (View w : windows()) if (w.findViewById(id) != null) return w.findViewById(id);
        return null;
    }

    private List<String> messages() {
        ListAdapter a = ((ListView) find(R.id.lv)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) out.add(String.valueOf(a.getItem(i)));
        return out;
    }

    @Test
    public void debugButtonTogglesTheMessageWindow() {
        login();
        ScrollingActivity home = open(ScrollingActivity.class);
        ViewWindow.debug = true;
        ViewWindow.debug_number = 2;
        HekrSDK.debugView(home, true);
        HekrSDK.debugView(home, true);
        assertEquals(1, shown());
        find(R.id.btn_debug).performClick();
        assertNotNull(find(R.id.lv));
        ViewWindow.showView("one");
        ViewWindow.showView("two");
        PushManager.getInstance().deliverPayload(SpCache.getString("clientid", ""), "t", "m",
                "{\"pushType\":\"INFORMATION\"}".getBytes());
        settle();
        // only the last debug_number messages are kept; pushes are logged there too
        assertEquals(Arrays.asList("two", "推送数据:{\"pushType\":\"INFORMATION\"}"), messages());
        find(R.id.btn_debug).performClick();
        assertEquals(1, shown());
        // off: nothing is shown; leaving the home screen takes the button away
        ViewWindow.debug = false;
        ViewWindow.showView("three");
        settle();
        assertEquals(1, shown());
        home.onBackPressed();
        home.onBackPressed();
        assertEquals(0, shown());
    }
}
