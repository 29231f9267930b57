/*
 * Checks the equalizer screen by feeding it a pure tone through Mic and reading the four bars once
 * capture has stopped. The steps run in a fixed order: the source is set, the screen is built, the
 * capture thread is let through for three reads, the screen is paused, and then the main looper is
 * drained so that the bar updates posted by the capture thread are applied.
 */
package br.bars.galaxylight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    @After
    public void quiet() {
        // Clearing the source keeps the tone of this test from reaching the recorder of the next
        // test.
        ShadowAudioRecord.clearSource();
    }

    /** Plays a tone and gives the four bars' progress once capture has stopped. */
    static int[] bars(int hz) throws Exception {
        // The tone is installed before setup so that the recorder the screen creates on resume
        // reads from it.
        Mic.play((read, i) -> Mic.tone(hz, i));
        ActivityController<EqualizerActivity> controller = Robolectric.buildActivity(EqualizerActivity.class).setup();
        EqualizerActivity equalizer = controller.get();
        Mic.listen(3);
        controller.pause();
        // Without draining the main looper, the posted progress updates would not have reached the
        // bars yet.
        shadowOf(Looper.getMainLooper()).idle();
        return new int[]{equalizer.soundLevel.getProgress(), equalizer.soundLevel2.getProgress(),
                equalizer.soundLevel3.getProgress(), equalizer.soundLevel4.getProgress()};
    }

    @Test
    public void aToneLightsTheBarOfItsBand() throws Exception {
        StrobeScreensTest.grantMicrophone();

        int[] low = bars(200);
        assertEquals(0, low[0]);
        // A 200 Hz tone is expected near 100 on the second bar, within 5, and to leave the other
        // three bars at zero.
        assertEquals(100, low[1], 5);
        assertEquals(0, low[2] + low[3]);

        int[] high = bars(700);
        assertEquals(0, high[0] + high[1] + high[2]);
        // Here the fourth bar's progress is expected to equal the tone's own frequency, within 5,
        // while the other bars stay at zero.
        assertEquals(700, high[3], 5);
    }
}
