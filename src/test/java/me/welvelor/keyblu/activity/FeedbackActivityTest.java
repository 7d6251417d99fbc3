package me.welvelor.keyblu.activity;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewDelActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackActivityTest extends CloudTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FeedbackActivity a;
    private RecyclerView grid;

    private void open() throws Exception {
        login();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        a = launch(FeedbackActivity.class);
        grid = a.findViewById(R.id.recyclerView);
    }

    /** Taps grid cell i and returns the picker/preview screen it opens. */
    private ShadowActivity.IntentForResult tap(int i) {
        settle();
        grid.findViewHolderForAdapterPosition(i).itemView.performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** The picker returns n photos, real PNG files of their own. */
    private void pick(int n) throws Exception {
        ShadowActivity.IntentForResult open = tap(grid.getAdapter().getItemCount() - 1);
        assertEquals(ImageGridActivity.class.getName(), open.intent.getComponent().getClassName());
        ArrayList<ImageItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            File f = tmp.newFile("photo" + items.hashCode() + i + ".png");
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", f);
            ImageItem item = new ImageItem();
            item.path = f.getPath();
            items.add(item);
        }
        shadowOf(a).receiveResult(open.intent, ImagePicker.RESULT_CODE_ITEMS,
                new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
    }

    @Test
    public void textAndPhotosAreUploadedAndSent() throws Exception {
        open();
        ((EditText) a.findViewById(R.id.feed_input)).setText("The lamp flickers");
        pick(1);
        pick(1);
        a.findViewById(R.id.commit_btn).performClick();
        waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.activity_feedback_content_success), ShadowToast.getTextOfLatestToast());
        List<String> sent = cloud.feedback();
        assertEquals(1, sent.size());
        String[] parts = sent.get(0).split("\\|");
        assertEquals("u1", parts[0]);
        assertEquals("The lamp flickers", parts[1]);
        String[] urls = parts[2].split(",");
        assertEquals(2, urls.length);
        for (String url : urls) {
            assertTrue(cloud.file(url.substring(url.lastIndexOf('/') + 1)).length > 0);
        }
    }

    @Test
    public void emptyTextIsRefusedEvenWithPhotos() throws Exception {
        open();
        ((EditText) a.findViewById(R.id.feed_input)).setText("   ");
        pick(1);
        a.findViewById(R.id.commit_btn).performClick();
        settle();
        assertEquals(a.getString(R.string.activity_feedback_content_null), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(cloud.feedback().isEmpty());
    }

    @Test
    public void pickerOffersOnlyWhatIsLeftOfNine() throws Exception {
        open();
        pick(4);
        tap(4);
        assertEquals(5, ImagePicker.getInstance().getSelectLimit());
        pick(5);
        settle();
        assertEquals(9, grid.getAdapter().getItemCount());   // nine photos, no add cell

        ShadowActivity.IntentForResult preview = tap(2);
        assertEquals(ImagePreviewDelActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(2, preview.intent.getIntExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, -1));
        ArrayList<ImageItem> kept = new ArrayList<>(((List<ImageItem>) preview.intent.getSerializableExtra(ImagePicker.EXTRA_IMAGE_ITEMS)).subList(0, 3));
        shadowOf(a).receiveResult(preview.intent, ImagePicker.RESULT_CODE_BACK, new Intent().putExtra(ImagePicker.EXTRA_IMAGE_ITEMS, kept));
        settle();
        assertEquals(4, grid.getAdapter().getItemCount());   // three photos and the add cell
        tap(3);
        assertEquals(6, ImagePicker.getInstance().getSelectLimit());
    }
}
