/*
 * Checks that launching MainActivity under Robolectric runs the manifest's SlotsApplication and
 * hands both it and the activity to FNContext. The backend is started first, so the launch's SDK
 * requests have a server. tearDown resets the shared state for the next test class.
 */
package com.solvonex.spinaspell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fensatec.FNContext;
import com.fensatec.TestSupport;
import com.fensatec.game.sdk.slots.SlotsApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void launchStartsSdkWithApplicationAndGameActivity() {
        TestSupport.startBackend();
        MainActivity activity = TestSupport.launchMain();
        assertEquals(SlotsApplication.class, RuntimeEnvironment.getApplication().getClass());
        // assertSame requires that FNContext holds the very application and activity instances,
        // not equal copies.
        assertSame(RuntimeEnvironment.getApplication(), FNContext.getInstance().getApplicationContext());
        assertSame(activity, FNContext.getInstance().getGameActivity());
    }
}
