/*
 * Serves as the app's start screen: each button is wired to open one screen, and the class also
 * holds two static helpers that the other screens share. The first helper is the emoji set. The
 * second turns a buffer of microphone samples into a frequency in Hz.
 */
package br.bars.galaxylight;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The start screen: one button for each screen of the app.
 */
public class MainActivity extends AppCompatActivity {

    // The strobe screens show a random one of these on each flash.
    static String[] emojis = {"\uD83D\uDE00", "\uD83D\uDE2C", "\uD83D\uDE0E", "\uD83D\uDE1C", "\uD83D\uDE31", "\uD83C\uDF89", "\uD83D\uDD25", "\uD83D\uDC7D"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Each call must run after setContentView, because abreTela looks the button up in the
        // layout that setContentView has just set; before it, findViewById would find nothing.
        abreTela(R.id.btStrobe, StrobeActivity.class);
        abreTela(R.id.btFlashStrobe, FlashStrobeActivity.class);
        abreTela(R.id.btColorStrobe, ColorStrobeActivity.class);
        abreTela(R.id.btCrazyMessage, CrazyMessageActivity.class);
        abreTela(R.id.btEmojiStrobe, EmojiStrobeActivity.class);
        abreTela(R.id.btEqualizer, EqualizerActivity.class);
        abreTela(R.id.btImageStrobe, ImageStrobeActivity.class);
        abreTela(R.id.btOptions, OptionsActivity.class);
    }

    // The button with this id starts the given screen.
    void abreTela(int id, final Class<?> tela) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Intent is built on every click, so each press starts a fresh instance of
                // the target screen.
                Intent it = new Intent(MainActivity.this, tela);
                startActivity(it);
            }
        });
    }

    /**
     * Dominant frequency of the buffer in Hz, by zero crossings: each sign change between
     * neighbouring samples is half a cycle, over a duration of audioData.length / sampleRate
     * seconds. Silence gives 0.
     */
    static int calculate(int sampleRate, short[] audioData) {
        int crossings = 0;
        for (int i = 1; i < audioData.length; i++) {
            // A sample of zero counts as non-negative, so an all-zero buffer has no sign changes
            // and gives 0.
            if ((audioData[i - 1] < 0) != (audioData[i] < 0)) {
                crossings++;
            }
        }
        // With 11025 samples of a 440 Hz tone at 11025 Hz there are about 880 crossings, and 880 /
        // 2.0 * 11025 / 11025 gives 440. An empty buffer gives 0.0 / 0, which is NaN, and casting
        // NaN to int gives 0.
        return (int) (crossings / 2.0 * sampleRate / audioData.length);
    }
}
