/*
 * Shares a link, built from the title, summary and target URL given at construction, to QQ, Qzone,
 * WeChat or Weibo through each platform's SDK client. The constructor creates those clients with
 * app ids read from HekrSDK, so that configuration must be in place before any instance is built.
 * Most share methods first call getWindowImg, which takes a fresh screenshot of the activity
 * window into a share.png file on external storage; when that fails the share goes out without an
 * image. Weibo takes one of two paths: it sends straight to the app when the app is installed, and
 * otherwise makes an authorised request using a saved access token, which it updates when
 * authorisation completes.
 */
package me.welvelor.hekrsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import me.welvelor.hekrsdk.R;

public class ShareUtils {

    private Activity mActivity;
    private String title;
    private String summary;
    private String target_url;
    private Tencent mTencent;
    private BaseMediaObject webpageObj;
    private IWXAPI iwxapi;
    private IWeiboShareAPI mIWeiboShareAPI;

    /**
     * Creates all three SDK clients at once, registering the Weibo client immediately. Whether the
     * Weibo app is installed is checked here and passed to WeiboShareSDK.
     */
    public ShareUtils(Activity activity, String Title, String Summary, String Target_url) {
        this.mActivity = activity;
        this.title = Title;
        this.summary = Summary;
        this.target_url = Target_url;
        //QQ
        mTencent = Tencent.createInstance(HekrSDK.getQqBean().getAppId(), activity);
        //微信
        iwxapi = WXAPIFactory.createWXAPI(activity, HekrSDK.getWeiXinBean().getAppId());
        //微博
        mIWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, HekrSDK.getWeiBoBean().getAppKey(), isDownloaderWb(activity));
        mIWeiboShareAPI.registerApp();
    }


    /**
     * 分享至QQ
     */
    public void ShareQQ() {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", target_url);
        // A fresh screenshot is taken on every call; if it cannot be written, getWindowImg returns
        // null and the link is shared without an image.
        File img = getWindowImg();
        if (img != null) {
            params.putString("imageUrl", img.getAbsolutePath());
            android.util.Log.e("ShareUtils", img.getAbsolutePath());
            android.util.Log.e("ShareUtils", Uri.fromFile(img) + "");
        }
        // A null listener is passed, so the result of the share is never reported back to this
        // class.
        mTencent.shareToQQ(mActivity, params, null);
    }

    /**
     * 分享至QZONE
     */
    public void shareToQzone() {
        // Qzone takes a list of image paths; if the screenshot fails, the list is still sent, only
        // empty.
        ArrayList<String> imageUrls = new ArrayList<>();
        File img = getWindowImg();
        if (img != null) {
            imageUrls.add(img.getAbsolutePath());
        }
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", target_url);
        params.putStringArrayList("imageUrl", imageUrls);
        mTencent.shareToQzone(mActivity, params, null);
    }

    public void shareWx(boolean isfriend) {
        //分享链接
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = target_url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = summary;
        // The screenshot is scaled to fit 400 by 300 for the thumbnail; without a screenshot there
        // is no thumbnail.
        File img = getWindowImg();
        if (img != null) {
            // The thumbnail is derived from the same screenshot file that the QQ methods use.
            msg.setThumbImage(Util.extractThumbNail(img.getAbsolutePath(), 400, 300, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the type plus the current milliseconds, for example "webpage" and
        // 12345 give "webpage12345".
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // true sends to a chat session, false posts to the timeline.
        req.scene = isfriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        iwxapi.sendReq(req);
    }

    /**
     * A null type yields only the milliseconds. Two calls with the same type in the same
     * millisecond produce identical ids.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * 分享微博
     */
    public void shareWb() {
        WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();
        weiboMultiMessage.mediaObject = getWebpageObj();
        weiboMultiMessage.textObject = getTextObj();
        // The image is attached only when the Weibo app is installed. getImageObj can still return
        // null, which leaves imageObject unset.
        if (isDownloaderWb(mActivity)) {
            weiboMultiMessage.imageObject = getImageObj();
        }
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = buildTransaction("wb");
        request.multiMessage = weiboMultiMessage;
        //使用多媒体类型分享
        if (isDownloaderWb(mActivity)) {
            android.util.Log.i("ShareUtils", "mIWeiboShareAPI.sendRequest(mActivity,request);" + mIWeiboShareAPI.getWeiboAppSupportAPI());
            mIWeiboShareAPI.sendRequest(mActivity, request);
        } else {
            AuthInfo authInfo = new AuthInfo(mActivity, HekrSDK.getWeiBoBean().getAppKey(), "https://api.weibo.com/oauth2/default.html", "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                    + "follow_app_official_microblog," + "invitation_write");
            Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mActivity);
            // An empty string is sent when no token has been stored yet.
            String token = "";
            if (accessToken != null) {
                token = accessToken.getToken();
            }
            mIWeiboShareAPI.sendRequest(mActivity, request, authInfo, token, new WeiboAuthListener() {
                @Override
                public void onWeiboException(WeiboException e) {
                    // Failures are only logged; the share is not retried.
                    android.util.Log.i("ShareUtils", e.getMessage());
                }

                @Override
                public void onComplete(Bundle bundle) {
                    // The token obtained from authorisation is saved, so the next share reads it
                    // back through readAccessToken.
                    Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);
                    AccessTokenKeeper.writeAccessToken(mActivity, token);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * Renders the window's root view through its drawing cache and writes it as a PNG at quality
     * 100. It overwrites the same share.png on every call. The file is returned only when
     * compression succeeds; a missing bitmap, a failed compress or any exception gives null.
     */
    private File getWindowImg() {
        String shotFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "share.png";
        File shotFile = new File(shotFilePath);
        View rootView = mActivity.getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache();
        Bitmap bm = rootView.getDrawingCache();
        if (bm != null) {
            // try-with-resources closes the stream on every path, including the early returns
            // inside.
            try (FileOutputStream fileOutputStream = new FileOutputStream(shotFilePath)) {
                if (bm.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                    return shotFile;
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * True when the Weibo app's package is installed; this decides the image, thumbnail and
     * request path in shareWb.
     */
    public boolean isDownloaderWb(Context context) {
        return isInstallApp(context, "com.sina.weibo");
    }

    public boolean isInstallApp(Context context, String packageName) {
        boolean isInstalled = false;
        try {
            // The lookup throws NameNotFoundException when the package is absent; that is the only
            // exception turned into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    /**
     * Launches the app with the hard-coded package name and passes the query as the "kwd" extra.
     * If that app has no launch intent, nothing happens.
     */
    public void openApp(String query, Activity mainActivity) {// 打开淘宝
        Intent intent = mainActivity.getPackageManager().getLaunchIntentForPackage("com.taobao.taobao");
        if (intent != null) {
            intent.putExtra("kwd", query);
            mainActivity.startActivity(intent);
        }
    }


    public BaseMediaObject getWebpageObj() {
        WebpageObject mediaObject = new WebpageObject();
        // A new GUID is generated on each call, so each share gets a distinct media object.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = summary;

        // 设置 Bitmap 类型的缩略图到网页对象里（仅在已安装微博时）
        Bitmap thumb = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.appicon);
        // The app icon is decoded on every call, but it is set as the thumbnail only when the
        // Weibo app is installed.
        if (isDownloaderWb(mActivity)) {
            mediaObject.setThumbImage(thumb);
        }
        mediaObject.actionUrl = target_url;
        // The default text is a fixed string and does not come from the constructor arguments.
        mediaObject.defaultText = "星河远客";
        return mediaObject;
    }


    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        // Joins title and summary with a space, for example "Lamp" and "On" give "Lamp On"; a null
        // title appears as "null".
        textObject.text = title + " " + summary;
        return textObject;
    }

    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.umeng_socialize_wechat);
        // The screenshot is scaled to fit 600 by 400; without one, no image is attached.
        File img = getWindowImg();
        // Returns null instead of an empty ImageObject, so the caller leaves the message without
        // an image.
        if (img == null) {
            return null;
        }
        imageObject.setImageObject(Util.extractThumbNail(img.getAbsolutePath(), 600, 400, true));
        return imageObject;
    }
}
