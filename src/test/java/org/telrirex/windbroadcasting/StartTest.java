/*
 * Checks a first start: launchMain must reach MainActivity, whose bottom navigation must then hold
 * four tabs, the first titled 新闻 and the last 我.
 */
package org.telrirex.windbroadcasting;

import android.support.design.widget.BottomNavigationView;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telrirex.android.SOH.R;
import org.telrirex.windbroadcasting.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

    @Test
    public void firstStartSyncsAndOpensMainWithTheServersTabs() {
        MainActivity main = AppRun.launchMain();
        assertNotNull(main);
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu();
        assertEquals(4, menu.size());
        assertEquals("新闻", menu.getItem(0).getTitle().toString());
        assertEquals("我", menu.getItem(3).getTitle().toString());
    }
}
