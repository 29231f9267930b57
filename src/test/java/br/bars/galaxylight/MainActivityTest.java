/*
 * Checks the start screen and its frequency helper. The first test confirms that the launcher
 * intent reaches MainActivity, then clicks every button in turn and compares the screen it starts.
 * The second test feeds MainActivity.calculate one second of a generated tone, then a silent
 * buffer.
 */
package br.bars.galaxylight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromLauncherAndEachButtonOpensItsScreen() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("br.bars.galaxylight");
        // The package's launch intent must resolve to MainActivity, as declared in the manifest.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        int[] buttons = {R.id.btStrobe, R.id.btFlashStrobe, R.id.btColorStrobe, R.id.btCrazyMessage,
                R.id.btEmojiStrobe, R.id.btEqualizer, R.id.btImageStrobe, R.id.btOptions};
        Class<?>[] screens = {StrobeActivity.class, FlashStrobeActivity.class, ColorStrobeActivity.class,
                CrazyMessageActivity.class, EmojiStrobeActivity.class, EqualizerActivity.class,
                ImageStrobeActivity.class, OptionsActivity.class};
        // The two arrays must stay in the same order, since button i is paired with screen i.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void calculateGivesToneFrequencyAndZeroForSilence() {
        // 11025 samples at 11025 Hz is one second of tone, giving about 880 sign changes and so
        // 440 Hz, within 2.
        short[] tone = new short[11025];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) Mic.tone(440, i);
        }
        assertEquals(440, MainActivity.calculate(11025, tone), 2);
        // A zeroed buffer has no negative samples, so no crossings, and the result is 0.
        assertEquals(0, MainActivity.calculate(11025, new short[2048]));
    }
}
