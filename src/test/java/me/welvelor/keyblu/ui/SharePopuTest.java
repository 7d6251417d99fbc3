/*
 * Checks the side-menu share panel against the QQ, WeChat and Weibo SDK stubs, each of which
 * records what it was asked to send in a static SENT list. share() logs in and opens the home
 * screen once per test, clearing those lists first, so indexes into SENT follow the order of
 * share() calls within one test. The second test points external storage at a missing folder to
 * check that every share still carries the link when no screenshot can be written.
 */
package me.welvelor.keyblu.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.PopupWindow;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;

import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ScreenTest;
import me.welvelor.keyblu.activity.ScrollingActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SharePopuTest extends ScreenTest {

    /**
     * The title and link that every channel is expected to carry.
     */
    private static final String TITLE = "错诺流年", LINK = "https://github.com/";
    private ScrollingActivity home;

    /** Opens the share panel from the side menu and taps one channel. */
    private void share(int channel) {
        // home is null only on the first call in a test, because JUnit makes a new instance for
        // each test. The SDK lists are static and would otherwise still hold earlier tests'
        // shares.
        if (home == null) {
            Tencent.SENT.clear();
            WXAPIFactory.SENT.clear();
            WeiboShareSDK.SENT.clear();
            login();
            home = launch(ScrollingActivity.class);
            waitFor(() -> text(home, R.id.tv_devices_online_number).matches(".*[1-9].*"));  // home has loaded
            settle();
        }
        home.findViewById(R.id.tv_menu_share).performClick();
        // Reading the latest popup right after the click relies on the click showing the panel at
        // once, without idling the looper.
        PopupWindow panel = shadowOf(app).getLatestPopupWindow();
        assertTrue(panel instanceof SharePopu && panel.isShowing());
        panel.getContentView().findViewById(channel).performClick();
    }

    private SendMessageToWX.Req wx(int i) {
        return (SendMessageToWX.Req) WXAPIFactory.SENT.get(i);
    }

    @Test
    @Config(qualifiers = "xxhdpi")  // a screenshot over twice the thumbnail's size
    public void everyChannelSharesTheLinkWithAScreenshot() {
        share(R.id.iv_shareQQ);
        share(R.id.iv_shareQZ);
        Bundle qq = Tencent.SENT.get(0);
        assertEquals(TITLE, qq.getString("title"));
        assertEquals(LINK, qq.getString("targetUrl"));
        assertTrue(new File(qq.getString("imageUrl")).length() > 0);
        assertEquals(LINK, Tencent.SENT.get(1).getString("targetUrl"));

        share(R.id.iv_shareWX);
        share(R.id.iv_shareWXC);
        assertEquals(SendMessageToWX.Req.WXSceneSession, wx(0).scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, wx(1).scene);
        assertEquals(LINK, wx(0).message.mediaObject.webpageUrl);
        byte[] jpg = wx(0).message.thumbData;
        Bitmap thumb = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        // With xxhdpi the screenshot is over twice this size, so a 400x300 result shows the WeChat
        // thumbnail was scaled down before encoding.
        assertEquals("400x300", thumb.getWidth() + "x" + thumb.getHeight());

        share(R.id.iv_shareWB);
        WeiboMultiMessage wb = WeiboShareSDK.SENT.get(0).multiMessage;
        // The Weibo text must be the title followed by a space, with anything after it allowed.
        assertTrue(wb.textObject.text.startsWith(TITLE + " "));
        assertEquals(LINK, ((WebpageObject) wb.mediaObject).actionUrl);
        assertNull(wb.imageObject);  // no Weibo app: web sign-in, no image
    }

    @Test
    public void withoutWritableStorageTheLinkIsSharedWithoutAScreenshot() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/unmounted"));  // no such folder
        share(R.id.iv_shareQQ);
        share(R.id.iv_shareQZ);
        share(R.id.iv_shareWX);
        assertEquals(LINK, Tencent.SENT.get(0).getString("targetUrl"));
        // QQ gets no imageUrl string, while QQ zone gets an empty imageUrl list, so the two
        // channels use the same key with different value types.
        assertNull(Tencent.SENT.get(0).getString("imageUrl"));
        assertTrue(Tencent.SENT.get(1).getStringArrayList("imageUrl").isEmpty());
        assertEquals(LINK, wx(0).message.mediaObject.webpageUrl);
        assertNull(wx(0).message.thumbData);
    }
}
