/*
 * Turns the screen into a sound-driven strobe while the activity is in the foreground. A
 * background thread started by pisca reads microphone buffers and reduces each one to the absolute
 * mean of its samples, stored in frequencia. When that value lies between lowLimit and highLimit,
 * the thread posts a message to handler, which repaints the layout background, and sometimes the
 * title text, with a random colour from strobecolors. onResume loads the message and sensitivity
 * from the shared preferences before starting the thread. onPause stops it by clearing recorder,
 * joining the thread and releasing the recorder.
 */
package br.bars.galaxylight;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class ColorStrobeActivity extends AppCompatActivity {

    Thread t2;
    AudioRecord ar;
    short buffer[];
    /**
     * Bounds on the mean sample level that trigger a flash. onResume overwrites both from the
     * highSensibility preference: 20 and 1500 when it is set, otherwise 60 and 1000, so the wider
     * window also reacts to quieter and louder sound.
     */
    int lowLimit = 60;
    int highLimit = 1000;
    /**
     * Written by the capture thread after every read and read again on the main thread by handler.
     * The value seen there may therefore belong to a later buffer than the one that sent the
     * message.
     */
    double frequencia;
    TextView tvTitleColorStrobe;
    RelativeLayout strobe;
    ImageButton btSettingsColorStrobe;
    /**
     * Loop condition of the capture thread. It is volatile so that the false written by onPause on
     * the main thread is seen by the loop, which then ends after its current read and sleep.
     */
    volatile boolean recorder = false;
    final int REQUEST_CODE = 0;
    String strobecolors[] = {"#FF0000","#00FF00","#0000FF","#6A5ACD","#FF1493","#FF69B4","#8A2BE2","#4682B4","#800000","#DC143C","#00FFFF","#FFD700","#F0E68C","#E0FFFF","#D8BFD8","#F0FFFF","#FFFFFF","#EEE8AA","#BDB76B","#6B8E23","#FF4500","#FF8C00","#FF0000","#48D1CC"};
    SharedPreferences sp;
    boolean highSensibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_strobe);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        strobe = (RelativeLayout) findViewById(R.id.colorStrobe);
        tvTitleColorStrobe = (TextView) findViewById(R.id.tvTitleColorStrobe);

        btSettingsColorStrobe = (ImageButton) findViewById(R.id.btSettingsColorStrobe);

        sp = getSharedPreferences("GalaxyPreferences", MODE_PRIVATE);

        btSettingsColorStrobe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ColorStrobeActivity.this, OptionsActivity.class);
                startActivity(it);
            }
        });

    }

    /**
     * Built with no looper argument, so it binds to the thread constructing the activity, the main
     * thread. Every view change posted by the capture thread therefore runs there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case 0:
                    Random r = new Random();

                    // nextInt() % 24 lies in -23..23 and abs folds it to 0..23; for example -50 %
                    // 24 is -2, giving index 2.
                    strobe.setBackgroundColor(Color.parseColor(strobecolors[Math.abs(r.nextInt() % strobecolors.length)]));
                    // Recolours the title only when the integer part of the current level is even,
                    // so roughly every other flash also changes the text colour.
                    if((int)frequencia % 2 == 0) {
                        tvTitleColorStrobe.setTextColor(Color.parseColor(strobecolors[Math.abs(r.nextInt() % strobecolors.length)]));
                    }
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Preferences are read on every resume, so settings changed in OptionsActivity take effect
        // when the user comes back.
        tvTitleColorStrobe.setText(sp.getString("message", "Galaxy Lights"));
        highSensibility = sp.getBoolean("highSensibility", false);
        if (highSensibility) {
            lowLimit = 20;
            highLimit = 1500;
        } else {
            lowLimit = 60;
            highLimit = 1000;
        }

        // Without the permission, only the request is made and nothing starts here; capture begins
        // only on a later onResume that finds the permission granted.
        if (ContextCompat.checkSelfPermission(ColorStrobeActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ColorStrobeActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
        } else
            pisca();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (ContextCompat.checkSelfPermission(ColorStrobeActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Must come before the join: the loop exits only once it sees false, so joining first
            // would wait forever.
            recorder = false;
            // the recorder is created on the background thread; once that thread has ended, the
            // recorder exists and no read is in progress
            try {
                t2.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (ar != null) {
                ar.stop();
                ar.release();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty result array counts as a denial and closes the activity. A grant starts nothing
        // here, which leaves the start to onResume.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(ColorStrobeActivity.this, "Sem permissão para usar o microfone, tente novamente.", Toast.LENGTH_LONG).show();
            ColorStrobeActivity.this.finish();
        }

    }

    public void pisca() {
        Runnable run = new Runnable() {
            @Override
            public void run() {

                // Smallest buffer size the device accepts for 11025 Hz mono 16-bit capture. The
                // same number is then used as the length of the short array and as the count asked
                // of each read.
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
                    // The returned count, not bufferSize, bounds the summing loop, so a short read
                    // only sums the samples actually filled.
                    int bufferReadResult = ar.read(buffer, 0, bufferSize);
                    for (int i = 0; i < bufferReadResult; i++) {
                        total = total + buffer[i];
                    }
                    // Mean of the signed samples, made positive on the next line: samples 100, -40
                    // and 240 sum to 300, giving a mean of 100.
                    frequencia = total / bufferReadResult;
                    frequencia = Math.abs(frequencia);

                    if (frequencia > lowLimit) {
                        if (frequencia < highLimit) {
                            try {
                                handler.sendEmptyMessage(0);
                                // The pause after a flash is the level modulo 80, so 0 to 79 ms.
                                // The level 100 from above gives 20 ms, while 160 gives 0 and the
                                // next read follows at once.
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
        // set before the thread starts, so that a pause straight after this resume clears it
        recorder = true;
        t2.start();
    }

}
