/*
 * Lets the signed-in user link and unlink six third-party accounts to their Hekr account, shown as
 * a list of rows in the order QQ, WeChat, Sina, Twitter, Facebook, Google. initData seeds six
 * unbound rows, asks the server for the profile, marks the rows named in its third-account list
 * and only then attaches the adapter. Tapping an unbound row runs that provider's sign-in, and
 * every provider ends in oauthLogin with a type equal to row index plus one and a certificate
 * string; a returned bind token goes to bind, which marks the row. Tapping a bound row asks for
 * confirmation and unbinds with the same type. Screens launched for a result report back through
 * onActivityResult, which routes by request code, while one shared progress dialog spans these
 * asynchronous steps.
 */
package me.welvelor.keyblu.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.AccessToken;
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
import com.google.android.gms.common.api.Scope;
import com.litesuits.common.assist.Toastor;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.zhy.base.adapter.ViewHolder;
import com.zhy.base.adapter.abslistview.CommonAdapter;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.common.CommonUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welvelor.hekrsdk.HekrOAuthLoginActivity;
import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.JWTBean;
import me.welvelor.hekrsdk.bean.MOAuthBean;
import me.welvelor.hekrsdk.bean.ProfileBean;
import me.welvelor.hekrsdk.util.HekrSDK;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.bean.BindManageBean;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.ui.TitleBar;
import me.welvelor.keyblu.util.HekrCommandUtil;

/**
 * Implements OnConnectionFailedListener because initGoogleLogin passes this activity to
 * enableAutoManage as the failure listener.
 */
public class BindManageActivity extends BaseActivity implements
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * QQ, WECHAT, SINA, TWITTER, FACEBOOK, GOOGLE
     */
    private List<BindManageBean> lists;
    private ListView listView;
    /**
     * Created in bindAdapter only after the profile request answers, so it stays null until then;
     * bind and unbind call notifyDataSetChanged on it after replacing a row.
     */
    private CommonAdapter adapter;

    // facebook
    private CallbackManager callbackManager;
    public ProfileTracker profileTracker;
    public AccessToken accessToken;
    // twitter
    private com.twitter.sdk.android.core.Callback<TwitterSession> callback;
    /**
     * Created lazily by getTwitterAuthClient; its request code is how onActivityResult recognises
     * Twitter results.
     */
    private TwitterAuthClient authClient;
    /**
     * Filled in initTwitter and read by twLogin, which passes the referenced activity to
     * authorize.
     */
    private WeakReference<Activity> activityRef;
    // google
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code for the Google account picker; onActivityResult tests codes up to 3 first, then
     * this one, then 125, then Twitter's, so these values must not overlap.
     */
    private static final int RC_GET_TOKEN = 9002;
    // Google's consent screen; the token is fetched again for googleEmail when it is granted
    private static final int RC_RECOVER_TOKEN = 125;
    /**
     * Stored by handleSignInResult so the token request can be repeated with the same account
     * after consent.
     */
    private String googleEmail;

    /**
     * Shared action object used for the profile fetch, OAuth login, bind and unbind calls.
     */
    private HekrUserAction hekrUserAction;

    private Toastor toastor;

    /**
     * One dialog, created on the first showProgress and reused afterwards; null until then, which
     * cancelProgress checks.
     */
    private CustomProgress customProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_manage);
    }

    @Override
    protected void initView() {
        listView = findViewById(R.id.lv_bind_manage);
        TitleBar titleBar = findViewById(R.id.title);
        titleBar.setBack(new TitleBar.BackListener() {
            @Override
            public void click() {
                finish();
            }
        });

        // Registered here rather than in twLogin because twLogin checks that a callback is already
        // set. On success the token and secret become one certificate, e.g. token "abc" and secret
        // "xyz" give "abc&certificateSecret=xyz", sent with type 4.
        setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
                TwitterAuthToken authToken = result.data.getAuthToken();
                String certificate = authToken.token + "&certificateSecret=" + authToken.secret;
                oauthLogin(4, certificate);
            }

            @Override
            public void failure(TwitterException exception) {
                // A Twitter failure only prints the stack trace; no toast is shown.
                exception.printStackTrace();
            }
        });

    }

    @Override
    protected void initData() {
        // Row index doubles as logo id, and index plus one is the server type (QQ 1 up to Google
        // 6); setBindLists, bind and the click handler all rely on this order.
        lists = new ArrayList<>();
        lists.add(new BindManageBean(0, false));
        lists.add(new BindManageBean(1, false));
        lists.add(new BindManageBean(2, false));
        lists.add(new BindManageBean(3, false));
        lists.add(new BindManageBean(4, false));
        lists.add(new BindManageBean(5, false));

        hekrUserAction = HekrUserAction.getInstance(this);
        toastor = new Toastor(this);

        // 获取绑定方式
        showProgress();
        // The profile's third-account names decide which rows start as bound.
        hekrUserAction.getProfile(new HekrUser.GetProfileListener() {
            @Override
            public void getProfileSuccess(ProfileBean profileBean) {
                List<String> thirdAccounts = profileBean.getThirdAccount();
                // Each name is mapped by setBindLists; names it does not know leave the rows
                // untouched.
                if (!thirdAccounts.isEmpty()) {
                    for (String s : thirdAccounts) {
                        setBindLists(s);
                    }
                }

                // The adapter is attached on success and on failure alike, so after a failed fetch
                // all six rows show as unbound.
                bindAdapter();
                cancelProgress();
            }

            @Override
            public void getProfileFail(int errorCode) {
                // Failure shows no message; the list is still built so the page stays usable.
                bindAdapter();
                cancelProgress();
            }
        });

    }

    /**
     * Builds the adapter over lists and wires row taps; each tap either unbinds a bound account or
     * starts the provider's sign-in for an unbound one.
     */
    private void bindAdapter() {
        adapter = new CommonAdapter<BindManageBean>(this,
                R.layout.layout_item_bind_manage, lists) {
            // Each row gets its icon and name from setLogo and a bound or unbound label with a
            // matching colour.
            @Override
            public void convert(ViewHolder holder, BindManageBean bindManageBean) {
                // 设置logoId
                setLogo(holder, bindManageBean);

                // 设置是否已绑定
                if (bindManageBean.isBind()) {
                    holder.setText(R.id.tv_bind_manage,
                            getString(R.string.bind_manage_oauth_bind));
                    holder.setTextColor(R.id.tv_bind_manage,
                            ContextCompat.getColor(BindManageActivity.this, R.color.bind_true));
                } else {
                    holder.setText(R.id.tv_bind_manage,
                            getString(R.string.bind_manage_oauth_unbind));
                    holder.setTextColor(R.id.tv_bind_manage,
                            ContextCompat.getColor(BindManageActivity.this, R.color.bind_false));
                }
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // 当前无手机号和邮箱
                ProfileBean profileBean = hekrUserAction.getUserCache();
                if (TextUtils.isEmpty(profileBean.getPhoneNumber()) &&
                        TextUtils.isEmpty(profileBean.getEmail())) {
                    toastor.showSingletonToast(getString(R.string.bind_manage_please_bind_tips));
                    return;
                }

                // A bound row leads to the unbind dialog and returns; only unbound rows continue
                // to the sign-in switch.
                BindManageBean bindManageBean = lists.get(position);
                // 判断是否已绑定
                if (bindManageBean.isBind()) {
                    new AlertDialog.Builder(BindManageActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.bind_manage_unbind)
                            .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showProgress();
                                    hekrUserAction
                                            .unbindOAuth(position + 1, new HekrUser.BindOAuthListener() {
                                        @Override
                                        public void bindSuccess() {
                                            cancelProgress();
                                            // Replaces the row with an unbound bean that keeps the
                                            // same logo id, then redraws the list.
                                            lists.set(position, new BindManageBean(position, false));
                                            adapter.notifyDataSetChanged();
                                            cancelProgress();
                                        }

                                        @Override
                                        public void bindFail(int errorCode) {
                                            cancelProgress();
                                            // The server error code is turned into a readable
                                            // message by HekrCommandUtil.
                                            toastor.showSingleLongToast(HekrCommandUtil.errorCode2Msg(errorCode));
                                        }
                                    });
                                }
                            }).setNegativeButton(R.string.negative_button, null)
                            .create().show();

                    return;
                }

                // Shown before any sign-in screen opens; the provider's callbacks or
                // onConnectionFailed dismiss it later.
                showProgress();

                // 第三方登录
                switch (position) {
                    // QQ, WECHAT, SINA, TWITTER, FACEBOOK, GOOGLE
                    case 0:
                    case 1:
                    case 2:
                        // QQ, WeChat and Sina sign in through HekrOAuthLoginActivity; the
                        // oAuthType extra and the request code are both position plus one (1 to
                        // 3), so onActivityResult can use the request code directly as the type.
                        Intent intent = new Intent(BindManageActivity.this,
                                HekrOAuthLoginActivity.class);
                        intent.putExtra("oAuthType", (position + 1));
                        startActivityForResult(intent, (position + 1));
                        break;
                    case 3:

                        // Twitter is set up on each tap and then authorised with the callback
                        // registered in initView.
                        initTwitter();
                        twLogin();

                        break;
                    case 4:

                        // Facebook results reach FaceBookListener through callbackManager in the
                        // last branch of onActivityResult.
                        initFacebookLogin();
                        validateServerClientID();
                        // Asks the Facebook login for the listed read permissions; the resulting
                        // access token becomes the certificate.
                        LoginManager.getInstance().logInWithReadPermissions(
                                BindManageActivity.this,
                                Arrays.asList("user_friends", "user_status", "public_profile", "user_about_me"));

                        break;
                    case 5:

                        // Google needs the API client built first, then shows the account picker
                        // under RC_GET_TOKEN.
                        initGoogleLogin();
                        getIdToken();

                        break;
                }
            }
        });
    }

    /**
     * Picks the highlighted icon for a bound row and the plain one otherwise, and sets the
     * provider name; QQ, Twitter, Facebook and Google use fixed text, WeChat and Weibo use string
     * resources.
     */
    private void setLogo(ViewHolder viewHolder, BindManageBean bindManageBean) {
        Drawable drawable = null;
        switch (bindManageBean.getLogoId()) {
            case 0:
                if (bindManageBean.isBind()) {
                    drawable = ContextCompat.getDrawable(BindManageActivity.this,
                            R.mipmap.ic_user_center_qq_focus);
                } else {
                    drawable = ContextCompat.getDrawable(BindManageActivity.this,
                            R.mipmap.ic_user_center_qq);
                }
                viewHolder.setText(R.id.tv_name, "QQ");
                break;
            case 1:
                if (bindManageBean.isBind()) {
                    drawable = ContextCompat.getDrawable(BindManageActivity.this,
                            R.mipmap.ic_user_center_wechat_focus);
                } else {
                    drawable = ContextCompat.getDrawable(BindManageActivity.this,
                            R.mipmap.ic_user_center_wechat);
                }
                viewHolder.setText(R.id.tv_name, getString(R.string.oauth_wechat));
                break;
            case 2:
                if (bindManageBean.isBind()) {
                    drawable = ContextCompat.getDrawable(BindManageActivity.this,
                            R.mipmap.ic_user_center_weibo_focus);
                } else {
                    drawable = ContextCompat.getDrawable(BindManageActivity.this,
                            R.mipmap.ic_user_center_weibo);
                }
                viewHolder.setText(R.id.tv_name, getString(R.string.oauth_weibo));
                break;
            case 3:
                if (bindManageBean.isBind()) {
                    drawable = ContextCompat.getDrawable(BindManageActivity.this,
                            R.mipmap.ic_user_center_twitter_focus);
                } else {
                    drawable = ContextCompat.getDrawable(BindManageActivity.this,
                            R.mipmap.ic_user_center_twitter);
                }
                viewHolder.setText(R.id.tv_name, "Twitter");
                break;
            case 4:
                if (bindManageBean.isBind()) {
                    drawable = ContextCompat.getDrawable(BindManageActivity.this,
                            R.mipmap.ic_user_center_facebook_focus);
                } else {
                    drawable = ContextCompat.getDrawable(BindManageActivity.this,
                            R.mipmap.ic_user_center_facebook);
                }
                viewHolder.setText(R.id.tv_name, "Facebook");
                break;
            case 5:
                if (bindManageBean.isBind()) {
                    drawable = ContextCompat.getDrawable(BindManageActivity.this,
                            R.mipmap.ic_user_center_google_focus);
                } else {
                    drawable = ContextCompat.getDrawable(BindManageActivity.this,
                            R.mipmap.ic_user_center_google);
                }
                viewHolder.setText(R.id.tv_name, "Google");
                break;
        }
        // A logo id outside 0 to 5 leaves the drawable null, so the row's image is not changed.
        if (drawable != null) {
            viewHolder.setImageDrawable(R.id.img_icon, drawable);
        }
    }

    /**
     * Maps a server provider name to its row and marks it bound; the match is case-sensitive, a
     * repeated name just sets the same row again and any other name is ignored.
     */
    private void setBindLists(String bindName) {
        switch (bindName) {
            case "QQ":
                lists.set(0, new BindManageBean(0, true));
                break;
            case "WECHAT":
                lists.set(1, new BindManageBean(1, true));
                break;
            case "SINA":
                lists.set(2, new BindManageBean(2, true));
                break;
            case "TWITTER":
                lists.set(3, new BindManageBean(3, true));
                break;
            case "FACEBOOK":
                lists.set(4, new BindManageBean(4, true));
                break;
            case "GOOGLE":
                lists.set(5, new BindManageBean(5, true));
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 to 3 come from HekrOAuthLoginActivity; a missing intent or empty
        // certificate extra ends the flow without a login.
        if (requestCode <= 3) {
            if (data != null) {
                final String certificate = data.getStringExtra("certificate");
                if (!TextUtils.isEmpty(certificate)) {
                    oauthLogin(requestCode, certificate);
                }
            }
        } else if (requestCode == RC_GET_TOKEN) {
            // The Google sign-in result is read from the returned intent and handled by
            // handleSignInResult.
            final GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (requestCode == RC_RECOVER_TOKEN) {
            // The consent screen was accepted, so the token fetch is repeated for the stored
            // account; any other result code does nothing.
            if (resultCode == RESULT_OK) {
                new GetAuthToken().execute(googleEmail);
            }
        } else if (requestCode == getTwitterAuthClient().getRequestCode()) {
            // Hands the result to the Twitter client, which then invokes the callback set in
            // initView.
            getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
        } else {
            // Anything left over goes to Facebook, but only after initFacebookLogin has created
            // callbackManager.
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    // 登录
    private void oauthLogin(final int type, String certificate) {
        showProgress();
        hekrUserAction.OAuthLogin(type, certificate, false, new HekrUser.MOAuthListener() {
            @Override
            public void mOAuthSuccess(MOAuthBean moAuthBean) {
                // The bind token links the provider account to the current user in the next call.
                String bindToken = moAuthBean.getBindToken();
                bind(type, bindToken);
            }

            @Override
            public void mOAuthSuccess(JWTBean jwtBean) {
                cancelProgress();
                toastor.showSingletonToast(getString(R.string.bind_manage_bound));
            }

            @Override
            public void mOAuthFail(int errorCode) {
                cancelProgress();
                toastor.showSingleLongToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }

    // 绑定
    private void bind(final int type, String bindToken) {
        // Links the account named by bindToken; on success the row at type minus one is marked
        // bound, e.g. Google's type 6 updates row 5.
        hekrUserAction.bindOAuth(bindToken, new HekrUser.BindOAuthListener() {
            @Override
            public void bindSuccess() {
                lists.set(type - 1, new BindManageBean(type - 1, true));
                adapter.notifyDataSetChanged();
                toastor.showSingletonToast(getString(R.string.bind_success));
                cancelProgress();
            }

            @Override
            public void bindFail(int errorCode) {
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                cancelProgress();
            }
        });
    }

    /**
     * Requests the drive.appdata scope, an ID token, a server auth code and the email, with the ID
     * token and auth code both tied to the configured Google app id. The options are rebuilt on
     * every call, but the client is built only the first time, so later options are not applied.
     */
    private void initGoogleLogin() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .requestIdToken(HekrSDK.getGoogleBean().getAppId())
                .requestServerAuthCode(HekrSDK.getGoogleBean().getAppId())
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        if (mGoogleApiClient == null) {
            // enableAutoManage ties the client's connection to this activity's lifecycle and
            // reports connection failures to onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
    }

    /**
     * Checks that the configured Google app id ends with the OAuth client suffix; a mismatch only
     * shows a toast and the flow goes on.
     */
    private void validateServerClientID() {
        String serverClientId = HekrSDK.getGoogleBean().getAppId();
        String suffix = ".apps.googleusercontent.com";
        if (!serverClientId.trim().endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + suffix;
            toastor.showSingletonToast(message);
        }
    }

    private void getIdToken() {
        // Show an account picker to let the user choose a Google account from the device.
        // If the GoogleSignInOptions only asks for IDToken and/or profile and/or email then no
        // consent screen will be shown here.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // The picker's answer comes back in onActivityResult under RC_GET_TOKEN.
        startActivityForResult(signInIntent, RC_GET_TOKEN);
    }

    /**
     * Initialises the Facebook SDK with debug logging, creates a new callback manager and
     * registers FaceBookListener with the login manager for it.
     */
    private void initFacebookLogin() {
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        FacebookSdk.setIsDebugEnabled(true);

        callbackManager = CallbackManager.Factory.create();

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

            }
        };
        accessToken = AccessToken.getCurrentAccessToken();

        LoginManager.getInstance().registerCallback(callbackManager, new FaceBookListener());
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        cancelProgress();
    }

    /**
     * Fetches an OAuth2 access token for the plus.login scope off the main thread. The result is
     * either the token or the sentinel prefix "error -", which onPostExecute uses to tell failure
     * apart.
     */
    private class GetAuthToken extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String email = params[0];
            String scope = "oauth2:https://www.googleapis.com/auth/plus.login";
            // Stays the sentinel whenever getToken throws, so failures need no separate flag.
            String token = "error -";
            try {
                token = GoogleAuthUtil.getToken(BindManageActivity.this, email, scope);
            } catch (UserRecoverableAuthException e) {
                e.printStackTrace();
                // The exception carries a consent screen; its result returns under
                // RC_RECOVER_TOKEN, which repeats this task once the user agrees.
                Intent recover = e.getIntent();
                startActivityForResult(recover, RC_RECOVER_TOKEN);
                cancelProgress();
            } catch (IOException | GoogleAuthException e) {
                // Something went wrong
                e.printStackTrace();
                cancelProgress();
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            // Any value that does not start with "error -" counts as a token and is sent as Google
            // type 6; sentinel results end here without a message.
            if (!token.startsWith("error -")) {
                oauthLogin(6, token);
            }
        }
    }

    /**
     * On success the account email is stored and the token fetch starts; an unsuccessful result
     * does nothing further.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            googleEmail = acct.getEmail();
            new GetAuthToken().execute(googleEmail);
        }
    }

    /**
     * Receives Facebook login results routed through callbackManager and dismisses the dialog on
     * cancel or error.
     */
    class FaceBookListener implements FacebookCallback<LoginResult> {

        @Override
        public void onSuccess(LoginResult loginResult) {
            // OAuthType 5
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
     * Registers TwitterCore with Fabric using the configured app key and secret, keeps a weak
     * reference to this activity and creates the auth client if needed.
     */
    private void initTwitter() {
        TwitterAuthConfig authConfig = new TwitterAuthConfig(HekrSDK.getTwitterBean().getAppKey(),
                HekrSDK.getTwitterBean().getAppSecurit());
        Fabric.with(this, new TwitterCore(authConfig));
        activityRef = new WeakReference<Activity>(this);

        checkTwitterCoreAndEnable();
        getTwitterAuthClient();
    }

    /**
     * Creates the client on first use, checking again under a class-level lock so only one
     * instance is made.
     */
    private TwitterAuthClient getTwitterAuthClient() {
        if (authClient == null) {
            synchronized (BindManageActivity.class) {
                if (authClient == null) {
                    authClient = new TwitterAuthClient();
                }
            }
        }
        return authClient;
    }

    /**
     * Touches TwitterCore only to find out whether Fabric has set it up; if not, the
     * IllegalStateException message is logged instead of thrown.
     */
    private void checkTwitterCoreAndEnable() {
        try {
            TwitterCore.getInstance();
        } catch (IllegalStateException e) {
            Fabric.getLogger().e("Twitter", e.getMessage());
        }
    }

    /**
     * Runs the checks that a callback is set and the activity is still alive, then starts
     * authorisation; the outcome arrives through onActivityResult.
     */
    private void twLogin() {
        checkCallback(callback);
        checkActivity(activityRef.get());
        getTwitterAuthClient().authorize(activityRef.get(), callback);
    }

    /**
     * A null callback is reported through CommonUtils.logOrThrowIllegalStateException, which
     * either logs the message or throws.
     */
    private void checkCallback(com.twitter.sdk.android.core.Callback callback) {
        if (callback == null) {
            CommonUtils.logOrThrowIllegalStateException("Twitter",
                    "Callback must not be null, did you call setCallback?");
        }
    }

    /**
     * Reports the same way when the activity reference has been cleared or the activity is
     * finishing.
     */
    private void checkActivity(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            CommonUtils.logOrThrowIllegalStateException("Twitter",
                    "TwitterLoginButton requires an activity. Override getActivity to provide "
                            + "the activity for this button.");
        }
    }

    /**
     * Sets the Twitter login callback which is invoked upon completion (success or failure) of a
     * login with Twitter.
     *
     * @param callback the callback for completion of login with Twitter
     * @throws IllegalArgumentException if callback is null
     */
    public void setCallback(com.twitter.sdk.android.core.Callback<TwitterSession> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        this.callback = callback;
    }

    /**
     * Safe to call before any dialog exists; it only hides the shared dialog.
     */
    private void cancelProgress() {
        if (customProgress != null) customProgress.dismiss();
    }

    /**
     * Reuses the existing dialog when there is one, otherwise creates and shows it through
     * CustomProgress.show.
     */
    private void showProgress() {
        if (customProgress != null)
            customProgress.show();
        else
            customProgress =
                    CustomProgress.show(BindManageActivity.this, true, true, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelProgress();
    }
}
