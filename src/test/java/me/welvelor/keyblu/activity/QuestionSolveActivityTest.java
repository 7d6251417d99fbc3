/*
 * Checks how the question-solving screen turns each device's bind-result message into a reason
 * line, and that its help link opens a web page. open wraps each message in a device bean and
 * passes the list as the "discover_list" extra. reason then builds and binds a fresh view holder
 * for one adapter position and reads its reason text, so any row can be checked without scrolling.
 * Expected texts are built from string resources, so the assertions hold in any translation.
 */
package me.welvelor.keyblu.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;

import me.welvelor.hekrsdk.bean.NewDeviceBean;
import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class QuestionSolveActivityTest extends CloudTest {

    /**
     * One bean per message, in argument order, so message i becomes adapter position i; a null
     * argument gives a bean whose message is null.
     */
    private QuestionSolveActivity open(String... messages) {
        ArrayList<NewDeviceBean> list = new ArrayList<>();
        for (String m : messages) {
            NewDeviceBean b = new NewDeviceBean();
            b.setBindResultMsg(m);
            list.add(b);
        }
        return launch(QuestionSolveActivity.class, new Intent(app, QuestionSolveActivity.class).putExtra("discover_list", list));
    }

    /**
     * The raw Adapter type makes bindViewHolder an unchecked call; binding by hand skips layout,
     * so rows that would be off screen can still be read.
     */
    @SuppressWarnings("unchecked")
    private static String reason(QuestionSolveActivity a, int position) {
        RecyclerView rv = a.findViewById(R.id.question_solve_device_view);
        RecyclerView.Adapter ad = rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(position));
        ad.bindViewHolder(h, position);
        return ((TextView) h.itemView.findViewById(R.id.device_user_information_tv)).getText().toString();
    }

    @Test
    public void reasonsAndHelpPage() {
        // An E001 message carries the other owner's account after the colon; with the local part
        // "user2" the screen keeps "user" and puts a run of stars after it, between the two tips.
        QuestionSolveActivity q = open("E001:user2@example.com", "E003:device does not support binding");
        assertEquals(2, DeviceLinkActivityTest.shown(q, R.id.question_solve_device_view));
        assertEquals(app.getString(R.string.activity_question_solve_by_tip) + "user*****@example.com"
                + app.getString(R.string.activity_question_solve_bound_tip), reason(q, 0));
        assertEquals(app.getString(R.string.activity_question_solve_not_support_bind), reason(q, 1));

        // The help link starts WebActivity; launching that same intent checks the loaded page and
        // the title, which is the second child of the title group.
        q.findViewById(R.id.click_here_tv).performClick();
        Intent help = nextStarted();
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        WebActivity web = launch(WebActivity.class, help);
        assertEquals("http://app.vendor.example/FAQ/configIssue.html",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("Configure Issues & Solutions", ((TextView) ((ViewGroup) web.findViewById(R.id.title)).getChildAt(1)).getText().toString());
    }

    /** E001 masks e-mail names after the fourth character and the middle of 11-digit numbers; E002-E004 and others. */
    @Test
    public void bindResultMessages() {
        // Positions 4 to 7 cover an unknown code, a code with a leading character, a null message
        // and a cut-off code, and all of them fall back to the unknown reason.
        QuestionSolveActivity q = open("E001:13812345678", "E001:abc@x.com", "E002:timeout", "E004:already bound",
                "E005:other", "XE001:u", null, "E00");
        String by = app.getString(R.string.activity_question_solve_by_tip), bound = app.getString(R.string.activity_question_solve_bound_tip);
        String unknown = app.getString(R.string.activity_question_solve_unknown_reason);
        // An 11-digit number keeps its first three and last four digits: "13812345678" becomes
        // "138****5678". The three-letter name "abc" on the next line is left unmasked.
        assertEquals(by + "138****5678" + bound, reason(q, 0));
        assertEquals(by + "abc@x.com" + bound, reason(q, 1));
        assertEquals(app.getString(R.string.activity_question_solve_time_out), reason(q, 2));
        assertEquals(app.getString(R.string.activity_question_solve_bind_this_account), reason(q, 3));
        for (int i = 4; i < 8; i++) {
            assertEquals(unknown, reason(q, i));
        }
    }

    @Test
    public void boundElsewhereWithoutAccount() {
        // E001 with no account part gives the two tips joined with nothing between them.
        QuestionSolveActivity q = open("E001");
        assertEquals(app.getString(R.string.activity_question_solve_by_tip) + app.getString(R.string.activity_question_solve_bound_tip), reason(q, 0));
    }
}
