/*
 * Robolectric tests of the game screen's lifecycle. They cover what setup puts in place (the
 * engine view, the SDK init and the shared context of the bridge classes), a wake lock held only
 * while the screen is resumed, orientation that follows the accelerometer while resumed, and
 * stopApp. Orientation changes pass through a Handler, so the tests idle the main looper before
 * reading them.
 */
package com.rendarex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;

import com.baidu.gamesdk.BDGameSDK;
import com.rendarex.sdk.AppVersion;
import com.rendarex.sdk.SdkLoginBase;
import com.rendarex.sdk.SdkPay;
import com.rendarex.sdk.SdkPushBase;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void theGameScreenLoadsTheGameSetsUpTheSdkAndHoldsTheScreenOnWhileInFront() throws Exception {
        BDGameSDK.answerInit(0);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The engine's view is the first child of the content frame, as Cocos2dxActivity's
        // onCreate sets it.
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue(ShadowLog.getLogsForTag(GameActivity.TAG).stream().anyMatch(l -> l.msg.equals("ResultCode.INIT_SUCCESS")));
        assertSame(game, SdkLoginBase.sContext);
        assertSame(game, SdkPay.sContext);
        assertSame(game, SdkPushBase.sContext);
        assertSame(game, AppVersion.sContext);

        // Setup must already hold a wake lock.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        // Fetched again, because resume may take a new lock rather than reacquire the old one.
        lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void aFailedSdkStartIsShown() {
        BDGameSDK.answerInit(-10);
        Robolectric.buildActivity(GameActivity.class).setup();
        // Put back before asserting so that later tests, which share BDGameSDK's static answer,
        // start from success; the failure toast was already shown during setup.
        BDGameSDK.answerInit(0);
        assertEquals("启动失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenFollowsGravity() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager has no sensors until one is added, and the sensor is added
        // before setup so the screen can register for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();

        // x = -9.5 is past -3, so reverse landscape is requested and applied once the looper
        // idles.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {-9.5f, 0, 1}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());

        // x = 0.5 is within the threshold, so nothing is sent and the earlier orientation stays.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0.5f, 0, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {9.5f, 0, 1}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());

        // Pausing unregisters the listener and resuming registers it again, which the event after
        // resume proves by still turning the screen.
        controller.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.resume();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {-9.5f, 0, 1}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());
    }

    @Test
    public void stopAppKillsTheProcess() {
        // ShadowProcess records the kill of this process instead of ending the test run.
        GameActivity.stopApp();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
