/*
 * Signs the user in through QQ, WeChat, Weibo, Twitter, Facebook or Google, and exchanges that
 * provider's credential with the Hekr user service. Every provider flow ends in oauthLogin with a
 * numeric type from 1 to 6 and a certificate string. The service then either succeeds directly
 * with a JWTBean or returns a bind token, which createUserAndBind turns into an account. Both
 * success paths reach pushAndStart, which sets up push, opens ScrollingActivity and finishes this
 * screen. Results from launched sign-in screens all come back through onActivityResult, and one
 * shared progress dialog spans each attempt.
 */
package me.welvelor.keyblu.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.igexin.sdk.PushManager;
import com.litesuits.android.log.Log;
import com.litesuits.common.assist.Toastor;
import com.litesuits.common.utils.TelephoneUtil;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.Arrays;

import me.welvelor.hekrsdk.HekrOAuthLoginActivity;
import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.JWTBean;
import me.welvelor.hekrsdk.bean.MOAuthBean;
import me.welvelor.hekrsdk.util.HekrSDK;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.ui.TwButton;
import me.welvelor.keyblu.util.HekrCommandUtil;

/**
 * Hosts the social login buttons from activity_baseauth and exposes fra_container, so screens
 * built on this layout can place their own views alongside the login row.
 */
public class BaseAuthActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "BaseAuthActivity";
    /**
     * Request code for the Google sign-in screen, so onActivityResult can tell its result apart
     * from the QQ, WeChat and Weibo request codes 1 to 3.
     */
    private static final int RC_GET_TOKEN = 9002;
    /**
     * Request code for Google's consent screen, after which the token is fetched again.
     */
    private static final int RC_RECOVER_TOKEN = 125;
    /**
     * Holds the Facebook token current when initFacebookLogin ran; it is not refreshed afterwards
     * in the code shown.
     */
    public AccessToken accessToken;
    public ProfileTracker profileTracker;
    private AccessTokenTracker accessTokenTracker;
    public LinearLayout ll_auth;
    private HekrUserAction hekrUserAction;
    private Toastor toastor;
    /**
     * Reassigned each time a flow starts, so cancelProgress only dismisses the most recently shown
     * dialog.
     */
    private CustomProgress customProgress;
    //普通activity需要引入的view
    public FrameLayout fra_container;
    private CallbackManager callbackManager;
    private GoogleApiClient mGoogleApiClient;
    private TwButton img_twitter;
    /**
     * Email of the signed-in Google account, kept to fetch the token again after consent.
     */
    private String googleEmail;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baseauth);
        fra_container = findViewById(R.id.fra_container);
        initParentView();
        initTwitter();
    }

    /**
     * Registers TwitterCore with Fabric, using the key and secret held by HekrSDK.
     */
    private void initTwitter() {
        TwitterAuthConfig authConfig = new TwitterAuthConfig(HekrSDK.getTwitterBean().getAppKey(), HekrSDK.getTwitterBean().getAppSecurit());
        Fabric.with(this, new TwitterCore(authConfig));
    }

    /**
     * Wires every login button to this activity, except Twitter, whose TwButton runs its own flow
     * and reports through the callback below.
     */
    private void initParentView() {
        ImageView img_qq = findViewById(R.id.img_qq);
        ImageView img_weChat = findViewById(R.id.img_wechat);
        ImageView img_weiBo = findViewById(R.id.img_weibo);
        ImageView img_facebook = findViewById(R.id.img_facebook);
        ImageView img_google = findViewById(R.id.img_google_plus);
        img_twitter = findViewById(R.id.img_twitter);
        ll_auth = findViewById(R.id.ll_auth);
        // On success the Twitter token and secret are joined into one certificate. Failures only
        // print the stack trace, so no progress dialog is dismissed here.
        img_twitter.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
                TwitterAuthToken authToken = result.data.getAuthToken();
                // For example, token "t1" and secret "s1" become "t1&certificateSecret=s1", which
                // is sent as type 4.
                String certificate = authToken.token + "&certificateSecret=" + authToken.secret;
                oauthLogin(4, certificate);
            }

            @Override
            public void failure(TwitterException exception) {
                exception.printStackTrace();
            }
        });
        hekrUserAction = HekrUserAction.getInstance(this);
        toastor = new Toastor(this);
        img_qq.setOnClickListener(this);
        img_weiBo.setOnClickListener(this);
        img_weChat.setOnClickListener(this);
        img_google.setOnClickListener(this);
        img_facebook.setOnClickListener(this);
        // Facebook setup and the Google client-ID check run once at creation. The Google API
        // client itself is only built when its button is clicked.
        initAuthLogin();
    }

    private void initAuthLogin() {
        initFacebookLogin();
        validateServerClientID();

    }

    /**
     * Shows a non-cancelable progress dialog and sends the provider type and certificate to the
     * Hekr service. The listener decides between binding a new account and finishing the login.
     */
    private void oauthLogin(final int type, final String certificate) {
        customProgress = CustomProgress.show(this, false, null);
        hekrUserAction.OAuthLogin(type, certificate, new HekrUser.MOAuthListener() {
            @Override
            public void mOAuthSuccess(MOAuthBean mOAuthBean) {
                String bindToken = mOAuthBean.getBindToken();
                createUserAndBind(type, bindToken);
            }

            @Override
            public void mOAuthSuccess(JWTBean jwtBean) {
                pushAndStart();
            }

            @Override
            public void mOAuthFail(int errorCode) {
                cancelProgress();
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    googleSignOut();
                }
                toastor.showSingleLongToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }


    /**
     * Second step of a first-time login: it creates and binds the account, then continues exactly
     * like a direct login on success.
     */
    private void createUserAndBind(int type, String bindToken) {
        hekrUserAction.createUserAndBind(type, bindToken, new HekrUser.CreateUserAndBindListener() {
            @Override
            public void createSuccess(String s) {
                pushAndStart();
            }

            @Override
            public void createFail(int errorCode) {
                cancelProgress();
                toastor.showSingleLongToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }

    /**
     * Signs out asynchronously and ignores the outcome. Exceptions are caught so that a sign-out
     * problem during onStop or a failure cannot crash the activity.
     */
    private void googleSignOut() {
        try {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<com.google.android.gms.common.api.Status>() {
                        @Override
                        public void onResult(com.google.android.gms.common.api.Status status) {
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after any successful login. Push is turned on if needed and the device alias is bound
     * to the signed-in user id.
     */
    private void pushAndStart() {
        if (!PushManager.getInstance().isPushTurnedOn(this)) {
            PushManager.getInstance().turnOnPush(this);
        }
        PushManager.getInstance().bindAlias(this, hekrUserAction.getUserId());
        // The push tag is only bound when a client id is already cached under "clientid". The
        // result is stored as the "pushTag" flag, and the next screen opens without waiting for
        // it.
        String clientId = SpCache.getString("clientid", "");
        if (!TextUtils.isEmpty(clientId)) {
            hekrUserAction.pushTagBind(TelephoneUtil.getIMEI(this), clientId, new HekrUser.PushTagBindListener() {
                @Override
                public void pushTagBindSuccess() {
                    SpCache.putBoolean("pushTag", true);
                }

                @Override
                public void pushTagBindFail(int errorCode) {
                    SpCache.putBoolean("pushTag", false);
                }
            });
        }
        // Opens the main screen before dismissing the dialog and finishing, so the login screen is
        // removed from the back stack.
        startActivity(new Intent(this, ScrollingActivity.class));
        cancelProgress();
        finish();
    }

    /**
     * Starts cls, attaching the bundle's extras only when a bundle is given.
     */
    public void skipActivity(Class<?> cls, Bundle bundle) {
        Intent intent_skip = new Intent(this, cls);
        if (bundle != null) {
            intent_skip.putExtras(bundle);
        }
        startActivity(intent_skip);
    }

    /**
     * The Google session is signed out whenever the activity stops, so a Google login is not kept
     * between visits.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            googleSignOut();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
    }

    /**
     * Every click shows the progress dialog first, even the default branch, so each path must lead
     * to onActivityResult or a callback that dismisses it.
     */
    @Override
    public void onClick(View view) {
        customProgress = CustomProgress.show(this, false, null);
        switch (view.getId()) {
            case R.id.img_qq:
                // QQ, WeChat and Weibo go through HekrOAuthLoginActivity with oAuthType 1, 2 and
                // 3, using the same numbers as request codes so the returned certificate can be
                // matched to its type.
                Intent intent = new Intent(this, HekrOAuthLoginActivity.class);
                intent.putExtra("oAuthType", 1);
                startActivityForResult(intent, 1);
                break;
            case R.id.img_wechat:
                Intent wechatIntent = new Intent(this, HekrOAuthLoginActivity.class);
                wechatIntent.putExtra("oAuthType", 2);
                startActivityForResult(wechatIntent, 2);
                break;
            case R.id.img_weibo:
                Intent weiboIntent = new Intent(this, HekrOAuthLoginActivity.class);
                weiboIntent.putExtra("oAuthType", 3);
                startActivityForResult(weiboIntent, 3);
                break;
            case R.id.img_facebook:
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("user_friends", "user_status", "public_profile", "user_about_me"));
                // Marks that Facebook results must be passed to callbackManager in
                // onActivityResult. The field is never reset in the code shown, so later results
                // keep being forwarded as well.
                ssoAuthType = 3;
                break;
            case R.id.img_google_plus:
                // The client must exist before getIdToken asks it for the sign-in intent.
                initGoogleLogin();
                getIdToken();
                break;
            default:
                break;
        }
    }

    private void getIdToken() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_GET_TOKEN);
    }

    private void initGoogleLogin() {
        // Asks for an ID token and server auth code for the HekrSDK Google app id, plus email. The
        // email is later used as the account name when fetching the OAuth token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .requestIdToken(HekrSDK.getGoogleBean().getAppId())
                .requestServerAuthCode(HekrSDK.getGoogleBean().getAppId())
                .requestEmail()
                .build();
        // Built only once, because enableAutoManage ties the client to this activity's lifecycle
        // and can register only one managed client per id.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
    }

    /**
     * The SDK must be initialized before the callback manager and the LoginManager callback are
     * created. Both trackers have empty handlers, so token and profile changes have no effect;
     * they track until onDestroy.
     */
    private void initFacebookLogin() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        FacebookSdk.setIsDebugEnabled(true);
        callbackManager = CallbackManager.Factory.create();
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {

            }
        };
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            }
        };
        accessToken = AccessToken.getCurrentAccessToken();
        LoginManager.getInstance().registerCallback(callbackManager, new FaceBookListener());
    }

    /**
     * Bridges Facebook login results into the Hekr flow: success sends the access token as type 5,
     * while cancel or error only dismiss the progress dialog.
     */
    class FaceBookListener implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {
            oauthLogin(5, loginResult.getAccessToken().getToken());
        }

        @Override
        public void onCancel() {
            cancelProgress();
        }

        @Override
        public void onError(FacebookException e) {
            cancelProgress();
        }
    }

    /**
     * Warns with a log entry and a long toast when the Google app id does not end with the
     * googleusercontent suffix; it does not stop the login screen from working.
     */
    private void validateServerClientID() {
        String serverClientId = HekrSDK.getGoogleBean().getAppId();
        String suffix = ".apps.googleusercontent.com";
        if (!serverClientId.trim().endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + suffix;
            Log.w(TAG, message);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private int ssoAuthType = 0;

    /**
     * Every returned result goes to the Twitter button, Google, Facebook and the certificate check
     * in turn, and each handler ignores results that are not its own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog is dismissed on every result; oauthLogin shows a new one if a login
        // continues.
        cancelProgress();
        img_twitter.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GET_TOKEN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
        if (requestCode == RC_RECOVER_TOKEN && resultCode == RESULT_OK) {
            new GetAuthToken().execute(googleEmail);
        }
        switch (ssoAuthType) {
            case 3:
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                break;
        }
        // Only results carrying a non-empty certificate extra trigger a login, and the request
        // code becomes the OAuth type. For example, a WeChat result with request code 2 calls
        // oauthLogin(2, certificate).
        if (data != null) {
            String certificate = data.getStringExtra("certificate");
            if (!TextUtils.isEmpty(certificate)) {
                switch (requestCode) {
                    case 1:
                        oauthLogin(1, certificate);
                        break;
                    case 2:
                        oauthLogin(2, certificate);
                        break;
                    case 3:
                        oauthLogin(3, certificate);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A failed Google sign-in is only logged; a successful one fetches an OAuth token off the main
     * thread using the account email.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.toString());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            googleEmail = acct.getEmail();
            new GetAuthToken().execute(googleEmail);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Fetches a Google OAuth token for the plus.login scope. Any failure becomes a string starting
     * with "error -", which onPostExecute filters out.
     */
    private class GetAuthToken extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String token;
            try {
                token = GoogleAuthUtil.getToken(BaseAuthActivity.this, params[0], "oauth2:https://www.googleapis.com/auth/plus.login");
            } catch (UserRecoverableAuthException userRecoverableException) {
                userRecoverableException.printStackTrace();
                Intent recover = userRecoverableException.getIntent();
                startActivityForResult(recover, RC_RECOVER_TOKEN);
                token = "error -";
            } catch (IOException | GoogleAuthException fatalException) {
                fatalException.printStackTrace();
                token = "error -";
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            android.util.Log.d(TAG, "onPostExecute");
            if (!token.startsWith("error -")) {
                oauthLogin(6, token);
            }
        }
    }

    /**
     * Safe to call when no dialog has been shown yet, because the field starts as null.
     */
    private void cancelProgress() {
        if (customProgress != null) {
            customProgress.dismiss();
        }
    }
}
