package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HiveActivityTest {

    @Test
    public void lifecycleForwardingThenSetupAndGuestSignIn() throws Exception {
        HiveTestSupport.HostActivity activity = HiveTestSupport.start();
        assertSame(activity, HiveActivity.getRecentActivity());
        assertSame(activity, Configuration.getContext());

        HiveTestSupport.Result setup = HiveTestSupport.setupAuthV4();
        assertTrue(setup.result.toString(), setup.result.isSuccess());
        assertFalse(setup.isAutoSignIn);
        assertNotNull(setup.did);
        assertTrue(setup.providers.contains(AuthV4.ProviderType.GUEST));

        HiveTestSupport.Result signIn = HiveTestSupport.signInGuest();
        assertTrue(signIn.result.toString(), signIn.result.isSuccess());
        long id = HiveTestSupport.authV4.playerId(setup.did);
        assertEquals(id, signIn.player.playerId);
        assertEquals("tok-" + id, signIn.player.playerToken);
        assertEquals(setup.did, signIn.player.did);

        ActivityController<HiveTestSupport.HostActivity> next = Robolectric.buildActivity(HiveTestSupport.HostActivity.class).setup();
        assertSame(next.get(), HiveActivity.getRecentActivity());
        next.pause().stop().destroy();
        assertEquals(id, AuthV4.getPlayerInfo().playerId);
    }
}
