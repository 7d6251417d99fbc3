/*
 * Connects the fragment's login and register buttons: each view is looked up once, cast into the
 * fragment's button field and given a debouncing click listener that calls the fragment's OnClick.
 * unbind clears the fields and listeners, and calling it a second time throws.
 */
package me.welvelor.keyblu.fragment;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.welvelor.keyblu.R;

public class RLFragment_ViewBinding<T extends RLFragment> implements Unbinder {
  protected T target;

  private View tiBtnLoginView;

  private View tiBtnRegisterView;

  public RLFragment_ViewBinding(T target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the click handler, and castView then checks that the
    // view is a Button.
    view = Utils.findRequiredView(source, R.id.ti_btn_login, "field 'btn_login' and method 'OnClick'");
    target.btn_login = Utils.castView(view, R.id.ti_btn_login, "field 'btn_login'", Button.class);
    tiBtnLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ti_btn_register, "field 'btn_register' and method 'OnClick'");
    target.btn_register = Utils.castView(view, R.id.ti_btn_register, "field 'btn_register'", Button.class);
    tiBtnRegisterView = view;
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
    if (target == null) {
      // Bindings can be cleared only once.
      throw new IllegalStateException("Bindings already cleared.");
    }

    target.btn_login = null;
    target.btn_register = null;

    // Removing the listeners stops clicks from reaching a fragment whose views are gone.
    tiBtnLoginView.setOnClickListener(null);
    tiBtnLoginView = null;
    tiBtnRegisterView.setOnClickListener(null);
    tiBtnRegisterView = null;

    this.target = null;
  }
}
