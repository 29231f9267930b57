/*
 * Covers the three screens that flash the display, plus the lifecycle and permission rules they
 * share with the torch, equalizer and picture screens. Before each test the message is set to
 * Galaxy. Mic supplies the samples, and the posted UI tasks run through the main looper. The
 * static helpers grantMicrophone, background and isStrobeColour are also used by the other test
 * classes. The lifecycle test walks every capture screen through two quick resume and pause
 * cycles, then checks that the last capture thread has ended and the recorder has been released.
 */
package br.bars.galaxylight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;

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
import java.util.List;
import java.util.function.Function;

/** The screens that flash the display: Strobe, Color Strobe and Crazy Message. */
@RunWith(RobolectricTestRunner.class)
public class StrobeScreensTest {

    /**
     * Holds the main looper's shadow, through which the tests run the screens' posted UI tasks.
     */
    ShadowLooper main = shadowOf(Looper.getMainLooper());

    @Before
    public void saveMessage() {
        // commit writes synchronously, so the screen built next already reads Galaxy.
        RuntimeEnvironment.getApplication().getSharedPreferences("GalaxyPreferences", Context.MODE_PRIVATE)
                .edit().putString("message", "Galaxy").commit();
    }

    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    static void grantMicrophone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    static int background(View view) {
        // The cast assumes each screen sets its background as a plain colour; any other drawable
        // would throw here.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void strobeFlashesWhiteWithAnEmojiThenBlack() throws Exception {
        grantMicrophone();
        // One read whose mean level is 200, inside the band, then silence.
        Mic.play((read, i) -> read == 0 ? -200 : 0);
        ActivityController<StrobeActivity> controller = Robolectric.buildActivity(StrobeActivity.class).setup();
        StrobeActivity strobe = controller.get();
        // Three reads make sure that both the loud read and a silent read have posted their tasks
        // before the looper is stepped.
        Mic.listen(3);

        // The first task is the flash, turning the screen white with an emoji. The second comes
        // from the silent read and turns it black.
        main.runOneTask();
        assertEquals(Color.WHITE, background(strobe.strobe));
        assertTrue(Arrays.asList(MainActivity.emojis).contains(strobe.mainMessage.getText().toString()));
        main.runOneTask();
        assertEquals(Color.BLACK, background(strobe.strobe));
        controller.pause();
    }

    @Test
    public void colorStrobeColoursTheBackgroundUnderTheSavedMessage() throws Exception {
        grantMicrophone();
        // The level is 300 on every read, so every read falls in the band and every task
        // recolours; idle runs them all.
        Mic.play((read, i) -> 300);
        ActivityController<ColorStrobeActivity> controller = Robolectric.buildActivity(ColorStrobeActivity.class).setup();
        ColorStrobeActivity color = controller.get();
        Mic.listen(2);
        main.idle();

        assertEquals("Galaxy", color.tvTitleColorStrobe.getText().toString());
        assertTrue(isStrobeColour(color.strobecolors, background(color.strobe)));
        controller.pause();
    }

    static boolean isStrobeColour(String[] colours, int colour) {
        for (String c : colours) {
            // Color.parseColor throws on a string it cannot read, so a bad entry in the screen's
            // colour list fails the test here.
            if (Color.parseColor(c) == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void crazyMessageBlanksOneLetterAndRecolours() throws Exception {
        grantMicrophone();
        // Negative samples of -301 are used here, as in the torch tests; the test expects the
        // letter change and a strobe colour.
        Mic.play((read, i) -> -301);
        ActivityController<CrazyMessageActivity> controller = Robolectric.buildActivity(CrazyMessageActivity.class).setup();
        CrazyMessageActivity crazy = controller.get();
        Mic.listen(2);
        main.idle();

        String shown = crazy.tvMainMessageCrazyMessage.getText().toString();
        // The shown text must be Galaxy with one letter replaced by a space. For Gal xy the blank
        // is at 3, and Gal plus a plus xy rebuilds Galaxy. With no space, indexOf gives -1 and
        // substring throws.
        int blank = shown.indexOf(' ');
        assertEquals("Galaxy", shown.substring(0, blank) + "Galaxy".charAt(blank) + shown.substring(blank + 1));
        assertTrue(isStrobeColour(crazy.strobecolors, background(crazy.background)));
        controller.pause();

        // A message cleared in the settings leaves no letter to blank, and the colours go on.
        RuntimeEnvironment.getApplication().getSharedPreferences("GalaxyPreferences", Context.MODE_PRIVATE)
                .edit().putString("message", "").commit();
        // Setting black first makes the check below see a colour set after this resume, not the
        // one left from before.
        crazy.background.setBackgroundColor(Color.BLACK);
        Mic.play((read, i) -> -301);
        // Resuming reads the cleared message, so the screen has no letter to blank but still
        // recolours.
        controller.resume();
        Mic.listen(2);
        main.idle();
        assertEquals("", crazy.tvMainMessageCrazyMessage.getText().toString());
        assertTrue(isStrobeColour(crazy.strobecolors, background(crazy.background)));
        controller.pause();
    }

    /** Pauses the screen straight after each of two resumes; its last capture thread ends and its recorder is freed. */
    static <T extends Activity> void pauseRightAfterResume(Class<T> screen, Function<T, Thread> thread,
            Function<T, AudioRecord> recorder) throws Exception {
        // create and start are run without resume, so the loop below controls every resume.
        ActivityController<T> controller = Robolectric.buildActivity(screen).create().start();
        // Two resume and pause cycles, each pausing straight after its resume, check that a
        // capture started and stopped at once leaves no thread or recorder behind.
        T activity = controller.resume().pause().resume().pause().get();
        assertFalse(screen.getSimpleName(), thread.apply(activity).isAlive());
        // The recorder is expected to be released, since a released AudioRecord reports
        // STATE_UNINITIALIZED.
        assertEquals(screen.getSimpleName(), AudioRecord.STATE_UNINITIALIZED, recorder.apply(activity).getState());
    }

    @Test
    public void everyScreenPausedRightAfterResumingStopsCaptureAndFreesTheMicrophone() throws Exception {
        // Every permission and the flash feature are set, so all seven screens reach their capture
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        pauseRightAfterResume(StrobeActivity.class, a -> a.t2, a -> a.ar);
        pauseRightAfterResume(ColorStrobeActivity.class, a -> a.t2, a -> a.ar);
        pauseRightAfterResume(CrazyMessageActivity.class, a -> a.t2, a -> a.ar);
        pauseRightAfterResume(FlashStrobeActivity.class, a -> a.t2, a -> a.ar);
        pauseRightAfterResume(EmojiStrobeActivity.class, a -> a.t2, a -> a.ar);
        // The equalizer keeps its thread in t; the other screens keep theirs in t2.
        pauseRightAfterResume(EqualizerActivity.class, a -> a.t, a -> a.ar);
        pauseRightAfterResume(ImageStrobeActivity.class, a -> a.t2, a -> a.ar);
    }

    @Test
    public void settingsButtonOpensSettings() {
        // No permission was granted here, and the settings button still starts the options screen.
        StrobeActivity strobe = Robolectric.buildActivity(StrobeActivity.class).setup().get();
        strobe.btSettingsStrobe.performClick();
        assertEquals(OptionsActivity.class.getName(),
                shadowOf(strobe).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionShowsToastAndCloses() {
        StrobeActivity strobe = Robolectric.buildActivity(StrobeActivity.class).setup().get();
        // Without the microphone permission, the strobe screen asks for exactly that one
        // permission.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(strobe).getLastRequestedPermission().requestedPermissions));
        // A denial with request code 0 shows the microphone toast and closes the screen.
        strobe.onRequestPermissionsResult(0, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Sem permissão para usar o microfone, tente novamente.", ShadowToast.getTextOfLatestToast());
        assertTrue(strobe.isFinishing());

        // The flash screen needs both permissions: a refused camera closes it too.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        FlashStrobeActivity flash = Robolectric.buildActivity(FlashStrobeActivity.class).setup().get();
        List<String> asked = Arrays.asList(shadowOf(flash).getLastRequestedPermission().requestedPermissions);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), asked);
        // The microphone is granted but the camera is denied; one denial is enough to close the
        // screen, with a different toast.
        flash.onRequestPermissionsResult(0, asked.toArray(new String[0]),
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Verifique as permissões e tente novamente.", ShadowToast.getTextOfLatestToast());
        assertTrue(flash.isFinishing());

        // The picture screen needs the microphone and the pictures before it listens.
        ImageStrobeActivity image = Robolectric.buildActivity(ImageStrobeActivity.class).setup().get();
        asked = Arrays.asList(shadowOf(image).getLastRequestedPermission().requestedPermissions);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES), asked);
        // Before the permissions are answered, the picture screen has not created its capture
        // thread.
        assertNull(image.t2);
        image.onRequestPermissionsResult(0, asked.toArray(new String[0]),
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(image.isFinishing());
    }
}
