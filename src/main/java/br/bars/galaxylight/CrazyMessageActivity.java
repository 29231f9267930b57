/*
 * Shows the saved message over a strobing background and scrambles it in time with sound from the
 * microphone. A background thread started by pisca reduces each buffer to the absolute mean of its
 * samples in frequencia. When that level lies between lowLimit and highLimit, the thread posts
 * message 0, which blanks one random letter and recolours the background, and on even levels it
 * first posts message 1, which recolours and moves the text. onResume loads the message and limits
 * from the preferences before starting the thread, and onPause stops it, joins it and releases the
 * recorder. The thread and the main thread share frequencia, recorder, the limits and ar.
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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class CrazyMessageActivity extends AppCompatActivity {

    Thread t2;
    AudioRecord ar;
    short buffer[];
    double frequencia;
    TextView tvMainMessageCrazyMessage;
    RelativeLayout background;
    ImageButton btSettingsCrazyMessage;
    volatile boolean recorder = false;
    /**
     * Trigger window for the mean level; onResume resets it to 20..1500 with high sensitivity,
     * otherwise 60..1000.
     */
    int lowLimit = 60;
    int highLimit = 1000;
    final int REQUEST_CODE = 0;
    String strobecolors[] = {"#FF0000","#00FF00","#0000FF","#6A5ACD","#FF1493","#FF69B4","#8A2BE2","#4682B4","#800000","#DC143C","#00FFFF","#FFD700","#F0E68C","#E0FFFF","#D8BFD8","#F0FFFF","#FFFFFF","#EEE8AA","#BDB76B","#6B8E23","#FF4500","#FF8C00","#FF0000","#48D1CC"};
    SharedPreferences sp;
    /**
     * Text as stored in the preferences. handler always blanks a letter of this unchanged copy, so
     * each flash shows the full message with just one position replaced, and earlier blanks are
     * not kept.
     */
    String message;
    boolean highSensibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crazy_message);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        btSettingsCrazyMessage = (ImageButton) findViewById(R.id.btSettingsCrazyMessage);
        tvMainMessageCrazyMessage = (TextView) findViewById(R.id.etMainMessageCrazyMessage);
        background = (RelativeLayout) findViewById(R.id.strobeCrazy);

        sp = getSharedPreferences("GalaxyPreferences", MODE_PRIVATE);

        btSettingsCrazyMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(CrazyMessageActivity.this,OptionsActivity.class);
                startActivity(it);
            }
        });

    }

    /**
     * Bound to the main thread's looper, because it is built while the activity is constructed
     * there; both message kinds touch views, so they must run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case 0:
                    Random r = new Random();
                    // a message cleared in the settings has no letter to blank
                    if (!message.isEmpty()) {
                        // Gives a position in 0..length-1, as changeCharInPosition requires. For
                        // an 8-letter message, a nextInt() of -13 gives -13 % 8 = -5, so index 5
                        // becomes a space.
                        int currentPos = Math.abs(r.nextInt() % message.length());
                        String aux = changeCharInPosition(currentPos,' ',message);
                        tvMainMessageCrazyMessage.setText(aux);
                    }
                    // Index folding as above: the remainder by 24 lies in -23..23 and abs maps it
                    // onto 0..23.
                    background.setBackgroundColor(Color.parseColor(strobecolors[Math.abs(r.nextInt() % strobecolors.length)]));
                    break;

                // Sent only for even levels and always before message 0 from the same loop pass,
                // so the queue handles the colour and move first.
                case 1:
                    Random r2 = new Random();
                    tvMainMessageCrazyMessage.setTextColor(Color.parseColor(strobecolors[Math.abs(r2.nextInt() % strobecolors.length)]));
                    Display display = getWindowManager().getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    float scale = getResources().getDisplayMetrics().density;
                    // Screen size is converted to density-independent units and reduced by 100. On
                    // a 1080 by 1920 pixel screen at density 3, this gives width 260 and height
                    // 540.
                    float height = (metrics.heightPixels / scale) - 100;
                    float width = (metrics.widthPixels / scale) - 100;
                    float randomx = r2.nextFloat() + Math.abs(r2.nextInt());
                    // The -100 here and the +100 passed to setX cancel, so the left edge becomes
                    // randomx % width; in the example above that falls below 260.
                    float x = (randomx % width) - 100;
                    float randomy = r2.nextFloat() + Math.abs(r2.nextInt());
                    // Vertical offset is the remainder by height, multiplied by 3; with height 540
                    // that is up to 1620.
                    float y = (randomy % height) * 3;
                    tvMainMessageCrazyMessage.setX(x+100);
                    tvMainMessageCrazyMessage.setY(y);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Kept in a field so that handler can scramble it. It is reloaded on each resume, so a
        // message edited in OptionsActivity shows up on return.
        message = sp.getString("message", "Galaxy Lights");
        tvMainMessageCrazyMessage.setText(message);
        highSensibility = sp.getBoolean("highSensibility", false);
        if (highSensibility) {
            lowLimit = 20;
            highLimit = 1500;
        } else {
            lowLimit = 60;
            highLimit = 1000;
        }

        if (ContextCompat.checkSelfPermission(CrazyMessageActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(CrazyMessageActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
        } else
            pisca();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (ContextCompat.checkSelfPermission(CrazyMessageActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Must precede the join, because the loop only stops after reading false; joining
            // first would block the main thread for good.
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

        // An empty result or a denial closes the activity. A grant starts nothing here, and
        // capture waits for the next onResume.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(CrazyMessageActivity.this, "Sem permissão para usar o microfone, tente novamente.", Toast.LENGTH_LONG).show();
            CrazyMessageActivity.this.finish();
        }

    }

    /**
     * Returns a new string equal to str with the char at position replaced, leaving str itself
     * unchanged. The position must be within 0..length-1, or the array store throws.
     */
    public String changeCharInPosition(int position, char ch, String str){
        char[] charArray = str.toCharArray();
        charArray[position] = ch;
        return new String(charArray);
    }

    public void pisca() {
        Runnable run = new Runnable() {
            @Override
            public void run() {

                // Minimum device buffer size for 11025 Hz mono 16-bit input, also used as the
                // short array length and the read request.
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
                    // Absolute mean of the signed samples read; for example, 50, 150 and 190 sum
                    // to 390, giving 130.
                    frequencia = total / bufferReadResult;
                    frequencia = Math.abs(frequencia);

                    if (frequencia > lowLimit) {
                        if (frequencia < highLimit) {
                            try {
                                // Only the integer part decides: 130.4 truncates to 130, which is
                                // even, so both messages are sent; 131.9 sends only message 0.
                                if((int)frequencia % 2 == 0)
                                    handler.sendEmptyMessage(1);
                                handler.sendEmptyMessage(0);
                                // Gap before the next read is the level modulo 80, 0 to 79 ms; 130
                                // gives 50 ms.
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
