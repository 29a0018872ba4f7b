/*
 * Drives the interaction unit on a launched MainActivity: it opens the unit, taps the survey row,
 * and plays the page's part by calling the WebView client's URL override and then answering the
 * captured getSelected() callback. What reaches the back end is read from AppRun.backend()'s
 * recorded posts, and what the user sees is read from the dialog fragment tagged
 * "auto_dismiss_dialog". Each test starts with a new EventBus, so that subscribers left by an
 * earlier test's activities do not react.
 */
package org.telrirex.windbroadcasting;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.activity.MainActivity;
import org.telrirex.windbroadcasting.fragment.InteractionFragment;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.RemoteConfigKeys;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the interaction of unit 77 in its WebView, and its answer posted to the back end. */
@RunWith(RobolectricTestRunner.class)
public class InteractionTest extends AppRun {
    /**
     * The value the page's getSelected() returns: one "question-answer" entry per question, whose
     * answer numbers are posted as "2,3".
     */
    private static final String ANSWERS = "[\"question1-answer2\",\"question2-answer3\"]";

    @Before
    public void freshEventBus() {
        AppRun.resetEventBus();
    }

    private static Fragment top(MainActivity main) {
        // The fragment currently shown in the main container, which is the interaction screen once
        // a row has been tapped.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Taps the row of item i7701 in the interaction unit. */
    private static WebView openInteraction(MainActivity main) {
        main.openSunit(RemoteConfigKeys.interactionSuid);
        // Gives the unit list time to load before its row is looked up by text.
        AppRun.idle(1500);
        SettingsTest.clickRow((ViewGroup) top(main).getView().findViewById(R.id.recycler_view), "听众调查");
        assertTrue(top(main) instanceof InteractionFragment);
        return top(main).getView().findViewById(R.id.web_view);
    }

    /** As the page does: its form navigates to interaction.php, then getSelected() answers. */
    private static void submit(WebView web, String selected) {
        String action = "http://127.0.0.1:8089/cache/interaction/interaction.php?question1=question1-answer2";
        // True means the fragment handles the form navigation itself instead of loading it, and in
        // response it evaluates getSelected() in the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, action));
        assertEquals("getSelected();", shadowOf(web).getLastEvaluatedJavascript());
        // Answers that evaluation as the page would; the idle lets the post and the resulting
        // dialog run.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(selected);
        AppRun.idle(600);
    }

    private static Dialog dialog(MainActivity main) {
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("auto_dismiss_dialog")).getDialog();
    }

    private static List<String> dialogTexts(MainActivity main) {
        return SettingsTest.texts(dialog(main).getWindow().getDecorView());
    }

    @Test
    public void theAnswerIsPostedThenTheResultShowsAndTheScreenCloses() {
        MainActivity main = AppRun.launchMain();
        WebView web = openInteraction(main);
        // The page loaded for item 7701 is named after the interaction's id.
        assertEquals("http://127.0.0.1:8089/cache/interaction/interaction-7701.html", shadowOf(web).getLastLoadedUrl());
        submit(web, ANSWERS);
        List<Map<String, String>> posts = AppRun.backend().posts("interaction-response-receiver.php");
        // The newest post, since earlier tests may have posted to the same receiver.
        Map<String, String> post = posts.get(posts.size() - 1);
        assertEquals(Arrays.asList("7701", "2,3", AppHelper.getFcmUid()),
                Arrays.asList(post.get("interaction"), post.get("answers"), post.get("uid")));
        assertTrue(dialogTexts(main).containsAll(Arrays.asList("提交中……", "提交成功:)")));
        // After a successful answer the interaction screen closes by itself within six seconds.
        assertTrue(AppRun.idleUntil(() -> !(top(main) instanceof InteractionFragment), 6000));

        // A second answer for the same interaction: the back end says it has it already.
        submit(openInteraction(main), ANSWERS);
        assertTrue(dialogTexts(main).contains("已经收到过您提交的结果，不用重复提交:)"));
    }

    @Test
    public void anIncompleteAnswerIsNotSentAndARefusedOneLeavesTheScreenOpen() {
        MainActivity main = AppRun.launchMain();
        WebView web = openInteraction(main);
        // The post count before submitting, so that "no post" can be checked as an unchanged
        // count.
        int posted = AppRun.backend().posts("interaction-response-receiver.php").size();
        // "false" is what getSelected() returns when a question is still unanswered; the fragment
        // shows a notice instead of posting.
        submit(web, "false");
        assertTrue(dialogTexts(main).contains("有些条目还空着呢，检查一下咯:)"));
        assertEquals(posted, AppRun.backend().posts("interaction-response-receiver.php").size());
        // Holds this dialog, since dialog(main) would return a later one once another notice is
        // shown.
        Dialog notice = dialog(main);
        assertTrue(AppRun.idleUntil(() -> !notice.isShowing(), 6000));   // the notice closes itself

        AppHelper.setFcmCtoken("stale");      // the back end refuses a ctoken it never handed out
        submit(web, ANSWERS);
        assertTrue(dialogTexts(main).contains("提交失败，可能是网络问题，您可以稍后再试试:("));
        Dialog failure = dialog(main);
        assertTrue(AppRun.idleUntil(() -> !failure.isShowing(), 6000));
        AppRun.idle(300);
        // After a failed post the interaction screen stays open, so the answer can be sent again.
        assertTrue(top(main) instanceof InteractionFragment);
    }
}
