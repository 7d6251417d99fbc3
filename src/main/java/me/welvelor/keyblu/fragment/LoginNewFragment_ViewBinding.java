/*
 * Connects the login fragment to its inflated layout: the two text fields and the checkbox are
 * looked up by id into the fragment's fields, and the back, login and reset-password views each
 * forward clicks to the fragment's OnClick. Each lookup fails at once if the id is missing or the
 * view has the wrong type. unbind undoes all of it, and it may run only once per binding.
 */
package me.welvelor.keyblu.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.welvelor.keyblu.R;

public class LoginNewFragment_ViewBinding<T extends LoginNewFragment> implements Unbinder {
  protected T target;

  /**
   * These views are kept so that unbind can take their click listeners off again.
   */
  private View ivBackView;

  private View btnLoginView;

  private View tvResetPwdView;

  public LoginNewFragment_ViewBinding(T target, View source) {
    this.target = target;

    View view;
    // The string names the field in the error raised when the view is missing or isn't an
    // EditText.
    target.et_user_name = Utils.findRequiredViewAsType(source, R.id.et_user_name, "field 'et_user_name'", EditText.class);
    target.et_pwd = Utils.findRequiredViewAsType(source, R.id.et_pwd, "field 'et_pwd'", EditText.class);
    target.cbstatus = Utils.findRequiredViewAsType(source, R.id.ti_cbstatus, "field 'cbstatus'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'OnClick'");
    ivBackView = view;
    // The debouncing listener drops a second click that comes in right behind the first, so one
    // tap can't trigger login twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_login, "method 'OnClick'");
    btnLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_reset_pwd, "method 'OnClick'");
    tvResetPwdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    // Clearing the fields drops the fragment's references to views that no longer exist.
    target.et_user_name = null;
    target.et_pwd = null;
    target.cbstatus = null;

    ivBackView.setOnClickListener(null);
    ivBackView = null;
    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
    tvResetPwdView.setOnClickListener(null);
    tvResetPwdView = null;

    // Clearing target is what makes a later unbind throw.
    this.target = null;
  }
}
