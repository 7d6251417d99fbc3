package me.welvelor.keyblu.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import me.welvelor.keyblu.R;

/**
 * Form with a username field, a code field, an image and a verify button. Pressing the button
 * calls change(true) on a StateChangeListener. The listener is first taken from the host activity
 * in onAttach, and setStateChangeListener can replace it later.
 */
public class VerifyFragment extends Fragment implements View.OnClickListener {
    private EditText et_username, et_verify;
    private ImageView iv_verify;
    private Button btn_verify;
    private StateChangeListener stateChangeListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement StateChangeListener, or this cast throws a
        // ClassCastException when the fragment is attached.
        stateChangeListener = (StateChangeListener) activity;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verify, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view) {
        et_username = view.findViewById(R.id.et_user_name);
        et_verify = view.findViewById(R.id.et_verify);
        iv_verify = view.findViewById(R.id.iv_verify);
        btn_verify = view.findViewById(R.id.btn_verify);
        btn_verify.setOnClickListener(this);
    }

    public void setStateChangeListener(StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_verify:
                // The null check covers a listener cleared through setStateChangeListener(null).
                if (stateChangeListener != null) stateChangeListener.change(true);
                break;
        }
    }

    /**
     * A single callback for a state change; in this fragment it is only ever called with true.
     */
    public interface StateChangeListener {
        public void change(boolean state);
    }
}
