/*
 * Flashes the camera torch, the screen background and a random emoji in time with sound from the
 * microphone. onCreate closes the activity on devices without a camera flash. onResume asks for
 * audio and camera permission, or, when both are held, opens the camera, caches its parameters in
 * p and starts two threads. pisca's capture loop, for each buffer whose absolute mean level lies
 * between lowLimit and highLimit, posts a torch-on message and then a torch-off message.
 * aguardaMensagem's one-shot check posts a volume hint after five seconds if the level is still
 * below lowLimit. handler applies all three messages on the main thread, and onPause stops the
 * loop, releases the recorder and then the camera.
 */
package br.bars.galaxylight;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class EmojiStrobeActivity extends AppCompatActivity {

    /**
     * Runs the one-shot five-second check started by aguardaMensagem; onPause does not join or
     * stop it.
     */
    Thread t1;
    Thread t2;
    AudioRecord ar;
    short buffer[];
    /**
     * Volatile loop flag shared by the capture thread and handler. onPause clears it before
     * releasing the camera, and both handler cases test it.
     */
    volatile boolean recorder = false;
    final int REQUEST_CODE = 0;
    SharedPreferences sp;
    int lowLimit = 60;
    int highLimit = 1000;
    double frequencia;
    boolean highSensibility;
    /**
     * Opened in onResume and released in onPause. p is fetched once after opening, and every torch
     * change edits it and applies it again.
     */
    Camera cam;
    Camera.Parameters p;
    TextView emoji1, emoji2, emoji3, emoji4;
    LinearLayout layoutEmojiStrobe;
    ImageButton btSettingsFlashEmojiStrobe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emoji_strobe);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        emoji1 = (TextView) findViewById(R.id.etEmoji1Strobe);
        layoutEmojiStrobe = (LinearLayout) findViewById(R.id.layoutEmojiStrobe);
        btSettingsFlashEmojiStrobe = (ImageButton) findViewById(R.id.btSettingsFlashEmojiStrobe);

        sp = getSharedPreferences("GalaxyPreferences", MODE_PRIVATE);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Toast.makeText(EmojiStrobeActivity.this, "Dispositivo sem Flash", Toast.LENGTH_LONG).show();
            EmojiStrobeActivity.this.finish();
        }

        btSettingsFlashEmojiStrobe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(EmojiStrobeActivity.this, OptionsActivity.class);
                startActivity(it);
            }
        });

    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case 0:
                    // Guards against messages still queued when onPause ran. recorder is cleared
                    // there before the camera is released, and because both run on the main
                    // thread, a later message sees false and leaves the released camera untouched.
                    if (recorder) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        cam.setParameters(p);
                        cam.startPreview();
                        layoutEmojiStrobe.setBackgroundColor(Color.parseColor("#000000"));
                    }
                    break;

                case 1:
                    if (recorder) {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        cam.setParameters(p);
                        cam.startPreview();
                        Random r = new Random();
                        // Picks a random entry of MainActivity.emojis for the first text view each
                        // time the torch lights.
                        emoji1.setText(MainActivity.emojis[Math.abs(r.nextInt()) % MainActivity.emojis.length]);
                        layoutEmojiStrobe.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }
                    break;

                case 2:
                    // Posted by aguardaMensagem's check, and unlike the torch cases it does not
                    // depend on recorder.
                    Toast.makeText(EmojiStrobeActivity.this, R.string.needVolume, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Sensitivity is reread on each resume; it selects the trigger window 20..1500 when set,
        // otherwise 60..1000.
        highSensibility = sp.getBoolean("highSensibility", false);

        if (highSensibility) {
            lowLimit = 20;
            highLimit = 1500;
        } else {
            lowLimit = 60;
            highLimit = 1000;
        }

        // Both permissions are requested together. onRequestPermissionsResult reads their results
        // by index in this order, with audio at 0 and camera at 1.
        String[] permissoes = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

        if (ContextCompat.checkSelfPermission(EmojiStrobeActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(EmojiStrobeActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(EmojiStrobeActivity.this, permissoes, REQUEST_CODE);
        } else {
            // The camera and its parameters are set before either thread starts, so handler finds
            // them when the first torch message arrives.
            cam = Camera.open();
            p = cam.getParameters();
            pisca();
            // Started after pisca, so the five-second check reads the level that the capture loop
            // writes.
            aguardaMensagem();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The capture thread may not have made its recorder yet; once the thread has ended, the
        // recorder exists and no read is in progress.
        if (ContextCompat.checkSelfPermission(EmojiStrobeActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                t2 != null) {
            // Cleared before the join, because the loop leaves only after seeing false; it also
            // makes handler skip torch messages from here on.
            recorder = false;
            try {
                t2.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ar.stop();
            ar.release();
        }

        // The camera is released only if it was opened; its preview is stopped first.
        if (ContextCompat.checkSelfPermission(EmojiStrobeActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                cam != null) {
            cam.stopPreview();
            cam.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A denial of either permission closes the activity. A full grant starts nothing here, and
        // the camera and threads wait for the next onResume.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(EmojiStrobeActivity.this, "Verifique as permissôes e tente novamente.", Toast.LENGTH_LONG).show();
            EmojiStrobeActivity.this.finish();
        }

    }

    public void pisca() {
        Runnable run = new Runnable() {
            @Override
            public void run() {

                // Minimum device buffer size for 11025 Hz mono 16-bit capture, reused as the short
                // array length and the amount asked of each read.
                int bufferSize = AudioRecord.getMinBufferSize(11025,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

                ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 11025,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                buffer = new short[bufferSize];
                ar.startRecording();

                while (recorder) {
                    double total = 0;
                    int bufferReadResult = ar.read(buffer, 0, bufferSize);
                    for (int i = 0; i < bufferReadResult; i++) {
                        total = total + buffer[i];
                    }
                    // Absolute mean of the signed samples read; for example, -200, -100 and 0 sum
                    // to -300, so the mean -100 becomes 100.
                    frequencia = total / bufferReadResult;
                    frequencia = Math.abs(frequencia);

                    Log.e("frequencia", ":" + frequencia);

                    if (frequencia > lowLimit) {
                        if (frequencia < highLimit) {

                            try {
                                // Each qualifying buffer makes one flash: torch on with a white
                                // background, 10 ms between the two posts, then torch off with a
                                // black background.
                                handler.sendEmptyMessage(1);
                                t2.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            try {
                                handler.sendEmptyMessage(0);
                                // Dark gap after a flash is the level modulo 80; a level of 130
                                // gives 50 ms, while 160 gives no gap at all.
                                t2.sleep((long) (frequencia % 80));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
        t2 = new Thread(run);
        // Set before the thread starts, so that a pause straight after this resume clears it.
        recorder = true;
        t2.start();
    }

    public void aguardaMensagem() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits five seconds, once. If the latest level is still under lowLimit, which
                    // also holds when no buffer has been measured yet because frequencia starts at
                    // 0, message 2 asks for more volume.
                    t1.sleep(5000);
                    if (frequencia < lowLimit) {
                        handler.sendEmptyMessage(2);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        t1 = new Thread(run);
        t1.start();
    }
}
