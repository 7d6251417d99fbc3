/*
 * Declares the callback interfaces that HekrUserAction's cloud calls report to, one per kind of
 * request. Most pair a success method, which carries the parsed result, with a failure method that
 * takes an int error code. Some have more outcomes. GetBindStatusAndBindListener first hears the
 * status and then possibly the bind. CheckFwUpdateListener separates "update needed" from "no
 * update". UploadFileListener also reports progress, and MOAuthListener has two success overloads.
 */
package me.welvelor.hekrsdk.action;

import android.graphics.Bitmap;

import java.util.List;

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

/**
 * The callbacks of HekrUserAction's cloud calls. Each runs on the main thread; a *Fail(int) gets the
 * cloud's error code, or 0 when the cloud could not be reached.
 */
public class HekrUser {

    /**
     * Both getDevices overloads answer here: the paged list and the lookup of a single devTid. A
     * non-array answer arrives as an empty list.
     */
    public interface GetDevicesListener {
        void getDevicesSuccess(List<DeviceBean> devicesLists);
        void getDevicesFail(int errorCode);
    }

    /**
     * Answers pushTagBind, which posts a push client id and an imei; success carries nothing.
     */
    public interface PushTagBindListener {
        void pushTagBindSuccess();
        void pushTagBindFail(int errorCode);
    }

    /**
     * checkSuccess gets the answer's "security" flag, which is false when the field is missing.
     */
    public interface IsSecurityAccountListener {
        void checkSuccess(boolean isSecurity);
        void checkFail(int errorCode);
    }

    /**
     * sendEmailCode, sendResetPwdEmail and accountUpgradeByEmail all share this listener.
     */
    public interface SendEmailListener {
        void sendSuccess();
        void sendFail(int errorCode);
    }

    /**
     * checkSecurityQuestion also uses this listener and passes an empty verifyCode. In both uses
     * the strings come straight from the answer and are empty when a field is absent.
     */
    public interface CheckVerifyCodeListener {
        void checkVerifyCodeSuccess(String phoneNumber, String verifyCode, String token, String expireTime);
        void checkVerifyCodeFail(int errorCode);
    }

    public interface AccountUpgradeListener {
        void UpgradeSuccess();
        void UpgradeFail(int errorCode);
    }

    public interface ResetPwdListener {
        void resetSuccess();
        void resetFail(int errorCode);
    }

    /**
     * loginSuccess runs only after the session is stored, so getJWT_TOKEN already returns the same
     * token inside it.
     */
    public interface LoginListener {
        void loginSuccess(String token);
        void loginFail(int errorCode);
    }

    /**
     * bindOAuth and unbindOAuth both report through these two methods.
     */
    public interface BindOAuthListener {
        void bindSuccess();
        void bindFail(int errorCode);
    }

    public interface ReSendVerifiedEmailListener {
        void reSendVerifiedEmailSuccess();
        void reSendVerifiedEmailFail(int errorCode);
    }

    public interface DeleteFolderListener {
        void deleteSuccess();
        void deleteFail(int errorCode);
    }

    /**
     * now is never null: a missing "now" object is replaced by an empty one. cityName is empty
     * when absent.
     */
    public interface GetWeatherListener {
        void getWeatherSuccess(WeatherBeanResultsNow now, String cityName);
        void getWeatherFail(int errorCode);
    }

    public interface RegisterOAuthQRCodeListener {
        void registerSuccess();
        void registerFail(int errorCode);
    }

    /**
     * The call order is getStatusSuccess first, then, only when a bind is attempted, one of
     * bindDeviceSuccess or bindDeviceFail. getStatusFail ends the call without any bind callback.
     */
    public interface GetBindStatusAndBindListener {
        void getStatusSuccess(List<DeviceStatusBean> deviceStatusBeanLists);
        void getStatusFail(int errorCode);
        void bindDeviceSuccess(DeviceBean deviceBean);
        void bindDeviceFail(int errorCode);
    }

    public interface GetQueryOwnerListener {
        void queryOwnerSuccess(String message);
        void queryOwnerFail(int errorCode);
    }

    /**
     * The MOAuthBean overload carries a bindToken and means no session was saved. The JWTBean
     * overload carries the account's token, which is saved as the session when OAuthLogin's
     * isLogin is true.
     */
    public interface MOAuthListener {
        void mOAuthSuccess(MOAuthBean moAuthBean);
        void mOAuthSuccess(JWTBean jwtBean);
        void mOAuthFail(int errorCode);
    }

    public interface CreateUserAndBindListener {
        /**
         * createSuccess runs after createUserAndBind has stored the new session.
         */
        void createSuccess(String token);
        void createFail(int errorCode);
    }

    public interface GetProfileListener {
        /**
         * Receives the freshly stored profile, the same instance getUserCache returns until the
         * cache next changes.
         */
        void getProfileSuccess(ProfileBean profileBean);
        void getProfileFail(int errorCode);
    }

    public interface RenameDeviceListener {
        void renameDeviceSuccess();
        void renameDeviceFail(int errorCode);
    }

    public interface DeleteDeviceListener {
        void deleteDeviceSuccess();
        void deleteDeviceFail(int errorCode);
    }

    public interface CancelOAuthListener {
        void CancelOAuthSuccess();
        void CancelOauthFail(int errorCode);
    }

    /**
     * Exactly one of the three methods runs per check. The answer's "update" flag chooses between
     * checkNeedUpdate and checkNotNeedUpdate.
     */
    public interface CheckFwUpdateListener {
        void checkNotNeedUpdate();
        void checkNeedUpdate(FirmwareBean firmwareBean);
        void checkFail(int errorCode);
    }

    public interface UploadFileListener {
        void uploadFileSuccess(FileBean fileBean);
        void uploadFileFail(int errorCode);
        /**
         * May run several times before the result. Each value is a percentage from 0 to 100 and is
         * higher than the one before.
         */
        void uploadProgress(int progress);
    }

    public interface FeedbackListener {
        void feedbackSuccess();
        void feedFail(int errorCode);
    }

    public interface GetGroupListener {
        void getGroupSuccess(List<GroupBean> groupBeans);
        void getGroupFail(int errorCode);
    }

    public interface GetFolderListsListener {
        void getSuccess(List<FolderListBean> data);
        void getFail(int errorCode);
    }

    public interface GetDefaultDevicesListener {
        void getSuccess(List<DefaultDeviceBean> list);
        void getFail(int errorCode);
    }

    public interface SetSecurityQuestionListener {
        void setSuccess();
        void setFail(int errorCode);
    }

    // Calls of the account, sharing and folder screens.

    public interface RegisterListener {
        /**
         * uid is the answer's "uid", empty if absent. Registering does not log the user in.
         */
        void registerSuccess(String uid);
        void registerFail(int errorCode);
    }

    public interface ChangePwdListener {
        void changeSuccess();
        void changeFail(int errorCode);
    }

    /**
     * changePhoneNumber and changeEmail both use this listener. changeSuccess runs after the
     * cached profile has been replaced with the answer.
     */
    public interface ChangeBindListener {
        void changeSuccess();
        void changeFail(int errorCode);
    }

    public interface SetProfileListener {
        void setProfileSuccess();
        void setProfileFail(int errorCode);
    }

    public interface AddFolderListener {
        /**
         * folderId is the answer's "folderId", empty if absent.
         */
        void addFolderSuccess(String folderId);
        void addFolderFail(int errorCode);
    }

    public interface DevicePutFolderListener {
        void putSuccess();
        void putFail(int errorCode);
    }

    public interface CreateOAuthQRCodeListener {
        /**
         * The token is the share code that another user's registerAuth takes.
         */
        void createSuccess(String token);
        void createFail(int errorCode);
    }

    /**
     * Serves both a device's grant list and the pending grant requests.
     */
    public interface GetOAuthListener {
        void getOAuthListSuccess(List<OAuthBean> list);
        void getOAuthListFail(int errorCode);
    }

    public interface AnswerAuthListener {
        void answerSuccess();
        void answerFail(int errorCode);
    }

    public interface GetImgCaptchaListener {
        /**
         * A failure here also covers an answer that does not decode as an image, which is reported
         * with code 9500001.
         */
        void getImgCaptchaSuccess(Bitmap captcha);
        void getImgCaptchaFail(int errorCode);
    }

    public interface CheckCaptchaListener {
        /**
         * The token is meant for getVerifyCode's captchaToken argument.
         */
        void checkCaptchaSuccess(String captchaToken);
        void checkCaptchaFail(int errorCode);
    }

    public interface GetVerifyCodeListener {
        void getVerifyCodeSuccess();
        void getVerifyCodeFail(int errorCode);
    }
}
