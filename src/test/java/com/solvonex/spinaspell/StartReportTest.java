package com.solvonex.spinaspell;

import static org.junit.Assert.assertTrue;

import com.fensatec.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class StartReportTest {
    @After
    public void tearDown() {
        TestSupport.reset();
    }

    @Test
    public void startReportArrivesWithItsInfoPayload() {
        StandInBackend backend = TestSupport.startBackend();
        TestSupport.launchMain();
        TestSupport.waitFor(() -> !backend.startReports().isEmpty());
        String info = backend.startReports().get(0);
        // matches needs the whole string to fit: 18 fields, where only the fourth (digits) and the
        // fifth (32 lowercase hex characters) may vary, and assertTrue shows the actual report on
        // failure.
        assertTrue(info, info.matches("t_before_login_step\\|MagicCoast_en\\|0\\|\\d+\\|[0-9a-f]{32}"
                + "\\|0\\|0\\|android\\|0\\|\\|0\\|0\\|0\\|0\\|0\\|0\\|0\\|1"));
    }
}
