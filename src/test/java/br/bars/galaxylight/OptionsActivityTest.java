/*
 * Shows that settings saved on the options screen take effect when a strobe screen resumes. A
 * constant level of 40 first leaves the colour screen black. The test then changes the message and
 * the sensitivity switch, checks that both were saved at once, and leaves through the home button.
 * Finally it resumes the colour screen with a new source and expects the new message and a strobe
 * colour.
 */
package br.bars.galaxylight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void savedSettingsApplyWhenAStrobeScreenResumes() throws Exception {
        StrobeScreensTest.grantMicrophone();
        // A level of 40 lies under the normal band and inside the high-sensitivity one.
        Mic.play((read, i) -> 40);
        ActivityController<ColorStrobeActivity> color = Robolectric.buildActivity(ColorStrobeActivity.class).setup();
        Mic.listen(2);
        // Draining the looper applies anything the two reads posted; a black background afterwards
        // means the level of 40 changed nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLACK, StrobeScreensTest.background(color.get().strobe));
        // The pause ends this capture, so the later resume starts a new one that reads the saved
        // settings.
        color.pause();

        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class).setup();
        OptionsActivity options = controller.get();
        assertEquals("Configurações", options.getSupportActionBar().getTitle());
        // With nothing saved yet, the message field shows this default text.
        assertEquals("Galaxy Lights", options.etMessage.getText().toString());
        options.etMessage.setText("Festa");
        options.highSensibilitSwitch.setChecked(true);
        SharedPreferences sp = RuntimeEnvironment.getApplication()
                .getSharedPreferences("GalaxyPreferences", Context.MODE_PRIVATE);
        // Both values are already in the preferences without any save action, so the field and the
        // switch write on change.
        assertEquals("Festa", sp.getString("message", null));
        assertTrue(sp.getBoolean("highSensibility", false));
        shadowOf(options).clickMenuItem(android.R.id.home);
        assertTrue(options.isFinishing());

        // A new source is needed because the earlier one was used up; the resumed screen creates a
        // new recorder that reads from this one.
        Mic.play((read, i) -> 40);
        color.resume();
        Mic.listen(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Festa", color.get().tvTitleColorStrobe.getText().toString());
        // A strobe colour now shows that the high-sensitivity band includes the level of 40.
        assertTrue(StrobeScreensTest.isStrobeColour(color.get().strobecolors,
                StrobeScreensTest.background(color.get().strobe)));
        color.pause();
    }
}
