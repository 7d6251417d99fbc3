/*
 * Binds SecurityActivity's views from a root view and unbinds them again. The constructor looks up
 * each required id, casts it to the field's type and stores it on the target. The birthday text
 * and the next button also get a debouncing click listener that forwards to target.onClick. unbind
 * clears the same fields and both listeners, and it may run only once, after the constructor.
 */
package me.welvelor.keyblu.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.welvelor.keyblu.R;

public class SecurityActivity_ViewBinding<T extends SecurityActivity> implements Unbinder {
  /**
   * unbind sets this to null, which is how a second unbind call is detected.
   */
  protected T target;

  /**
   * These references are kept so unbind can remove the listeners, even though it clears the
   * target's own fields first.
   */
  private View tvBirthdayView;

  private View btnNextView;

  public SecurityActivity_ViewBinding(T target, View source) {
    this.target = target;

    View view;
    // The findRequired lookups fail when the id is missing from source, and the description string
    // names the field in that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.tv_birthday, "field 'tv_user_birthday' and method 'onClick'");
    target.tv_user_birthday = Utils.castView(view, R.id.tv_birthday, "field 'tv_user_birthday'", TextView.class);
    tvBirthdayView = view;
    // The debouncing wrapper keeps rapid repeated taps from each reaching target.onClick. Both
    // clickable views share that one method, so it must tell them apart by view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.et_user_id = Utils.findRequiredViewAsType(source, R.id.et_user_id, "field 'et_user_id'", EditText.class);
    target.et_user_name = Utils.findRequiredViewAsType(source, R.id.et_user_name, "field 'et_user_name'", EditText.class);
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'btn_next' and method 'onClick'");
    target.btn_next = Utils.castView(view, R.id.btn_next, "field 'btn_next'", Button.class);
    btnNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.tv_tips = Utils.findRequiredViewAsType(source, R.id.tv_tips, "field 'tv_tips'", TextView.class);
    target.tv_first_tips = Utils.findRequiredViewAsType(source, R.id.tv_first_tips, "field 'tv_first_tips'", TextView.class);
  }

  @Override
  public void unbind() {
    // The field is copied to a local before the null check, so the check and the clearing use one
    // reference.
    T target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    target.toolbar = null;
    target.tv_user_birthday = null;
    target.et_user_id = null;
    target.et_user_name = null;
    target.tv_title = null;
    target.btn_next = null;
    target.tv_tips = null;
    target.tv_first_tips = null;

    // Removing the listeners stops the views from holding the target after unbinding.
    tvBirthdayView.setOnClickListener(null);
    tvBirthdayView = null;
    btnNextView.setOnClickListener(null);
    btnNextView = null;

    this.target = null;
  }
}
