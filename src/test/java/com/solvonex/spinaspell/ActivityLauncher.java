package com.solvonex.spinaspell;

import com.fensatec.TestSupport;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandInBackend;

/**
 * Starts the app under Robolectric from a plain main() (mvn -q test-compile exec:exec): the
 * stand-in backend, then SlotsApplication and MainActivity from the launcher intent; prints what
 * reached the game and the backend. Robolectric has no bootstrap outside JUnit, so main() runs
 * one method through RobolectricTestRunner.
 */
public final class ActivityLauncher {
    private ActivityLauncher() {}

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Session.class, "launch"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void launch() {
            StandInBackend backend = TestSupport.startBackend();
            MainActivity activity = TestSupport.launchMain();
            // what the game asks first: its products and the consent status
            activity.querySkuDetails("spin_coins_100,spin_coins_500");
            activity.checkConsentStatus();
            try {
                TestSupport.waitFor(() -> UnityPlayer.messages().size() >= 2
                        && backend.requests().stream().anyMatch(r -> r.startsWith("/report?")));
            } catch (AssertionError e) {
                System.out.println("(not all answers arrived within 10 s)");
            }
            System.out.println("launched " + activity.getClass().getName() + " (backend "
                    + backend.prefix() + ")");
            UnityPlayer.messages().forEach(m -> System.out.println("game    <- " + m));
            backend.requests().forEach(r -> System.out.println("backend <- " + r));
            TestSupport.reset();
        }
    }
}
