/*
 * Drives the feedback screen against the stub cloud and checks what the cloud receives: a string
 * of the form user|text|comma-separated file URLs. screen() logs in, marks external storage
 * mounted, launches the activity and types the message. It must run first because it sets the
 * shared a and grid fields that tap() and pick() use. pick() taps the grid's last cell, writes
 * real PNG files into the temporary folder and returns them as the picker's result. Each test then
 * presses commit and waits for the screen to finish or to complain.
 */
package me.welvelor.keyblu.activity;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import me.welvelor.hekrsdk.util.ConstantsUtil;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ScreenTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackActivityTest extends ScreenTest {

    /**
     * A fresh folder per test holds the picked images, and JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FeedbackActivity a;
    private RecyclerView grid;

    private void screen(String text) {
        login();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        a = launch(FeedbackActivity.class);
        grid = a.findViewById(R.id.recyclerView);
        ((EditText) a.findViewById(R.id.feed_input)).setText(text);
    }

    private IntentForResult tap(int i) {
        // Settling first lets the RecyclerView bind its cells, because
        // findViewHolderForAdapterPosition gives null for a position that has no bound holder.
        settle();
        grid.findViewHolderForAdapterPosition(i).itemView.performClick();
        // The intent started for a result is returned so the caller can answer it through
        // receiveResult.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private void pick(int n) throws Exception {
        // The last position is the add cell. With four photos picked the count is five, so
        // position 4 is tapped, as pickerOffersOnlyWhatIsLeftOfNine does directly.
        IntentForResult picker = tap(grid.getAdapter().getItemCount() - 1);
        ArrayList<ImageItem> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            File f = tmp.newFile();
            // Each item points at a real 320x240 PNG, so the screen has image data to save and
            // upload.
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", f);
            items.add(new ImageItem());
            items.get(i).path = f.getPath();
        }
        shadowOf(a).receiveResult(picker.intent, ImagePicker.RESULT_CODE_ITEMS, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items));
    }

    @Test
    public void textAndPhotosAreUploadedAndSent() throws Exception {
        screen("The lamp flickers");
        pick(1);
        // Two separate picks check that photos add up across picker calls. Two URLs are expected,
        // and each one's last path segment names a non-empty file in the stub cloud.
        pick(1);
        a.findViewById(R.id.commit_btn).performClick();
        waitFor(a::isFinishing);
        String sent = cloud.feedback().get(0);
        assertTrue(sent.startsWith("u1|The lamp flickers|"));
        String[] urls = sent.split("\\|")[2].split(",");
        assertEquals(2, urls.length);
        for (String url : urls) assertTrue(cloud.file(url.substring(url.lastIndexOf('/') + 1)).length > 0);
    }

    @Test
    public void textIsSentWhenNoPhotoCanBeSaved() throws Exception {
        screen("The lamp flickers");
        pick(1);
        // Storage is unmounted only after picking, so saving fails at commit time; the text still
        // goes out, with an empty URL field after the last pipe.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        a.findViewById(R.id.commit_btn).performClick();
        waitFor(a::isFinishing);
        assertEquals("u1|The lamp flickers|", cloud.feedback().get(0));
    }

    @Test
    public void vanishedPhotoIsSkipped() throws Exception {
        screen("The lamp flickers");
        pick(2);
        a.findViewById(R.id.commit_btn).performClick();
        // The saved copies are read from the private pathLists field after commit, and the second
        // one is deleted before waiting for the screen to finish; only one URL is then expected.
        List<String> saved = ReflectionHelpers.getField(a, "pathLists");
        assertTrue(new File(saved.get(1)).delete());
        waitFor(a::isFinishing);
        assertEquals(1, cloud.feedback().get(0).split("\\|")[2].split(",").length);
    }

    @Test
    public void retryAfterFailedSendSendsEachPhotoOnce() throws Exception {
        screen("The lamp flickers");
        pick(1);
        // With the debug site set, the first send fails, and the test sees this as a toast. The
        // finally block switches back so the second commit succeeds. The retry must upload the
        // single photo only once.
        ConstantsUtil.setDebugSite(true);
        try {
            a.findViewById(R.id.commit_btn).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            ConstantsUtil.setDebugSite(false);
        }
        a.findViewById(R.id.commit_btn).performClick();
        waitFor(a::isFinishing);
        assertEquals(1, cloud.feedback().get(0).split("\\|")[2].split(",").length);
    }

    @Test
    public void emptyTextIsRefusedEvenWithPhotos() throws Exception {
        // Text made only of spaces is refused, so nothing is sent even with a photo picked.
        screen("   ");
        pick(1);
        a.findViewById(R.id.commit_btn).performClick();
        settle();
        assertEquals(a.getString(R.string.activity_feedback_content_null), ShadowToast.getTextOfLatestToast());
        assertTrue(cloud.feedback().isEmpty());
    }

    @Test
    public void pickerOffersOnlyWhatIsLeftOfNine() throws Exception {
        screen("");
        pick(4);
        tap(4);
        // After four photos the picker's limit is 9 - 4 = 5. Picking five more fills all nine
        // cells, and the add cell goes away.
        assertEquals(5, ImagePicker.getInstance().getSelectLimit());
        pick(5);
        settle();
        assertEquals(9, grid.getAdapter().getItemCount());  // no add cell
    }
}
