/*
 * Collects feedback text and optional images and sends them through HekrUserAction.feedback. Each
 * selected image is redrawn as a small PNG on external storage, uploaded one at a time, and its
 * CDN URL added to a comma-separated string. onClick starts the flow: saveTempPng fills pathLists,
 * and upload(position) calls itself through the callbacks. Success, upload failure and a missing
 * file all move to the next path and call feedback() after the last one. Images are picked and
 * removed through ImagePicker screens, and onActivityResult merges their results into
 * selImageList, which the adapter also shows. A tap outside the focused EditText hides the soft
 * keyboard.
 */
package me.welvelor.keyblu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.litesuits.common.assist.Toastor;
import com.litesuits.common.utils.BitmapUtil;
import com.litesuits.common.utils.FileUtil;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewDelActivity;
import com.lzy.imagepicker.view.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.FileBean;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.adapter.ImagePickerAdapter;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.ui.TitleBar;
import me.welvelor.keyblu.util.HekrCommandUtil;
import me.welvelor.keyblu.util.ImageUtil;
import me.welvelor.keyblu.util.UILImageLoader;
import me.james.biuedittext.BiuEditText;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener,
        ImagePickerAdapter.OnRecyclerViewItemClickListener {

    private HekrUserAction hekrUserAction;
    private BiuEditText input_edt;
    private Toastor myToast;
    /**
     * Paths of the temporary PNGs written for the current commit, in upload order.
     * upload(position) indexes into this list, so it must not change while an upload chain runs.
     */
    private List<String> pathLists;
    /**
     * Comma-separated CDN URLs of uploaded images, null when none; passed to feedback().
     */
    private String images;
    private ImagePickerAdapter adapter;

    /**
     * Total limit across all picks; onItemClick passes only the number still free to the picker.
     */
    private int maxImgCount = 9;   //允许选择图片最大数

    public static final int REQUEST_CODE_SELECT = 100;
    public static final int REQUEST_CODE_PREVIEW = 101;
    public static final int IMAGE_ITEM_ADD = -1;

    /**
     * The same list instance the adapter shows. It is created in initWidget, so onClick relies on
     * initData having run.
     */
    private ArrayList<ImageItem> selImageList; //当前选择的所有图片

    private CustomProgress customProgress;
    private EditText et_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
    }

    @Override
    protected void initView() {
        TitleBar mTitleBar = findViewById(R.id.title);
        if (mTitleBar != null) {
            mTitleBar.setBack(new TitleBar.BackListener() {
                @Override
                public void click() {
                    finish();
                }
            });
        }
        Button commit = findViewById(R.id.commit_btn);

        input_edt = findViewById(R.id.feed_input);
        et_phone = findViewById(R.id.et_phone);

        myToast = new Toastor(this);

        if (commit != null) {
            commit.setOnClickListener(this);
        }
    }

    @Override
    protected void initData() {
        hekrUserAction = HekrUserAction.getInstance(this);

        pathLists = new ArrayList<>();
        initImagePicker();
        initWidget();
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        boolean ret;
        // Only a touch that starts a gesture can hide the keyboard. The event is still dispatched
        // normally afterwards, so the touched view gets it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null && v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            ret = super.dispatchTouchEvent(ev);
        } else {
            // For every other action, takes the same steps Activity.dispatchTouchEvent takes: the
            // window first, then onTouchEvent.
            ret = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
        }
        return ret;
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        // With no focus, or focus on a view that is not an EditText, the keyboard is left alone.
        if ((v != null) && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            //点击的是输入框区域，保留点击EditText的事件
            return !((event.getX() > left) && (event.getX() < right) && (event.getY() > top) && (event.getY() < bottom));
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit_btn:

                // Empty text goes straight to feedback(), which only shows the empty-content
                // toast. Text with no images selected is sent without uploading anything.
                if (TextUtils.isEmpty(input_edt.getText().toString().trim()) || selImageList.isEmpty()) {
                    feedback();
                } else {
                    customProgress = CustomProgress.show(this, false, null);
                    // A commit starts over, without the paths and URLs of an earlier attempt.
                    pathLists.clear();
                    images = null;
                    for (int i = 0; i < selImageList.size(); i++) {
                        Log.d("图片", selImageList.get(i).getPath());
                        // Each image is decoded as a smaller bitmap, targeting 200 by 200, before
                        // being written as a PNG.
                        Bitmap bitmap = BitmapUtil.getSmallBitmap(selImageList.get(i).getPath(), 200, 200);
                        saveTempPng(bitmap);
                    }
                    // When no PNG could be written (no mounted storage or a failed decode), the
                    // text is sent without images.
                    if (!pathLists.isEmpty()) {
                        upload(0);
                    } else {
                        feedback();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initImagePicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new UILImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);                      //显示拍照按钮
        imagePicker.setCrop(false);                           //是否允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(true);                   //是否按矩形区域保存
        // The limit starts at the maximum and is lowered in onItemClick to the number still free.
        imagePicker.setSelectLimit(maxImgCount);              //选中数量限制
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth(800);                       //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(800);                      //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(1000);                         //保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);                         //保存文件的高度。单位像素
    }

    private void initWidget() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        selImageList = new ArrayList<>();
        adapter = new ImagePickerAdapter(this, selImageList, maxImgCount);
        adapter.setOnItemClickListener(this);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        switch (position) {
            case IMAGE_ITEM_ADD:
                //打开选择,本次允许选择的数量
                ImagePicker.getInstance().setSelectLimit(maxImgCount - selImageList.size());
                Intent intent = new Intent(this, ImageGridActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SELECT);
                break;
            default:
                //打开预览
                Intent intentPreview = new Intent(this, ImagePreviewDelActivity.class);
                // The preview screen shows the adapter's images and returns the list left after
                // any deletions.
                intentPreview.putExtra(ImagePicker.EXTRA_IMAGE_ITEMS, (ArrayList<ImageItem>) adapter.getImages());
                intentPreview.putExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, position);
                startActivityForResult(intentPreview, REQUEST_CODE_PREVIEW);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A selection returns RESULT_CODE_ITEMS, and the new items are added after those already
        // chosen.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
            if (data != null && requestCode == REQUEST_CODE_SELECT) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                selImageList.addAll(images);
                adapter.setImages(selImageList);
            }
        } else if (resultCode == ImagePicker.RESULT_CODE_BACK) {
            if (data != null && requestCode == REQUEST_CODE_PREVIEW) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_IMAGE_ITEMS);
                selImageList.clear();
                selImageList.addAll(images);
                adapter.setImages(selImageList);
            }
        }
    }

    /**
     * 将Bitmap保存为临时PNG文件，并记录其路径
     *
     * @param bitmap 需要保存的bitmap
     */
    private void saveTempPng(Bitmap bitmap) {

        // The millisecond timestamp and the image's place in the list name the file, so two images
        // saved in the same millisecond do not overwrite each other.
        String name = System.currentTimeMillis() + "_" + pathLists.size();
        // Skips an image when storage is not mounted or decoding gave null, so pathLists can end
        // up shorter than selImageList.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && bitmap != null) {
            //保存bitmap到指定文件夹下面
            if (new ImageUtil().createPNG(bitmap, name)) {

                // The recorded path is the external storage root plus the name and ".png", for
                // example root/<millis>_0.png, and upload reads the file from it.
                String path = TextUtils.concat(Environment.getExternalStorageDirectory().getPath(),
                        "/", name, ".png").toString();
                pathLists.add(path);
            }
        }
    }

    /**
     * position must be a valid index into pathLists; onClick starts the chain at 0 only when the
     * list is not empty.
     */
    private void upload(final int position) {
        String path = pathLists.get(position);

        try {
            hekrUserAction.uploadFile(path, new HekrUser.UploadFileListener() {
                @Override
                public void uploadFileSuccess(FileBean fileBean) {
                    String url = fileBean.getFileCDNUrl();

                    // The first URL becomes the whole string, and later ones are appended after a
                    // comma, giving "u1,u2".
                    if (TextUtils.isEmpty(images)) {
                        images = url;
                    } else {
                        images = TextUtils.concat(images, ",", url).toString();
                    }

                    // Only a file that uploaded successfully is deleted here; a file that failed
                    // to upload stays on storage.
                    deleteTempPng(pathLists.get(position));

                    // The last index ends the chain by sending the feedback; otherwise the next
                    // path is uploaded.
                    if (position == pathLists.size() - 1) {
                        feedback();
                    } else {
                        upload(position + 1);
                    }

                }

                @Override
                public void uploadFileFail(int errorCode) {
                    if (position == pathLists.size() - 1) {
                        feedback();
                    } else {
                        upload(position + 1);
                    }
                    // The dialog is dismissed after a failure, even when uploads of later paths
                    // are still to come.
                    if (customProgress != null) {
                        customProgress.dismiss();
                    }

                }

                @Override
                public void uploadProgress(int progress) {
                    Log.d("进度", "uploadProgress: " + progress);
                }
            });

        } catch (FileNotFoundException e) {
            // A missing file is skipped like a failed upload, so the chain still ends in feedback().
            e.printStackTrace();
            if (position == pathLists.size() - 1) {
                feedback();
            } else {
                upload(position + 1);
            }
        }
    }

    private void deleteTempPng(String path) {
        try {
            FileUtil.deleteFile(new File(path));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void feedback() {
        if (!TextUtils.isEmpty(input_edt.getText().toString().trim())) {
            // Sends the untrimmed text; images is null when no upload succeeded.
            hekrUserAction.feedback(input_edt.getText().toString(), images, new HekrUser.FeedbackListener() {
                @Override
                public void feedbackSuccess() {
                    myToast.showSingletonToast(R.string.activity_feedback_content_success);
                    if (customProgress != null) {
                        customProgress.dismiss();
                    }
                    // Closes the screen only after the server accepts the feedback.
                    finish();
                }

                @Override
                public void feedFail(int errorCode) {
                    if (customProgress != null) {
                        customProgress.dismiss();
                    }
                    // On failure the screen stays open. A new commit clears pathLists and images
                    // and uploads everything again.
                    myToast.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                }
            });
        } else {
            myToast.showSingletonToast(getResources().getString(R.string.activity_feedback_content_null));
        }
    }
}
