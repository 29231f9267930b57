/*
 * Drives the torch-flashing screens under Robolectric: a fake camera reports torch support, Mic
 * supplies microphone levels, and the test runs the main-thread tasks those levels post, one at a
 * time. After each task it reads the torch mode back from camera 0. Each test sets the flash
 * feature flag before building its screen, because the screens check it while being created. The
 * last test uses real time, since the volume hint depends on elapsed seconds.
 */
package br.bars.galaxylight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The screens that flash the camera torch: Flash Strobe and Emoji Strobe. */
@RunWith(RobolectricTestRunner.class)
public class FlashScreensTest {

    /**
     * The main looper's shadow lets each test run the posted tasks one by one, or all at once with
     * idle.
     */
    ShadowLooper main = shadowOf(Looper.getMainLooper());

    @Before
    public void torchAndPermissions() {
        // Camera 0 is opened here only to give it the torch and off modes that the screens switch
        // between. It is released afterwards, so the screen under test can open it again.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        camera.release();
        // With both permissions granted up front, the screens start capture straight away instead
        // of asking for them.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * The screens read this feature flag to decide whether the device can flash. With false, the
     * screen closes, as the third test shows.
     */
    static void hasFlash(boolean flash) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
    }

    static String torch() {
        // Reopening camera 0 here relies on the flash mode that the screen set still being in
        // place.
        return Camera.open(0).getParameters().getFlashMode();
    }

    @Test
    public void flashStrobeTurnsTheTorchOnThenOffUnderTheSavedMessage() throws Exception {
        hasFlash(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("GalaxyPreferences", Context.MODE_PRIVATE)
                .edit().putString("message", "Festa").commit();
        // One read whose level is inside the band, then a level above it that flashes nothing.
        Mic.play((read, i) -> read == 0 ? 300 : 2000);
        ActivityController<FlashStrobeActivity> controller = Robolectric.buildActivity(FlashStrobeActivity.class).setup();
        Mic.listen(3);

        // The first posted task switches the torch on for the in-band read. The second task,
        // posted for the loud read, switches it off.
        main.runOneTask();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
        main.runOneTask();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, torch());
        assertEquals("Festa", controller.get().etFlashStrobeStrobe.getText().toString());
        controller.pause();
    }

    @Test
    public void emojiStrobeLightsTheTorchAndAnEmojiOnWhite() throws Exception {
        hasFlash(true);
        Mic.play((read, i) -> read == 0 ? -300 : 2000);
        ActivityController<EmojiStrobeActivity> controller = Robolectric.buildActivity(EmojiStrobeActivity.class).setup();
        EmojiStrobeActivity emoji = controller.get();
        Mic.listen(3);

        main.runOneTask();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, torch());
        // While the torch is on, the emoji screen is also expected to go white and show one of the
        // shared emojis.
        assertEquals(Color.WHITE, StrobeScreensTest.background(emoji.layoutEmojiStrobe));
        assertTrue(Arrays.asList(MainActivity.emojis).contains(emoji.emoji1.getText().toString()));
        controller.pause();
    }

    @Test
    public void deviceWithoutFlashIsToldAndTheScreenCloses() {
        hasFlash(false);
        for (Class<? extends Activity> screen : Arrays.asList(FlashStrobeActivity.class, EmojiStrobeActivity.class)) {
            // The toast record is reset on every pass, so the latest toast comes from this screen
            // and not from the one before.
            ShadowToast.reset();
            // Only create is run: the flash check and the finish already happen there, before the
            // screen would start.
            Activity activity = Robolectric.buildActivity(screen).create().get();
            assertEquals("Dispositivo sem Flash", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void silenceBringsTheVolumeHintAfterFiveSeconds() throws Exception {
        hasFlash(true);
        Mic.play((read, i) -> 0);
        ActivityController<FlashStrobeActivity> controller = Robolectric.buildActivity(FlashStrobeActivity.class).setup();
        // A single read is enough here; after it, the capture thread keeps reading silence.
        Mic.listen(1);
        String hint = controller.get().getString(R.string.needVolume);

        // At four seconds no toast may have appeared yet; the hint must wait for five seconds of
        // silence.
        Thread.sleep(4000);
        main.idle();
        assertEquals(0, ShadowToast.shownToastCount());
        // Polls for up to five more seconds, draining the looper every 50 ms so that the posted
        // toast is shown.
        long end = System.currentTimeMillis() + 5000;
        while (!ShadowToast.showedToast(hint) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            main.idle();
        }
        assertTrue(ShadowToast.showedToast(hint));
        controller.pause();
    }
}
