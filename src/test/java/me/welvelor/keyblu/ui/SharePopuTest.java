package me.welvelor.keyblu.ui;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.PopupWindow;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

import me.welvelor.hekrsdk.util.AccessTokenKeeper;
import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.activity.ScrollingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharePopuTest extends CloudTest {

    private static final String TITLE = "错诺流年", SUMMARY = "未知何时花见月，遥忆当年雨杏花", LINK = "https://github.com/";
    private ScrollingActivity home;

    @Before
    public void openHome() {
        Tencent.SENT.clear();
        WXAPIFactory.SENT.clear();
        WeiboShareSDK.SENT.clear();
        login();
        home = launch(ScrollingActivity.class);
    }

    /** Opens the share panel from the side menu and taps one channel. */
    private void share(int channel) {
        home.findViewById(R.id.tv_menu_share).performClick();
        PopupWindow panel = shadowOf(app).getLatestPopupWindow();
        assertTrue(panel instanceof SharePopu && panel.isShowing());
        panel.getContentView().findViewById(channel).performClick();
        settle();
    }

    private SendMessageToWX.Req lastWx() {
        return (SendMessageToWX.Req) WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1);
    }

    @Test
    public void everyChannelSharesTheLinkWithAScreenshot() {
        share(R.id.iv_shareQQ);
        Bundle qq = Tencent.SENT.get(0);
        assertEquals(TITLE, qq.getString("title"));
        assertEquals(SUMMARY, qq.getString("summary"));
        assertEquals(LINK, qq.getString("targetUrl"));
        assertTrue(new File(qq.getString("imageUrl")).length() > 0);

        share(R.id.iv_shareQZ);
        Bundle qzone = Tencent.SENT.get(1);
        assertEquals(LINK, qzone.getString("targetUrl"));
        assertTrue(new File(qzone.getStringArrayList("imageUrl").get(0)).length() > 0);

        share(R.id.iv_shareWX);
        assertEquals(SendMessageToWX.Req.WXSceneSession, lastWx().scene);
        assertEquals(TITLE, lastWx().message.title);
        assertEquals(LINK, lastWx().message.mediaObject.webpageUrl);
        assertTrue(lastWx().message.thumbData.length > 0);
        share(R.id.iv_shareWXC);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, lastWx().scene);

        share(R.id.iv_shareWB);
        WeiboMultiMessage wb = WeiboShareSDK.SENT.get(0).multiMessage;
        assertEquals(TITLE + " " + SUMMARY, wb.textObject.text);
        assertEquals(LINK, ((WebpageObject) wb.mediaObject).actionUrl);
    }

    @Test
    public void weiboAttachesTheScreenshotOnlyWithItsApp() {
        share(R.id.iv_shareWB);
        assertNull(WeiboShareSDK.SENT.get(0).multiMessage.imageObject);
        assertNotNull(AccessTokenKeeper.readAccessToken(home));   // the web sign-in's token is kept

        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        shadowOf(home.getPackageManager()).installPackage(weibo);
        share(R.id.iv_shareWB);
        assertTrue(WeiboShareSDK.SENT.get(1).multiMessage.imageObject.imageData.length > 0);
    }
}
