/*
 * Robolectric tests for the kmcommon screens, each started from a plain host Activity that setUp
 * builds fresh. Listeners and dialog button handlers append short strings to the shared results
 * list, so each test checks content and order with one toString comparison. The idle helper
 * advances main-looper time, which lets posted delays and countdowns run without real waiting.
 */
package com.brabevia.kmlib.kmcommon.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The kmcommon screens: the single-choice list, the main screen's back twice, the alert dialogs
 * and the message hint.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Plain Activity that starts the screens and owns the dialogs; it is rebuilt before every
     * test, so started intents and dialogs do not carry over between tests.
     */
    Activity host;
    /**
     * Copy-on-write, so appends from callbacks and the test's reads do not conflict; its toString,
     * such as [ok 2], is compared whole.
     */
    final List<String> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Advances the paused main looper's clock by millis and runs each task due by then; for
     * example, idle(2100) lets a two-second window lapse.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void singleSelectListsTheItemsAndReturnsTheChosenOne() {
        KMSingleSelectActivity.ShowParam param = new KMSingleSelectActivity.ShowParam("Printer", 0);
        param.setItems(new CharSequence[] {"T10", "T20", "D10"});
        KMSingleSelectActivity.show(host, param, new KMActivity.OnProgressListener() {
            public void onOk(Object result) { results.add("ok " + result); }
            public void onCancel() { results.add("cancel"); }
        });
        // show only starts the activity through the host, so the intent is taken from the shadow's
        // queue and used to build the real screen.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(KMSingleSelectActivity.class.getName(), started.getComponent().getClassName());
        // A rotation re-creates the screen; the new instance keeps the list and the listener.
        KMSingleSelectActivity screen = Robolectric.buildActivity(KMSingleSelectActivity.class, started).setup().recreate().get();
        assertEquals("Printer", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
        ListView list = screen.findViewById(R.id.lv_single_select);
        assertEquals(3, list.getAdapter().getCount());
        // Position 0 is checked before any click, matching the 0 given to ShowParam.
        assertEquals(0, list.getCheckedItemPosition());

        // Clicking the third row, position and id 2, must reach onOk with 2 and make the screen
        // finish itself.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // A short idle lets any result delivery posted to the main looper run before the check.
        idle(100);
        assertEquals("[ok 2]", results.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theMainScreenQuitsOnlyOnASecondBackWithinTwoSeconds() {
        KMMainActivity main = Robolectric.buildActivity(KMMainActivity.class).setup().get();
        // The main screen has no back icon in its title bar.
        assertEquals(View.GONE, main.findViewById(R.id.title_backicon).getVisibility());
        // The first press only shows the quit toast.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.kmview_back_quit_toast), ShadowToast.getTextOfLatestToast());
        // After two seconds a press only shows the hint again.
        idle(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // This press comes right after the one above, inside the window, so it finishes the
        // activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void alertDialogsReportTheButtonsACancelAndAnAutoCommit() {
        AlertDialog yesNo = KMAlertDialog.showYesNo(host, "Print", "Print 2 labels?",
                (d, w) -> results.add("yes"), (d, w) -> results.add("no"));
        assertTrue(yesNo.isShowing());
        // BUTTON_YES runs the first listener, which adds yes.
        yesNo.getButton(KMAlertDialog.BUTTON_YES).performClick();
        idle(10);
        // A cancel (back key) clicks the negative button.
        AlertDialog again = KMAlertDialog.showYesNo(host, "Print", "Print 2 labels?",
                (d, w) -> results.add("yes"), (d, w) -> results.add("no"));
        again.cancel();
        idle(10);
        assertEquals("[yes, no]", results.toString());

        // Closes itself after counting down 2, 1, 0 on its button.
        AlertDialog auto = KMAlertDialog.show(host, "Printer", "No paper", 2, (d, w) -> results.add("closed"));
        Button close = auto.getButton(KMAlertDialog.BUTTON_CLOSE);
        idle(10);
        // At 10 ms in, the close button shows its label followed by the remaining count, 2, in
        // parentheses.
        assertEquals(host.getString(R.string.button_close) + " (2)", close.getText().toString());
        // 3200 ms is enough for the countdown from 2 to reach 0, the close listener to run and the
        // dialog to dismiss.
        idle(3200);
        assertEquals("[yes, no, closed]", results.toString());
        assertFalse(auto.isShowing());
    }

    @Test
    public void theMessageHintShowsTextOrAStringResource() {
        // createMessageHint returns a View, a TextView here whether it is given a CharSequence or
        // a string resource id.
        TextView hint = (TextView) KMMessageHint.createMessageHint(host, "No printer");
        assertEquals("No printer", hint.getText().toString());
        hint = (TextView) KMMessageHint.createMessageHint(host, R.string.button_close);
        assertEquals(host.getString(R.string.button_close), hint.getText().toString());
    }
}
