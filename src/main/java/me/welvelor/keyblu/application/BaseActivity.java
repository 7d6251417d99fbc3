package me.welvelor.keyblu.application;

import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. onCreate sets no content, so a subclass may still request window
 * features before its own setContentView.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Sets the layout, then runs initView and initData in that order before returning, so the
     * views are found before any data is put into them and a subclass can use both right after
     * this call.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        initView();
        initData();
    }

    protected abstract void initView();

    protected abstract void initData();
}
