/*
 * Checks parts whose behaviour depends on the build flavour or the system: the intro pager shown
 * by LoginActivity, the boot broadcast that re-sends the tracker restore, and Mapbox set-up with a
 * marker bitmap drawn without a map renderer. Each test builds what it needs with Robolectric and
 * reads the result from views, sent broadcasts or LocalSettings.
 */
package com.jalberix.wialon_client.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalberix.intro.IntroView;
import com.jalberix.intro.indicator.CirclePageIndicator;
import com.jalberix.wialon_client.AppTestBase;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.fragments.mapbox.MapboxUtils;
import com.jalberix.wialon_client.utils.LocalSettings;
import com.mapbox.mapboxsdk.Mapbox;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parts the flavour or the system gates: the intro, the tracker-restore receiver, Mapbox without its renderer. */
public class GatedPartsJobsTest extends AppTestBase {

    @Test
    public void introPagesWithIndicatorFinishedByDoneOrSkip() {
        addAccount(server.createToken());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.showIntro();
        IntroView intro = find(activity.getWindow().getDecorView(), IntroView.class);
        ViewPager pager = find(intro, ViewPager.class);
        // The skip control is the intro's first child.
        TextView skip = (TextView) intro.getChildAt(0);
        Button done = find(intro, Button.class);
        assertNotNull(find(intro, CirclePageIndicator.class));
        // On the first of the three pages skip is visible and done hidden; on the last page, index
        // 2, they swap.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(View.INVISIBLE, done.getVisibility());

        pager.setCurrentItem(2);
        assertEquals(View.INVISIBLE, skip.getVisibility());
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        // Done detaches the intro from its parent and clears the show-intro flag.
        assertNull(intro.getParent());
        assertFalse(LocalSettings.isShowIntro(activity));

        // The flag is set again so showIntro adds a new intro, this time closed through skip.
        LocalSettings.setShowIntro(activity, true);
        activity.showIntro();
        intro = find(activity.getWindow().getDecorView(), IntroView.class);
        intro.getChildAt(0).performClick();
        assertNull(find(activity.getWindow().getDecorView(), IntroView.class));
        assertFalse(LocalSettings.isShowIntro(activity));
    }

    @Test
    public void bootRebroadcastsTheTrackerRestoreToStoppedPackagesToo() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // The restore intent is the last broadcast sent in reaction to boot.
        Intent restore = sent.get(sent.size() - 1);
        assertEquals("com.jalberix.wiatag.RESTORE_SERVICE_STATE", restore.getAction());
        // FLAG_INCLUDE_STOPPED_PACKAGES makes the broadcast reach apps that are in the stopped
        // state too, such as one installed but never launched.
        assertTrue((restore.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
    }

    @Test
    public void mapboxIsSetUpAtStartAndDrawsTimelineMarkersWithoutItsRenderer() {
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Building LoginActivity is enough to give Mapbox the app's access token.
        assertEquals(app().getString(R.string.mapbox_access_token), Mapbox.getAccessToken());
        Bitmap marker = MapboxUtils.getTimelineMarkerBitmap(
                ContextCompat.getDrawable(app(), R.drawable.ic_timeline_marker), "3", 0.5f);
        assertTrue(marker.getWidth() > 0 && marker.getHeight() > 0);
    }
}
