/*
 * Checks FNLogger's level filter, enabled switch and tag prefixes. It registers lambda outputs
 * that record "level prefix message" lines and compares them, along with the logcat entries
 * Robolectric's ShadowLog keeps. The outputs are static and are added again in every setUp, and
 * FNLogger keeps them for the rest of the run. So the static lines and failing fields are shared
 * by every registration across tests.
 */
package com.fensatec.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.fensatec.TestSupport;
import com.fensatec.common.log.FNLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FNLoggerTest {

    /**
     * Static so that outputs registered in earlier tests still write into the list this test
     * reads.
     */
    private static final List<String> lines = new ArrayList<>();
    private static boolean failing;
    /**
     * Throws only while failing is set. It is added before RECORDER, so the second test shows that
     * a throwing output does not stop the later ones.
     */
    private static final IFNLoggerOutput FAILING = (level, prefix, msg, tr) -> {
        if (failing) {
            throw new IllegalStateException("output down");
        }
    };
    private static final IFNLoggerOutput RECORDER = (level, prefix, msg, tr) -> lines.add(level + " " + prefix + " " + msg);

    @Before
    public void setUp() {
        lines.clear();
        failing = false;
        FNLogger.addOutput(FAILING);
        FNLogger.addOutput(RECORDER);
        // RECORDER is added twice, yet every message appears once in lines, so the assertions rely
        // on FNLogger ignoring an output it already holds.
        FNLogger.addOutput(RECORDER);
    }

    /** The outputs stay in FNLogger for the rest of the run: leave them quiet; the app start's SDK goes too. */
    @After
    public void tearDown() {
        failing = false;
        lines.clear();
        TestSupport.reset();
    }

    @Test
    public void levelBelowIsDroppedAndDisabledDropsAll() {
        // At level 4, debug (2) and info (3) are dropped, while warn (4), error (5) and fetal (6)
        // pass. fetal with a Throwable logs the throwable's message, here "boom".
        IFNLogger logger = FNLogger.getLogger("Net").level(4);
        logger.debug("d");
        logger.info("i");
        logger.warn("w");
        logger.error("e");
        logger.fetal(new RuntimeException("boom"));
        assertEquals(Arrays.asList("4 [FN][Net] w", "5 [FN][Net] e", "6 [FN][Net] boom"), lines);
        List<ShadowLog.LogItem> logcat = ShadowLog.getLogsForTag("[FN][Net]");
        // The same three entries reach logcat as WARN, ERROR and ASSERT under the combined prefix
        // tag.
        assertEquals(Arrays.asList(Log.WARN, Log.ERROR, Log.ASSERT),
                Arrays.asList(logcat.get(0).type, logcat.get(1).type, logcat.get(2).type));

        lines.clear();
        // Disabling drops every level, even fetal.
        logger.enabled(false).fetal("x");
        assertTrue(lines.isEmpty());
    }

    @Test
    public void prefixesFromTagAndSubTagAndFNLogGoesThrough() {
        failing = true;
        // A Class gives its simple name and subTag appends "[http]". A null tag gives "[]". Any
        // other object gives its class's simple name, and a null subTag adds nothing.
        FNLogger.getLogger(String.class).subTag("http").info("a");
        FNLogger.getLogger(null).verbose("b");
        FNLogger.getLogger(new StringBuilder()).subTag("x").subTag(null).debug("c");
        // FNLog.w goes through the same outputs, with its tag as the only bracket after "[FN]".
        FNLog.w("FNContext", "d");
        assertEquals(Arrays.asList("3 [FN][String][http] a", "1 [FN][] b", "2 [FN][StringBuilder] c",
                "4 [FN][FNContext] d"), lines);
    }
}
