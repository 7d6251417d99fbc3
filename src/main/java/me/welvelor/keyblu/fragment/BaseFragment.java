/*
 * An abstract support-library fragment base that sets up shared helpers and fixes the order of
 * view setup for its subclasses. onCreate caches the activity, a Toastor and the HekrUserAction
 * instance. onCreateView takes the root view from the subclass's getView and binds ButterKnife to
 * it, and onViewCreated then calls initView before initData. pushAndStart ends a login: it saves
 * the user name, binds the push alias and tag, opens ScrollingActivity and finishes the host
 * activity. onDestroy hands the fragment to the application's ref watcher.
 */
package me.welvelor.keyblu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.igexin.sdk.PushManager;
import com.litesuits.common.assist.Toastor;
import com.litesuits.common.utils.TelephoneUtil;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.activity.ScrollingActivity;
import me.welvelor.keyblu.application.MyApplication;
import me.welvelor.keyblu.ui.CustomProgress;

/**
 * BaseFragment
 * <p/>
 */
public abstract class BaseFragment extends Fragment {
    private Intent intent_skip;
    private Activity activity;
    public Toastor toastor;
    public HekrUserAction hekrUserAction;
    public CustomProgress customProgress;
    /**
     * Starts empty, and pushAndStart saves it under "uname", so it must be set before that call or
     * an empty name is stored.
     */
    public String user_Name = "";
    private View view;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        toastor = new Toastor(getActivity());
        // pushAndStart reads the user id from this helper, so it depends on onCreate having run
        // first.
        hekrUserAction = HekrUserAction.getInstance(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = getView(inflater, container);
        // Binding happens right after the subclass builds the view, so annotated view fields are
        // already filled when initView runs.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are set up before data is loaded, so initData can write into them.
        initView();
        initData();
    }

    protected abstract View getView(LayoutInflater inflater, @Nullable ViewGroup container);

    protected abstract void initView();

    protected abstract void initData();

    /**
     * Activity Skip
     */
    public void skipActivity(Class<?> className, Bundle bundle) {
        intent_skip = new Intent(getActivity(), className);
        // A null bundle starts the activity with no extras.
        if (bundle != null) {
            intent_skip.putExtras(bundle);
        }
        startActivity(intent_skip);

    }


    public void pushAndStart() {
        SpCache.putString("uname", user_Name);
        Log.i("LoginNewFragment" , "uname"+SpCache.getString("uname", ""));
        // If the first alias bind returns false it is tried once more, and the result of that
        // second try is ignored.
        if (!PushManager.getInstance().bindAlias(getActivity(), hekrUserAction.getUserId())) {
            PushManager.getInstance().bindAlias(getActivity(), hekrUserAction.getUserId());
        }
        if (!PushManager.getInstance().isPushTurnedOn(getActivity())) {
            PushManager.getInstance().turnOnPush(getActivity());
        }
        //push tag
        String clientId = SpCache.getString("clientid", "");
        // The tag is bound only when a client id has been cached. The listener runs asynchronously
        // and only records the outcome as the "pushTag" flag, which can happen after the host
        // activity has finished.
        if (!TextUtils.isEmpty(clientId)) {
            hekrUserAction.pushTagBind(TelephoneUtil.getIMEI(getActivity()), clientId, new HekrUser.PushTagBindListener() {
                @Override
                public void pushTagBindSuccess() {
                    SpCache.putBoolean("pushTag", true);

                }

                @Override
                public void pushTagBindFail(int errorCode) {
                    SpCache.putBoolean("pushTag",false);
                }
            });
        }

        startActivity(new Intent(getActivity(), ScrollingActivity.class));
        // customProgress is never created here, so it is null unless something else has set it.
        if(customProgress != null){
            customProgress.dismiss();
        }
        // The host finishes right after the next screen starts, so Back from ScrollingActivity
        // does not return to it.
        getActivity().finish();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment is handed to the application's ref watcher once it is destroyed.
        MyApplication.getRefWatcher(getActivity()).watch(this);
    }


}
