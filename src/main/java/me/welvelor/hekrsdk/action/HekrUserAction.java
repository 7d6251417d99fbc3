/*
 * Routes each cloud request through a pair of small callbacks, Ok and Fail. The shared get and
 * post helpers hand these to a ResponseHandler, which calls exactly one method of the caller's
 * HekrUser listener. Session state lives in SpCache plus a lazily rebuilt ProfileBean. Login,
 * OAuth login and account creation write it through saveSession, profile-changing calls refresh it
 * through saveProfile, and userLogout or an answer with code 1 clears it. headers() reads the
 * token at send time, so calls made before login carry no Authorization header. Answers are parsed
 * leniently: obj and arr return empty containers instead of throwing.
 */
package me.welvelor.hekrsdk.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import me.welvelor.hekrsdk.bean.DefaultDeviceBean;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.DeviceStatusBean;
import me.welvelor.hekrsdk.bean.FileBean;
import me.welvelor.hekrsdk.bean.FirmwareBean;
import me.welvelor.hekrsdk.bean.FolderListBean;
import me.welvelor.hekrsdk.bean.GroupBean;
import me.welvelor.hekrsdk.bean.JWTBean;
import me.welvelor.hekrsdk.bean.MOAuthBean;
import me.welvelor.hekrsdk.bean.OAuthBean;
import me.welvelor.hekrsdk.bean.ProfileBean;
import me.welvelor.hekrsdk.bean.WeatherBeanResultsNow;
import me.welvelor.hekrsdk.event.LogoutEvent;
import me.welvelor.hekrsdk.util.BaseHttpUtil;
import me.welvelor.hekrsdk.util.ConstantsUtil;
import me.welvelor.hekrsdk.util.Log;
import me.welvelor.hekrsdk.util.SpCache;

/**
 * The cloud user API and the session: the access token, the user id and the cached profile, kept in
 * SpCache. Each call is an HTTP request to ConstantsUtil.getUrl() plus the path in its method, with
 * query parameters (GET) or a JSON object (POST; uploadFile posts a multipart form), and
 * "Authorization: Bearer " + the token once logged in. A success answers JSON (getImgCaptcha: an
 * image), a failure a JSON object whose "code" goes to the listener (see ResponseHandler). Every
 * answer comes back on the main thread.
 */
public class HekrUserAction {

    private static final String TAG = "HekrUserAction";
    /**
     * Keys under which the session lives in SpCache. userLogout removes only the token and profile
     * keys.
     */
    private static final String KEY_TOKEN = "JWT_TOKEN";
    private static final String KEY_UID = "userId";
    private static final String KEY_PROFILE = "userCache";
    /** The answer could not be read (errorCode2Msg: 服务应答错误). */
    private static final int BAD_ANSWER = 9500001;

    /**
     * Created on the first getInstance call; later calls ignore the context they pass.
     */
    private static HekrUserAction instance;
    private final Context context;
    /**
     * Built lazily from the stored profile JSON. It is set to null whenever that JSON changes, so
     * the next getUserCache rebuilds it.
     */
    private ProfileBean userCache;

    private HekrUserAction(Context context) {
        // Keeping the application context stops the long-lived singleton from holding an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized HekrUserAction getInstance(Context context) {
        if (instance == null) {
            instance = new HekrUserAction(context);
        }
        return instance;
    }

    // ---------------------------------------------------------------- session

    public String getJWT_TOKEN() {
        // Returns the empty string when logged out; headers() and ResponseHandler treat an empty
        // token as "no session".
        return SpCache.getString(KEY_TOKEN, "");
    }

    public String getUserId() {
        return SpCache.getString(KEY_UID, "");
    }

    /** The profile of the logged-in user as last fetched; empty fields when logged out. */
    public ProfileBean getUserCache() {
        if (userCache == null) {
            // A stored value that is missing or does not parse yields an empty JSONObject, so the
            // bean is built from {} rather than from null.
            userCache = new ProfileBean(obj(SpCache.getString(KEY_PROFILE, "{}").getBytes()));
        }
        return userCache;
    }

    /** Ends the session; getUserId() keeps the last user so the caller can still unbind its push alias. */
    public void userLogout() {
        SpCache.remove(KEY_TOKEN);
        SpCache.remove(KEY_PROFILE);
        // Clearing the field makes getUserCache rebuild from the now-absent entry, which gives an
        // empty profile.
        userCache = null;
    }

    /**
     * Used by every call whose answer starts a session. The token and uid come from the parsed
     * JWTBean, and the stored profile is the answer's "user" object, or {} when that is missing.
     */
    private JWTBean saveSession(JSONObject o) {
        JWTBean jwt = new JWTBean(o);
        SpCache.putString(KEY_TOKEN, jwt.getAccessToken());
        SpCache.putString(KEY_UID, jwt.getUser().getUid());
        saveProfile(o.optJSONObject("user"));
        return jwt;
    }

    private ProfileBean saveProfile(JSONObject o) {
        SpCache.putString(KEY_PROFILE, o == null ? "{}" : o.toString());
        // Dropping the cache before calling getUserCache forces a rebuild from what was just
        // written, so the returned bean matches the store.
        userCache = null;
        return getUserCache();
    }

    // ---------------------------------------------------------------- account

    public void getImgCaptcha(String rid, final HekrUser.GetImgCaptchaListener l) {
        get("/captcha", params("rid", rid), new Ok() {
            @Override
            public void ok(byte[] body) {
                // decodeByteArray returns null for bytes that are not an image, including the
                // empty array onSuccess supplies for a missing body. That case becomes BAD_ANSWER,
                // so the listener never receives a null bitmap.
                Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                if (bitmap == null) {
                    l.getImgCaptchaFail(BAD_ANSWER);
                } else {
                    l.getImgCaptchaSuccess(bitmap);
                }
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.getImgCaptchaFail(errorCode);
            }
        });
    }

    public void checkCaptcha(String rid, String code, final HekrUser.CheckCaptchaListener l) {
        post("/captcha/check", json("rid", rid, "code", code), new Ok() {
            @Override
            public void ok(byte[] body) {
                // captchaToken is empty when the answer lacks it. A null captchaToken passed to
                // getVerifyCode is left out of the query.
                l.checkCaptchaSuccess(obj(body).optString("captchaToken"));
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.checkCaptchaFail(errorCode);
            }
        });
    }

    /** type: 0 register, 1 upgrade, 2 reset password, 3 change the bound phone. */
    public void getVerifyCode(String phone, int type, String captchaToken, final HekrUser.GetVerifyCodeListener l) {
        get("/verifyCode", params("account", phone, "type", type, "captchaToken", captchaToken), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.getVerifyCodeSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.getVerifyCodeFail(errorCode);
            }
        });
    }

    /** Mails a code to an email the logged-in user wants to bind (then changeEmail). */
    public void sendEmailCode(String email, final HekrUser.SendEmailListener l) {
        get("/verifyCode", params("account", email, "type", 3), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.sendSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.sendFail(errorCode);
            }
        });
    }

    public void checkVerifyCode(String phone, String code, final HekrUser.CheckVerifyCodeListener l) {
        post("/verifyCode/check", json("account", phone, "verifyCode", code), new Ok() {
            @Override
            public void ok(byte[] body) {
                // The account, code, token and expiry are passed on as the answer gives them;
                // missing fields become empty strings.
                JSONObject o = obj(body);
                l.checkVerifyCodeSuccess(o.optString("account"), o.optString("verifyCode"), o.optString("token"), o.optString("expireTime"));
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.checkVerifyCodeFail(errorCode);
            }
        });
    }

    /** token: what checkVerifyCode answered for this phone. */
    public void registerByPhone(String phone, String pwd, String token, final HekrUser.RegisterListener l) {
        // Registration stores nothing locally. Only login, OAuthLogin with isLogin and
        // createUserAndBind call saveSession.
        post("/user/register", json("phoneNumber", phone, "password", pwd, "token", token), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.registerSuccess(obj(body).optString("uid"));
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.registerFail(errorCode);
            }
        });
    }

    public void registerByEmail(String email, String pwd, final HekrUser.RegisterListener l) {
        post("/user/register", json("email", email, "password", pwd), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.registerSuccess(obj(body).optString("uid"));
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.registerFail(errorCode);
            }
        });
    }

    public void reSendVerifiedEmail(String email, final HekrUser.ReSendVerifiedEmailListener l) {
        post("/user/resendVerifyEmail", json("email", email), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.reSendVerifiedEmailSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.reSendVerifiedEmailFail(errorCode);
            }
        });
    }

    /**
     * userName is final because the anonymous Ok below reads it after the request completes.
     */
    public void login(final String userName, String pwd, final HekrUser.LoginListener l) {
        post("/user/login", json("username", userName, "password", pwd), new Ok() {
            @Override
            public void ok(byte[] body) {
                // saveSession runs before the listener so that the token is already stored when
                // loginSuccess fires.
                JWTBean jwt = saveSession(obj(body));
                // The user name is stored under its own key, outside the session keys, so
                // userLogout keeps it.
                SpCache.putString("uname", userName);
                l.loginSuccess(jwt.getAccessToken());
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.loginFail(errorCode);
            }
        });
    }

    public void sendResetPwdEmail(String email, final HekrUser.SendEmailListener l) {
        post("/user/resetPwdEmail", json("email", email), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.sendSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.sendFail(errorCode);
            }
        });
    }

    public void resetPwd(String phone, String verifyCode, String newPwd, final HekrUser.ResetPwdListener l) {
        post("/user/resetPwd", json("phoneNumber", phone, "verifyCode", verifyCode, "password", newPwd), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.resetSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.resetFail(errorCode);
            }
        });
    }

    /**
     * Uses the same endpoint as resetPwd, but the body carries only the token and the new password
     * instead of the phone and code.
     */
    public void resetPwdBySecurity(String token, String newPwd, final HekrUser.ResetPwdListener l) {
        post("/user/resetPwd", json("token", token, "password", newPwd), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.resetSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.resetFail(errorCode);
            }
        });
    }

    /**
     * Needs a session; the token travels in the Authorization header added by headers().
     */
    public void changePassword(String oldPwd, String newPwd, final HekrUser.ChangePwdListener l) {
        post("/user/changePassword", json("oldPassword", oldPwd, "newPassword", newPwd), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.changeSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.changeFail(errorCode);
            }
        });
    }

    /**
     * changePhoneNumber and changeEmail share changeBind; only the account's value is sent, not
     * whether it is a phone or an email.
     */
    public void changePhoneNumber(String phone, String verifyCode, HekrUser.ChangeBindListener l) {
        changeBind(phone, verifyCode, l);
    }

    public void changeEmail(String email, String verifyCode, HekrUser.ChangeBindListener l) {
        changeBind(email, verifyCode, l);
    }

    private void changeBind(String account, String verifyCode, final HekrUser.ChangeBindListener l) {
        post("/user/changeBind", json("account", account, "verifyCode", verifyCode), new Ok() {
            @Override
            public void ok(byte[] body) {
                // The answer is taken as the updated profile and replaces the cache before
                // changeSuccess runs.
                saveProfile(obj(body));
                l.changeSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.changeFail(errorCode);
            }
        });
    }

    public void isSecurityAccount(String phone, final HekrUser.IsSecurityAccountListener l) {
        get("/user/isSecurityAccount", params("phoneNumber", phone), new Ok() {
            @Override
            public void ok(byte[] body) {
                // optBoolean gives false when "security" is missing, including when obj fell back
                // to an empty object.
                l.checkSuccess(obj(body).optBoolean("security"));
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.checkFail(errorCode);
            }
        });
    }

    public void setSecurityQuestion(String lastName, String birthday, String idNumber, final HekrUser.SetSecurityQuestionListener l) {
        post("/user/securityQuestion", json("lastName", lastName, "birthday", birthday, "idNumber", idNumber), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.setSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.setFail(errorCode);
            }
        });
    }

    public void checkSecurityQuestion(String lastName, String birthday, String idNumber, String phone, final HekrUser.CheckVerifyCodeListener l) {
        post("/user/securityQuestion/check", json("phoneNumber", phone, "lastName", lastName, "birthday", birthday, "idNumber", idNumber), new Ok() {
            @Override
            public void ok(byte[] body) {
                JSONObject o = obj(body);
                // The verifyCode slot gets an empty string because this check involves no code;
                // the phone number comes from the answer.
                l.checkVerifyCodeSuccess(o.optString("phoneNumber"), "", o.optString("token"), o.optString("expireTime"));
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.checkVerifyCodeFail(errorCode);
            }
        });
    }

    /** An account without phone or email gets this email (verified by the mailed link) and a password. */
    public void accountUpgradeByEmail(String email, String pwd, final HekrUser.SendEmailListener l) {
        post("/user/upgrade", json("email", email, "password", pwd), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.sendSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.sendFail(errorCode);
            }
        });
    }

    /**
     * The token and verifyCode are sent together with the new phone and password in one body.
     */
    public void accountUpgrade(String phone, String pwd, String verifyCode, String token, final HekrUser.AccountUpgradeListener l) {
        post("/user/upgrade", json("phoneNumber", phone, "password", pwd, "verifyCode", verifyCode, "token", token), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.UpgradeSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.UpgradeFail(errorCode);
            }
        });
    }

    public void getProfile(final HekrUser.GetProfileListener l) {
        get("/user/profile", null, new Ok() {
            @Override
            public void ok(byte[] body) {
                // The listener gets the bean rebuilt from what was just stored, the same instance
                // getUserCache returns until the next change.
                l.getProfileSuccess(saveProfile(obj(body)));
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.getProfileFail(errorCode);
            }
        });
    }

    /** profile: any of "lastName", "age", "gender", "avatarUrl". */
    public void setProfile(JSONObject profile, final HekrUser.SetProfileListener l) {
        // The profile is sent as given; post calls toString on it, so it must not be null.
        post("/user/profile", profile, new Ok() {
            @Override
            public void ok(byte[] body) {
                // The answer replaces the cached profile before the listener hears of success.
                saveProfile(obj(body));
                l.setProfileSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.setProfileFail(errorCode);
            }
        });
    }

    public void pushTagBind(String imei, String clientId, final HekrUser.PushTagBindListener l) {
        post("/user/pushTagBind", json("clientId", clientId, "imei", imei), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.pushTagBindSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.pushTagBindFail(errorCode);
            }
        });
    }

    // ---------------------------------------------------------------- third-party accounts

    /** type 1..6 = QQ, WeChat, Weibo, Twitter, Facebook, Google. */
    public void OAuthLogin(int type, String certificate, HekrUser.MOAuthListener l) {
        // Defaults isLogin to true, so an identity that already has an account becomes the current
        // session.
        OAuthLogin(type, certificate, true, l);
    }

    /** isLogin false: an identity that already has an account is reported but not logged in. */
    public void OAuthLogin(int type, String certificate, final boolean isLogin, final HekrUser.MOAuthListener l) {
        post("/oauth/login", json("type", type, "certificate", certificate), new Ok() {
            @Override
            public void ok(byte[] body) {
                JSONObject o = obj(body);
                // An answer carrying "bindToken" is reported as a MOAuthBean and nothing is
                // stored. Any other answer is read as a JWT.
                if (o.has("bindToken")) {
                    l.mOAuthSuccess(new MOAuthBean(o.optString("bindToken")));
                } else {
                    // With isLogin false the JWT is only parsed, and the stored session stays
                    // untouched.
                    l.mOAuthSuccess(isLogin ? saveSession(o) : new JWTBean(o));
                }
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.mOAuthFail(errorCode);
            }
        });
    }

    public void createUserAndBind(int type, String bindToken, final HekrUser.CreateUserAndBindListener l) {
        post("/oauth/createUserAndBind", json("type", type, "bindToken", bindToken), new Ok() {
            @Override
            public void ok(byte[] body) {
                // Creating the account also stores its session, so the caller is logged in on
                // success.
                l.createSuccess(saveSession(obj(body)).getAccessToken());
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.createFail(errorCode);
            }
        });
    }

    public void bindOAuth(String bindToken, final HekrUser.BindOAuthListener l) {
        post("/oauth/bind", json("bindToken", bindToken), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.bindSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.bindFail(errorCode);
            }
        });
    }

    public void unbindOAuth(int type, final HekrUser.BindOAuthListener l) {
        post("/oauth/unbind", json("type", type), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.bindSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.bindFail(errorCode);
            }
        });
    }

    // ---------------------------------------------------------------- devices

    public void getDevices(int page, int size, HekrUser.GetDevicesListener l) {
        // page and size go out as query strings; for example, page 0 with size 20 gives page=0 and
        // size=20.
        getDevices(params("page", page, "size", size), l);
    }

    public void getDevices(String devTid, HekrUser.GetDevicesListener l) {
        // A null devTid is dropped by params, which leaves the query empty.
        getDevices(params("devTid", devTid), l);
    }

    private void getDevices(RequestParams params, final HekrUser.GetDevicesListener l) {
        get("/devices", params, new Ok() {
            @Override
            public void ok(byte[] body) {
                // A non-array answer becomes an empty list, so success can report zero devices
                // instead of failing.
                JSONArray a = arr(body);
                List<DeviceBean> list = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) {
                    list.add(new DeviceBean(a.optJSONObject(i)));
                }
                l.getDevicesSuccess(list);
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.getDevicesFail(errorCode);
            }
        });
    }

    /** Reports the bind status, then binds unless another user holds the device without force-bind. */
    public void deviceBindStatusAndBind(String devTid, String bindKey, final HekrUser.GetBindStatusAndBindListener l) {
        // Built once and reused so that the bind request sends exactly the devTid and bindKey the
        // status check used.
        final JSONObject keys = json("devTid", devTid, "bindKey", bindKey);
        post("/device/bindStatus", keys, new Ok() {
            @Override
            public void ok(byte[] body) {
                JSONArray a = arr(body);
                List<DeviceStatusBean> list = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) {
                    list.add(new DeviceStatusBean(a.optJSONObject(i)));
                }
                // Status is always reported before any bind is attempted, so the listener sees the
                // state that led to the decision.
                l.getStatusSuccess(list);
                // Only the first status entry decides: the call binds when that entry allows a
                // forced bind or is not bound to a user. An empty list ends the call after
                // getStatusSuccess.
                if (!list.isEmpty() && (list.get(0).isForceBind() || !list.get(0).isBindToUser())) {
                    // The nested post creates a fresh ResponseHandler, which captures the token
                    // that is current at that moment.
                    post("/device/bind", keys, new Ok() {
                        @Override
                        public void ok(byte[] b) {
                            l.bindDeviceSuccess(new DeviceBean(obj(b)));
                        }
                    }, new Fail() {
                        @Override
                        public void fail(int errorCode) {
                            l.bindDeviceFail(errorCode);
                        }
                    });
                }
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.getStatusFail(errorCode);
            }
        });
    }

    public void queryOwner(String devTid, String bindKey, final HekrUser.GetQueryOwnerListener l) {
        get("/device/owner", params("devTid", devTid, "bindKey", bindKey), new Ok() {
            @Override
            public void ok(byte[] body) {
                // message is the answer's "message", empty if absent.
                l.queryOwnerSuccess(obj(body).optString("message"));
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.queryOwnerFail(errorCode);
            }
        });
    }

    /**
     * A null desc is dropped from the body by json, so only the fields given are sent.
     */
    public void renameDevice(String devTid, String ctrlKey, String newName, String desc, final HekrUser.RenameDeviceListener l) {
        post("/device/rename", json("devTid", devTid, "ctrlKey", ctrlKey, "deviceName", newName, "desc", desc), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.renameDeviceSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.renameDeviceFail(errorCode);
            }
        });
    }

    public void deleteDevice(String devTid, String bindKey, final HekrUser.DeleteDeviceListener l) {
        post("/device/delete", json("devTid", devTid, "bindKey", bindKey), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.deleteDeviceSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.deleteDeviceFail(errorCode);
            }
        });
    }

    /** The grantee drops its grant, or the owner (ownerUid = itself) revokes granteeUid's. */
    public void cancelOAuth(String ownerUid, String ctrlKey, String granteeUid, String devTid, final HekrUser.CancelOAuthListener l) {
        post("/authorization/cancel", json("ownerUid", ownerUid, "ctrlKey", ctrlKey, "granteeUid", granteeUid, "devTid", devTid), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.CancelOAuthSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.CancelOauthFail(errorCode);
            }
        });
    }

    /**
     * Any null argument is left out of the query.
     */
    public void checkFirmwareUpdate(String devTid, String productPublicKey, String binType, String binVersion, final HekrUser.CheckFwUpdateListener l) {
        get("/firmware/check", params("devTid", devTid, "productPublicKey", productPublicKey,
                "binType", binType, "binVersion", binVersion), new Ok() {
            @Override
            public void ok(byte[] body) {
                JSONObject o = obj(body);
                // A missing "update" flag counts as "no update needed".
                if (o.optBoolean("update")) {
                    l.checkNeedUpdate(new FirmwareBean(o));
                } else {
                    l.checkNotNeedUpdate();
                }
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.checkFail(errorCode);
            }
        });
    }

    public void getdefaultStatic(final HekrUser.GetDefaultDevicesListener l) {
        get("/devices/default", null, new Ok() {
            @Override
            public void ok(byte[] body) {
                JSONArray a = arr(body);
                List<DefaultDeviceBean> list = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) {
                    list.add(new DefaultDeviceBean(a.optJSONObject(i)));
                }
                l.getSuccess(list);
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.getFail(errorCode);
            }
        });
    }

    // ---------------------------------------------------------------- sharing

    public void oAuthCreateCode(String devTid, String ctrlKey, final HekrUser.CreateOAuthQRCodeListener l) {
        post("/authorization/shareCode", json("devTid", devTid, "ctrlKey", ctrlKey), new Ok() {
            @Override
            public void ok(byte[] body) {
                // The share token is empty when the answer lacks "token".
                l.createSuccess(obj(body).optString("token"));
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.createFail(errorCode);
            }
        });
    }

    /** Asks the owner of the device behind a scanned share code for a grant. */
    public void registerAuth(String token, final HekrUser.RegisterOAuthQRCodeListener l) {
        post("/authorization/register", json("token", token), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.registerSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.registerFail(errorCode);
            }
        });
    }

    public void getOAuthList(String devTid, String ctrlKey, HekrUser.GetOAuthListener l) {
        getOAuthBeans("/authorization/grants", params("devTid", devTid), l);
    }

    /** Pending requests for grants on the user's devices. */
    public void getAuthRequests(HekrUser.GetOAuthListener l) {
        getOAuthBeans("/authorization/requests", null, l);
    }

    /**
     * Serves both getOAuthList and getAuthRequests; both answers are arrays of OAuthBean objects,
     * and a non-array answer becomes an empty list.
     */
    private void getOAuthBeans(String path, RequestParams params, final HekrUser.GetOAuthListener l) {
        get(path, params, new Ok() {
            @Override
            public void ok(byte[] body) {
                JSONArray a = arr(body);
                List<OAuthBean> list = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) {
                    list.add(new OAuthBean(a.optJSONObject(i)));
                }
                l.getOAuthListSuccess(list);
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.getOAuthListFail(errorCode);
            }
        });
    }

    public void answerAuthRequest(String requestId, boolean accept, final HekrUser.AnswerAuthListener l) {
        // accept stays a JSON boolean in the body, because json keeps the values' types.
        post("/authorization/answer", json("requestId", requestId, "accept", accept), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.answerSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.answerFail(errorCode);
            }
        });
    }

    // ---------------------------------------------------------------- folders and groups

    public void getFolder(int page, final HekrUser.GetFolderListsListener l) {
        get("/folders", params("page", page, "size", 20), new Ok() {
            @Override
            public void ok(byte[] body) {
                // Each request asks for a page of 20 folders; the size is fixed in the query
                // above.
                JSONArray a = arr(body);
                List<FolderListBean> list = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) {
                    list.add(new FolderListBean(a.optJSONObject(i)));
                }
                l.getSuccess(list);
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.getFail(errorCode);
            }
        });
    }

    public void addFolder(String folderName, final HekrUser.AddFolderListener l) {
        post("/folder", json("folderName", folderName), new Ok() {
            @Override
            public void ok(byte[] body) {
                // folderId is empty when the answer lacks it.
                l.addFolderSuccess(obj(body).optString("folderId"));
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.addFolderFail(errorCode);
            }
        });
    }

    /** folderId "0" takes the device out of its folder. */
    public void devicesPutFolder(String folderId, String devTid, final HekrUser.DevicePutFolderListener l) {
        post("/folder/move", json("folderId", folderId, "devTid", devTid), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.putSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.putFail(errorCode);
            }
        });
    }

    /** Removes every custom folder; their devices go back to the top level. */
    public void deleteFolder(HekrUser.DeleteFolderListener l) {
        // With a null id, json leaves folderId out, so the body is {}.
        deleteFolder(null, l);
    }

    public void deleteFolder(String folderId, final HekrUser.DeleteFolderListener l) {
        post("/folder/delete", json("folderId", folderId), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.deleteSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.deleteFail(errorCode);
            }
        });
    }

    public void getGroup(final HekrUser.GetGroupListener l) {
        get("/groups", null, new Ok() {
            @Override
            public void ok(byte[] body) {
                JSONArray a = arr(body);
                List<GroupBean> list = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) {
                    list.add(new GroupBean(a.optJSONObject(i)));
                }
                l.getGroupSuccess(list);
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.getGroupFail(errorCode);
            }
        });
    }

    // ---------------------------------------------------------------- files, feedback, weather

    public void uploadFile(String path, final HekrUser.UploadFileListener l) throws FileNotFoundException {
        RequestParams params = new RequestParams();
        // RequestParams.put(String, File) throws FileNotFoundException for a missing file before
        // any request is sent, which is why this method declares it.
        params.put("file", new File(path));
        String url = ConstantsUtil.getUrl() + "/upload";
        Log.d(TAG, "POST " + url + " " + path);
        // Calls the client directly instead of post(), because the body is a multipart form and
        // this handler overrides onProgress.
        BaseHttpUtil.getClient().post(context, url, headers(), params, null,
                new ResponseHandler("/upload", new Ok() {
                    @Override
                    public void ok(byte[] body) {
                        l.uploadFileSuccess(new FileBean(obj(body)));
                    }
                }, new Fail() {
                    @Override
                    public void fail(int errorCode) {
                        l.uploadFileFail(errorCode);
                    }
                }) {
                    // The highest percentage reported so far; starting below 0 lets the first 0%
                    // through.
                    private int last = -1;

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        // Only rising values: reading the answer reports progress of its own.
                        int percent = totalSize > 0 ? (int) (bytesWritten * 100 / totalSize) : 0;
                        // The percentage is bytesWritten × 100 / totalSize; for example, 512 of
                        // 2048 bytes gives 25. An unknown or zero total gives 0, and values equal
                        // to or below the last are dropped.
                        if (percent > last) {
                            last = percent;
                            l.uploadProgress(percent);
                        }
                    }
                });
    }

    /** images: comma-separated file URLs from uploadFile, or null. */
    public void feedback(String content, String images, final HekrUser.FeedbackListener l) {
        // A null images argument is left out of the body.
        post("/feedback", json("content", content, "images", images), new Ok() {
            @Override
            public void ok(byte[] body) {
                l.feedbackSuccess();
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.feedFail(errorCode);
            }
        });
    }

    /** location: "lat:lng" or a city name. */
    public void getWeather(String location, String key, final HekrUser.GetWeatherListener l) {
        get("/weather/now", params("location", location, "key", key), new Ok() {
            @Override
            public void ok(byte[] body) {
                JSONObject o = obj(body);
                // A missing "now" object becomes an empty one, so the bean is never built from
                // null; city is empty when absent.
                JSONObject now = o.optJSONObject("now");
                l.getWeatherSuccess(new WeatherBeanResultsNow(now == null ? new JSONObject() : now), o.optString("city"));
            }
        }, new Fail() {
            @Override
            public void fail(int errorCode) {
                l.getWeatherFail(errorCode);
            }
        });
    }

    // ---------------------------------------------------------------- HTTP

    private interface Ok {
        /**
         * Receives the raw body, never null, because onSuccess substitutes an empty array.
         */
        void ok(byte[] body);
    }

    private interface Fail {
        /**
         * Receives the code that onFailure derives: the cloud's code, the HTTP status, or 0.
         */
        void fail(int errorCode);
    }

    /**
     * params may be null; it is then left out of both the log line and the request.
     */
    private void get(String path, RequestParams params, Ok ok, Fail fail) {
        String url = ConstantsUtil.getUrl() + path;
        Log.d(TAG, "GET " + url + (params == null ? "" : "?" + params));
        BaseHttpUtil.getClient().get(context, url, headers(), params, new ResponseHandler(path, ok, fail));
    }

    private void post(String path, JSONObject body, Ok ok, Fail fail) {
        String url = ConstantsUtil.getUrl() + path;
        Log.d(TAG, "POST " + url + " " + body);
        // The body is encoded as UTF-8 and labelled application/json; body must not be null
        // because toString is called on it.
        BaseHttpUtil.getClient().post(context, url, headers(), new StringEntity(body.toString(), "UTF-8"),
                "application/json", new ResponseHandler(path, ok, fail));
    }

    private Header[] headers() {
        // The token is read on each request, so a call made right after login carries the new
        // token.
        String token = getJWT_TOKEN();
        // With no token the request carries no Authorization header at all, rather than an empty
        // one.
        return TextUtils.isEmpty(token) ? new Header[0] : new Header[]{new BasicHeader("Authorization", "Bearer " + token)};
    }

    /**
     * Delivers on the main thread. A failure gets the cloud's "code" (the HTTP status if it sent
     * none, 0 without an answer); code 1 (token expired) also ends the session the call was made
     * in, not one begun while the answer was on its way.
     */
    private class ResponseHandler extends AsyncHttpResponseHandler {
        /**
         * Captured when the handler is built, that is, when the request is sent, so onFailure can
         * tell whether the session it might end is still the current one.
         */
        private final String token = getJWT_TOKEN();
        private final String path;
        private final Ok ok;
        private final Fail fail;

        ResponseHandler(String path, Ok ok, Fail fail) {
            // Passing the main looper makes the library deliver the callbacks there, whatever
            // thread started the request.
            super(Looper.getMainLooper());
            this.path = path;
            this.ok = ok;
            this.fail = fail;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] body) {
            Log.d(TAG, path + " -> " + statusCode + " " + text(body));
            // A missing body becomes an empty array, so Ok implementations can read body.length
            // without a null check.
            ok.ok(body == null ? new byte[0] : body);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            // Status 0 means no answer arrived, so the body is not read. Otherwise the body's
            // "code" wins and the HTTP status is the fallback: a 401 with {"code":1} gives 1, and
            // a 500 with an HTML page gives 500.
            int code = statusCode == 0 ? 0 : obj(body).optInt("code", statusCode);
            Log.e(TAG, path + " -> " + statusCode + " " + text(body) + (error == null ? "" : " " + error));
            // Logs out only while the stored token is still the one that was sent, so a session
            // started while the answer was on its way survives. Calls made without a token never
            // trigger a logout.
            if (code == 1 && !TextUtils.isEmpty(token) && token.equals(getJWT_TOKEN())) {
                userLogout();
                // Posted after the session is cleared, so subscribers already see an empty token.
                EventBus.getDefault().post(new LogoutEvent(true));
            }
            // The listener's failure runs last, after any logout has taken effect.
            fail.fail(code);
        }
    }

    private static String text(byte[] body) {
        // Decodes as UTF-8 explicitly, so the result does not depend on the platform default
        // charset.
        return body == null ? "" : new String(body, Charset.forName("UTF-8"));
    }

    private static Object parse(byte[] body) {
        try {
            // nextValue reads only the first JSON value of the text.
            return new JSONTokener(text(body)).nextValue();
        } catch (JSONException e) {
            // Empty or malformed text throws; returning null lets obj and arr substitute empty
            // containers.
            return null;
        }
    }

    /** The answer as an object (empty if it is none). */
    private static JSONObject obj(byte[] body) {
        Object o = parse(body);
        return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
    }

    /** The answer as an array (empty if it is none). */
    private static JSONArray arr(byte[] body) {
        Object o = parse(body);
        return o instanceof JSONArray ? (JSONArray) o : new JSONArray();
    }

    /** Query parameters from key/value pairs; null values are left out. */
    private static RequestParams params(Object... keysAndValues) {
        RequestParams params = new RequestParams();
        // Arguments are read in pairs, so they must alternate a String key with its value and come
        // in an even number; an odd count runs past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                // Values are sent as text through String.valueOf; for example, type 3 goes out as
                // "3".
                params.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
            }
        }
        return params;
    }

    /** A JSON object of key/value pairs; null values are left out. */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // Values keep their JSON types here: ints stay numbers and booleans stay true or
                // false, unlike in params.
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A pair that JSONObject rejects ends the loop, so the pairs after it are skipped; the
            // partly filled object is still returned and sent.
            Log.e(TAG, "json: " + e);
        }
        return o;
    }
}
