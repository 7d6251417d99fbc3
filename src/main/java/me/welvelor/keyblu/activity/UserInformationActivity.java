/*
 * Loads the profile once into the name, age and gender fields and the avatar, then sends edits
 * back through two paths that share setProfile. Save builds a JSON object from the filled fields
 * only and closes the screen on success. An avatar picked from ImageGridActivity is shown at once
 * from the local file, then uploaded, and its CDN address is saved without closing the screen. One
 * customProgress field serves both paths, so the dialog opened before an upload stays up through
 * the profile save that follows it.
 */
package me.welvelor.keyblu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.litesuits.common.assist.Toastor;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.FileBean;
import me.welvelor.hekrsdk.bean.ProfileBean;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.event.RefreshEvent;
import me.welvelor.keyblu.ui.CircleImageView;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.ui.TitleBar;
import me.welvelor.keyblu.util.HekrCommandUtil;
import me.welvelor.keyblu.util.UILImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows and edits the profile: name, age and gender are saved together, while a picked avatar is
 * uploaded and saved at once. Every saved change posts RefreshEvent(2) so PersonalCenterActivity
 * reloads the profile. The avatar and name views carry the transition names "user_logo" and
 * "user_name" of PersonalCenterActivity's scene transition.
 */
public class UserInformationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * onActivityResult matches this code to tell the picker's result apart from any other.
     */
    public static final int REQUEST_CODE_SELECT = 100;

    private CircleImageView img_user_icon;
    private EditText et_user_name, et_user_age;
    private RadioGroup rg_gender;
    private HekrUserAction hekrUserAction;
    private Toastor toastor;
    private CustomProgress customProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_information);
    }

    @Override
    protected void initView() {
        TitleBar titleBar = findViewById(R.id.title);
        if (titleBar != null) {
            titleBar.setBack(new TitleBar.BackListener() {
                @Override
                public void click() {
                    finish();
                }
            });
        }
        img_user_icon = findViewById(R.id.img_user_icon);
        et_user_name = findViewById(R.id.et_user_name);
        et_user_age = findViewById(R.id.et_user_age);
        rg_gender = findViewById(R.id.rg_gender);
        img_user_icon.setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        hekrUserAction = HekrUserAction.getInstance(this);
        toastor = new Toastor(this);
        hekrUserAction.getProfile(new HekrUser.GetProfileListener() {
            @Override
            public void getProfileSuccess(ProfileBean bean) {
                et_user_name.setText(bean.getLastName());
                et_user_age.setText(bean.getAge());
                // Any gender other than MAN, including none, checks the woman button. After a
                // successful load one option is therefore checked, and Save sends a gender.
                rg_gender.check(TextUtils.equals("MAN", bean.getGender()) ? R.id.rb_man : R.id.rb_woman);
                // Without an avatar URL, the layout's default image stays.
                if (!TextUtils.isEmpty(bean.avatarUrl())) {
                    ImageLoader.getInstance().displayImage(bean.avatarUrl(), img_user_icon);
                }
            }

            @Override
            public void getProfileFail(int errorCode) {
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_user_icon:
                // The picker is shared with FeedbackActivity, so its loader and limit are set here.
                ImagePicker imagePicker = ImagePicker.getInstance();
                imagePicker.setImageLoader(new UILImageLoader());
                // A limit of 1 matches onActivityResult, which uploads only the first picked
                // image.
                imagePicker.setSelectLimit(1);
                startActivityForResult(new Intent(this, ImageGridActivity.class), REQUEST_CODE_SELECT);
                break;
            case R.id.btn_ok:
                // Empty fields are left as they are on the cloud.
                JSONObject profile = new JSONObject();
                try {
                    String name = et_user_name.getText().toString().trim();
                    String age = et_user_age.getText().toString().trim();
                    if (!TextUtils.isEmpty(name)) {
                        profile.put("lastName", name);
                    }
                    if (!TextUtils.isEmpty(age)) {
                        profile.put("age", age);
                    }
                    // -1 means neither button is checked, and gender is then left out.
                    if (rg_gender.getCheckedRadioButtonId() != -1) {
                        profile.put("gender", rg_gender.getCheckedRadioButtonId() == R.id.rb_man ? "MAN" : "WOMAN");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // true closes the screen once the save succeeds.
                setProfile(profile, true);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three conditions must hold. Any other result code, another request, or a missing
        // intent is ignored.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null && requestCode == REQUEST_CODE_SELECT) {
            // The picker stores an ArrayList of ImageItem under this key, so the unchecked cast
            // matches what it puts there.
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
            if (images != null && !images.isEmpty()) {
                uploadAvatar(images.get(0).getPath());
            }
        }
    }

    /**
     * Shows the picked image, uploads it and saves its address as the avatar.
     */
    private void uploadAvatar(String path) {
        ImageLoader.getInstance().displayImage("file://" + path, img_user_icon);
        // The upload success callback leaves this dialog open. setProfile then sees it showing and
        // reuses it.
        customProgress = CustomProgress.show(this, false, null);
        try {
            hekrUserAction.uploadFile(path, new HekrUser.UploadFileListener() {
                @Override
                public void uploadFileSuccess(FileBean fileBean) {
                    JSONObject profile = new JSONObject();
                    try {
                        profile.put("avatarUrl", fileBean.getFileCDNUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // false keeps the screen open, so the user can go on editing the other fields.
                    setProfile(profile, false);
                }

                @Override
                public void uploadFileFail(int errorCode) {
                    customProgress.dismiss();
                    toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                }

                @Override
                public void uploadProgress(int progress) {
                }
            });
        } catch (FileNotFoundException e) {
            // The dialog closes without a toast. The local preview set above stays on screen even
            // though nothing was uploaded.
            customProgress.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Saves the fields; the screen closes afterwards when finish is true.
     */
    private void setProfile(JSONObject profile, final boolean finish) {
        // A new dialog opens only when none is showing, so the avatar path reuses its dialog, and
        // the callback below closes it once.
        if (customProgress == null || !customProgress.isShowing()) {
            customProgress = CustomProgress.show(this, false, null);
        }
        hekrUserAction.setProfile(profile, new HekrUser.SetProfileListener() {
            @Override
            public void setProfileSuccess() {
                customProgress.dismiss();
                toastor.showSingletonToast(R.string.user_info_success);
                // The event is posted only after the cloud accepted the change, so listeners
                // reload data that has already been saved.
                EventBus.getDefault().post(new RefreshEvent(2));
                if (finish) {
                    finish();
                }
            }

            @Override
            public void setProfileFail(int errorCode) {
                customProgress.dismiss();
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
            }
        });
    }
}
