/*
 * Checks that HiveActivity, fed by a host Activity's lifecycle, reports the newest Activity as the
 * recent one while Configuration keeps the context of the first Activity created.
 */
package com.galvivo;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HiveActivityTest {

    @Test
    public void lifecycleForwardingTracksTheRecentActivityAndKeepsTheFirstContext() throws Exception {
        HiveTestSupport.HostActivity first = HiveTestSupport.startActivity();
        assertSame(first, HiveActivity.getRecentActivity());
        assertSame(first, Configuration.getContext());

        ActivityController<HiveTestSupport.HostActivity> next = Robolectric.buildActivity(HiveTestSupport.HostActivity.class).setup();
        assertSame(next.get(), HiveActivity.getRecentActivity());
        assertSame(first, Configuration.getContext());
        // The second Activity is taken through pause, stop and destroy, so its forwarded shutdown
        // hooks also run.
        next.pause().stop().destroy();
    }
}
