/*
 * Checks EmulatorDetect's rules mostly by invoking its private static checks through reflection,
 * changing build properties with ShadowBuild or adding a sensor between calls. The public
 * isEmulator is called twice in one test, and the lines logged under EmulatorDetect's tag are
 * counted afterwards.
 */
package com.fensatec.common.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.fensatec.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Method;

/** The rules sit in private checks; /proc/cpuinfo is the host's, so those are called directly. */
@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // reset copes with a null backend, which is the case here because no test in this class
        // starts one; it still clears FNContext and the other static state.
        TestSupport.reset();
    }

    /**
     * Looks up a declared method by name and one parameter type; invoking it with a null receiver
     * works only because the checks are static, and the result is unboxed to boolean.
     */
    private static boolean check(String name, Class<?> type, Object arg) throws Exception {
        Method method = EmulatorDetect.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return (Boolean) method.invoke(null, arg);
    }

    @Test
    public void buildInfoRules() throws Exception {
        assertFalse(check("judgeEmulatorBuildInfo", Context.class, context));
        // Default Robolectric build values pass; a fingerprint carrying Test-Keys is expected to
        // flag on its own.
        ShadowBuild.setFingerprint("google/x/y:14/ID/1:user/Test-Keys");
        assertTrue(check("judgeEmulatorBuildInfo", Context.class, context));
        ShadowBuild.setFingerprint("google/x/y:14/ID/1:user/release-keys");
        // With release-keys restored, brand generic alone must not flag, while adding device
        // generic_x86 must.
        ShadowBuild.setBrand("generic");
        assertFalse(check("judgeEmulatorBuildInfo", Context.class, context));
        ShadowBuild.setDevice("generic_x86");
        assertTrue(check("judgeEmulatorBuildInfo", Context.class, context));
    }

    @Test
    public void desktopCpuRules() throws Exception {
        assertTrue(check("isIntelCpu", String.class, "model name : intel(r) core(tm) i7"));
        assertFalse(check("isIntelCpu", String.class, "model name : intel(r) atom"));
        assertTrue(check("isAmdCpu", String.class, "model name : amd ryzen 5 3600"));
        assertFalse(check("isAmdCpu", String.class, "model name : amd fx 8350"));
        assertFalse(check("isAmdCpu", String.class, "model name : amd epyc 7b12"));
    }

    @Test
    public void missingLightSensorMeansEmulatorAndBuildInfoIsLoggedOncePerDay() throws Exception {
        // The shadow SensorManager starts with no light sensor, so this check fails and isEmulator
        // returns true; once one is added the check passes.
        assertFalse(check("judgeLightSensor", Context.class, context));
        assertTrue(EmulatorDetect.isEmulator(context));
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertTrue(check("judgeLightSensor", Context.class, context));
        EmulatorDetect.isEmulator(context);
        // isEmulator runs twice in this test, yet only one printBuildInfo line is expected under
        // the tag.
        assertEquals(1, ShadowLog.getLogsForTag("[FN][EmulatorDetect]").stream()
                .filter(l -> l.msg.startsWith("printBuildInfo >>")).count());
    }
}
