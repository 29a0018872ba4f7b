/*
 * Writes log rows through LogUtil and content hits through AppHelper.logContent after a start,
 * then advances the clock so the background uploader posts both to log.php. Only rows the server
 * acknowledged are then deleted, which the test shows with one hit made after the batch left.
 */
package org.telrirex.windbroadcasting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.telrirex.windbroadcasting.database.LogHit;
import org.telrirex.windbroadcasting.database.LogLog;
import org.telrirex.windbroadcasting.util.AppHelper;
import org.telrirex.windbroadcasting.util.LogUtil;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Log rows and content hits, stored and uploaded after a start. */
@RunWith(RobolectricTestRunner.class)
public class LogTest extends AppRun {

    @Test
    public void rowsAtOrAboveTheLevelAndContentHitsAreUploadedAndWhatTheServerAcknowledgedIsDeleted() throws Exception {
        assertNotNull(AppRun.launchMain());
        int logs = LogLog.totalCnt();
        // A warning is below the stored level, so of these three calls only the error and the
        // severe row are added.
        LogUtil.warning("LogTest", LogUtil.LogModule.LM_SYS, "below the level");
        LogUtil.error("LogTest", LogUtil.LogModule.LM_SYS, "error");
        LogUtil.severe("LogTest", LogUtil.LogModule.LM_SYS, "severe");
        assertEquals(logs + 2, LogLog.totalCnt());
        int hits = LogHit.totalCnt();
        for (int i = 0; i < 10; i++) {
            AppHelper.logContent(AppHelper.ActivityType.ACT_NEWS, 5001 + i, "新闻", 101, "要闻");
        }
        assertEquals(hits + 10, LogHit.totalCnt());

        // the uploader runs on its background thread at its interval; the answer waits for the main looper
        int sent = AppRun.backend().posts("log.php").size();
        // Moves the virtual clock past the uploader's interval so its next run is due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(600));
        // The uploader runs on a real thread, so the wait is in real time, polling every 20 ms for
        // up to about ten seconds until a new post appears.
        for (int i = 0; i < 500 && AppRun.backend().posts("log.php").size() == sent; i++) Thread.sleep(20);
        // a hit made after the batch left is not acknowledged and stays
        AppHelper.logContent(AppHelper.ActivityType.ACT_RADIO, 7001, "电台", 0, "电台");
        // Waiting for a single remaining hit also waits for the acknowledgement, which is handled
        // on the main looper.
        assertTrue(AppRun.idleUntil(() -> LogHit.totalCnt() == 1, 5000));
        assertEquals(0, LogLog.totalCnt());
        assertEquals(7001, LogHit.findAllItems().getJSONObject(0).getInt("sid"));

        List<Map<String, String>> posts = AppRun.backend().posts("log.php");
        assertEquals(sent + 1, posts.size());
        JSONObject data = new JSONObject(posts.get(sent).get("data"));
        // The batch held every hit that existed before it left, including those stored before this
        // test's ten.
        assertEquals(hits + 10, data.getJSONArray("hit").length());
        JSONArray rows = data.getJSONArray("log");
        assertEquals(logs + 2, rows.length());
        assertEquals("severe", rows.getJSONObject(rows.length() - 1).getString("lvl"));
        // Messages are sent Base64-encoded, and the last row in the batch is the severe one
        // written last.
        assertEquals(AppHelper.base64Encode("severe"), rows.getJSONObject(rows.length() - 1).getString("msg"));
    }
}
