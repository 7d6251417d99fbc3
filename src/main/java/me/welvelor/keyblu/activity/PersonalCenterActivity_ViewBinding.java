/*
 * Connects PersonalCenterActivity's annotated view fields and click handler to views found under a
 * source view, and later undoes that. The constructor looks up each required view by id and stores
 * it, cast, in the target's fields. It then sends clicks on the location, age and name views
 * through a debouncing listener to target.onClick. unbind nulls those fields, detaches the three
 * listeners and drops the target.
 */
package me.welvelor.keyblu.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.welvelor.keyblu.R;

public class PersonalCenterActivity_ViewBinding<T extends PersonalCenterActivity> implements Unbinder {
  protected T target;

  /**
   * The three click views are kept only so unbind can remove their listeners.
   */
  private View tvUserLocationView;

  private View tvUserAgeView;

  private View tvUserNameView;

  public PersonalCenterActivity_ViewBinding(T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with an exception naming the described field when the id is
    // missing or the view has another type.
    target.img_bind_qq = Utils.findRequiredViewAsType(source, R.id.img_bind_qq, "field 'img_bind_qq'", ImageView.class);
    target.img_bind_wechat = Utils.findRequiredViewAsType(source, R.id.img_bind_wechat, "field 'img_bind_wechat'", ImageView.class);
    target.img_bind_sina = Utils.findRequiredViewAsType(source, R.id.img_bind_sina, "field 'img_bind_sina'", ImageView.class);
    target.img_bind_twitter = Utils.findRequiredViewAsType(source, R.id.img_bind_twitter, "field 'img_bind_twitter'", ImageView.class);
    target.img_bind_google = Utils.findRequiredViewAsType(source, R.id.img_bind_google, "field 'img_bind_google'", ImageView.class);
    target.img_bind_facebook = Utils.findRequiredViewAsType(source, R.id.img_bind_facebook, "field 'img_bind_facebook'", ImageView.class);
    target.tv_security = Utils.findRequiredViewAsType(source, R.id.tv_security, "field 'tv_security'", TextView.class);
    target.tv_status = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'tv_status'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_user_location, "field 'tv_user_location' and method 'onClick'");
    target.tv_user_location = Utils.castView(view, R.id.tv_user_location, "field 'tv_user_location'", TextView.class);
    tvUserLocationView = view;
    // A debouncing listener ignores taps repeated in quick succession, so a double tap reaches
    // onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Age and name have no field in this binding; only their click listeners are set.
    view = Utils.findRequiredView(source, R.id.tv_user_age, "method 'onClick'");
    tvUserAgeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_user_name, "method 'onClick'");
    tvUserNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second call to unbind throws, because the first already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.img_bind_qq = null;
    target.img_bind_wechat = null;
    target.img_bind_sina = null;
    target.img_bind_twitter = null;
    target.img_bind_google = null;
    target.img_bind_facebook = null;
    target.tv_security = null;
    target.tv_status = null;
    target.tv_user_location = null;

    tvUserLocationView.setOnClickListener(null);
    tvUserLocationView = null;
    tvUserAgeView.setOnClickListener(null);
    tvUserAgeView = null;
    tvUserNameView.setOnClickListener(null);
    tvUserNameView = null;

    this.target = null;
  }
}
