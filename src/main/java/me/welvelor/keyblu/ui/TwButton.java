package me.welvelor.keyblu.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.common.CommonUtils;

/**
 * The Twitter login button. A tap starts Twitter authorisation for the activity it sits in; the
 * host forwards its activity results through onActivityResult, and the outcome reaches the
 * callback given to setCallback. TwitterCore must be set up through Fabric before the first tap.
 */
public class TwButton extends ImageView implements View.OnClickListener {

    private Callback<TwitterSession> callback;
    private TwitterAuthClient authClient;

    public TwButton(Context context) {
        this(context, null);
    }

    public TwButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /**
     * @throws IllegalArgumentException if callback is null
     */
    public void setCallback(Callback<TwitterSession> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
        if (callback == null) {
            CommonUtils.logOrThrowIllegalStateException("Twitter",
                    "Callback must not be null, did you call setCallback?");
        }
        if (activity == null || activity.isFinishing()) {
            CommonUtils.logOrThrowIllegalStateException("Twitter",
                    "TwButton requires an activity.");
        }
        try {
            // Throws IllegalStateException when Twitter has not been set up through Fabric.
            TwitterCore.getInstance();
        } catch (IllegalStateException e) {
            Fabric.getLogger().e("Twitter", e.getMessage());
        }
        getTwitterAuthClient().authorize(activity, callback);
    }

    /**
     * Passes on the result of the Twitter authorisation screen; results for other request codes
     * are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == getTwitterAuthClient().getRequestCode()) {
            getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
        }
    }

    private TwitterAuthClient getTwitterAuthClient() {
        if (authClient == null) {
            authClient = new TwitterAuthClient();
        }
        return authClient;
    }
}
