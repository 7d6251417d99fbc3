package me.welvelor.keyblu.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Date;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.JWTBean;
import me.welvelor.hekrsdk.bean.MOAuthBean;
import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ui.VerfyDialog;
import me.welvelor.keyblu.util.HekrCommandUtil;
import stubcloud.User;

import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the account screens' tests (personal centre, bindings, security, upgrade). */
public abstract class AccountTest extends CloudTest {

    /** The first started intent for the screen, skipping others. */
    protected Intent started(Class<?> type) {
        for (Intent i = nextStarted(); i != null; i = nextStarted()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    /** Opens the screen the app started last for that class. */
    protected <T extends Activity> T follow(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Presses a button of the latest dialog; its click arrives through the main looper. */
    protected static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected void waitError(int code) {
        waitToast(HekrCommandUtil.errorCode2Msg(code));
    }

    /** Logs in as a new account that only has a QQ identity (no phone, no email). */
    protected User loginThirdPartyOnly() {
        User u = cloud.addUser(null, null);
        u.third.put("QQ", "qq-only-" + u.uid);
        final boolean[] done = {false};
        HekrUserAction.getInstance(app).OAuthLogin(1, "qq-only-" + u.uid, new HekrUser.MOAuthListener() {
            public void mOAuthSuccess(MOAuthBean bean) {
            }

            public void mOAuthSuccess(JWTBean jwt) {
                done[0] = true;
            }

            public void mOAuthFail(int errorCode) {
            }
        });
        waitFor(() -> done[0]);
        return u;
    }

    /** What FacebookActivity hands back after a sign-in: the SDK's LoginClient.Result, made by its own creator. */
    protected static Intent facebookResult(Intent request, String token) {
        AccessToken t = new AccessToken(token, "facebook-app-id", "fb-user", Collections.singleton("public_profile"),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), new Date());
        Parcel p = Parcel.obtain();
        p.writeString("SUCCESS");
        p.writeParcelable(t, 0);
        p.writeString(null);
        p.writeString(null);
        p.writeParcelable(request.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request"), 0);
        p.writeInt(-1);
        p.setDataPosition(0);
        try {
            Parcelable.Creator<?> creator = (Parcelable.Creator<?>) Class.forName("com.facebook.login.LoginClient$Result").getField("CREATOR").get(null);
            return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) creator.createFromParcel(p));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        } finally {
            p.recycle();
        }
    }

    /** Types the captcha of the VerfyDialog held in the screen's "dialog" field and taps send. */
    protected Dialog typeCaptcha(Object screen) {
        VerfyDialog verfy = ReflectionHelpers.getField(screen, "dialog");
        waitFor(() -> cloud.captcha(ReflectionHelpers.getField(verfy, "rid")) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_captcha)).setText(cloud.captcha(ReflectionHelpers.getField(verfy, "rid")));
        d.findViewById(R.id.btn_send_code).performClick();
        return d;
    }

    /** Gets a verification code sent through the screen's VerfyDialog; waits for it. */
    protected String sendCode(Object screen, String account) {
        Dialog d = typeCaptcha(screen);
        waitFor(() -> cloud.lastCode(account) != null && !d.isShowing());
        return cloud.lastCode(account);
    }
}
