/*
 * Turns microphone input into a screen strobe. onResume reads the sensitivity preference to choose
 * a level window, then starts a capture thread if record-audio permission is granted or requests
 * it otherwise. The thread averages each buffer of samples, and when the average falls inside the
 * window it posts messages to a main-thread handler that paints the layout white with a random
 * entry from MainActivity.emojis, then black. onPause clears the shared volatile flag, joins the
 * thread and releases the recorder, so every resume builds a fresh thread and recorder.
 */
package br.bars.galaxylight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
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

public class StrobeActivity extends AppCompatActivity {

    /**
     * Volatile so that the false written by onPause on the main thread is seen by the capture
     * thread, which then leaves its loop.
     */
    volatile boolean recorder = false;

    /**
     * Absolute mean of the last buffer read; it decides whether a flash happens and also how long
     * the dark phase lasts.
     */
    double frequencia;

    /**
     * Exclusive bounds for that mean, reassigned on every resume from the highSensibility
     * preference.
     */
    int lowLimit = 60;
    int highLimit = 1000;
    boolean highSensibility;

    AudioRecord ar;
    short[] buffer;

    final int REQUEST_CODE = 0;

    SharedPreferences sp;

    Thread t2;

    RelativeLayout strobe;
    ImageButton btSettingsStrobe;
    TextView mainMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strobe);

        // Keeps the display from sleeping while the strobe runs without touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        strobe = (RelativeLayout)findViewById(R.id.strobe);
        mainMessage = (TextView)findViewById(R.id.etMainMessageStrobe);
        btSettingsStrobe = (ImageButton)findViewById(R.id.btSettingsStrobe);

        sp = this.getSharedPreferences("GalaxyPreferences", MODE_PRIVATE);

        btSettingsStrobe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(StrobeActivity.this, OptionsActivity.class);
                startActivity(it);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onResume() {
        super.onResume();
        mainMessage.setText(sp.getString("message", "Galaxy Lights"));
        mainMessage.setText("\uD83D\uDE00 \uD83D\uDE2C");
        highSensibility = sp.getBoolean("highSensibility", false);
        // High sensitivity widens the window from 60–1000 to 20–1500, so both quieter and louder
        // averages trigger flashes.
        if (highSensibility){
            lowLimit = 20;
            highLimit = 1500;
        }else{
            lowLimit = 60;
            highLimit = 1000;
        }
        // Capture starts from here only when permission is already held; the permission callback
        // below only handles a denial.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_CODE);}
        else
            pisca();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            // Clearing the flag ends the read loop. The permission check matches onResume, which
            // starts recording only when permission is granted. Once the capture thread has ended,
            // its recorder exists and no read is in progress.
            recorder = false;
            try {
                t2.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ar.stop();
            ar.release();
        }
    }

    // Reads the microphone level on a background thread and flashes the screen
    public void pisca(){
        Runnable run = new Runnable() {
            public void run() {
                // Mic capture runs at 8000 Hz, stereo, 16-bit, and both the array length and each
                // read length are minSize.
                int minSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minSize);
                buffer = new short[minSize];
                ar.startRecording();
                while(recorder){
                    int r = ar.read(buffer, 0, minSize);
                    double valor = 0;
                    for(int i = 0; i < r; i++)
                        valor += buffer[i];
                    // Example: four samples 100, 200, -50 and 350 sum to 600, so the mean is 150,
                    // which lies inside 60–1000 and triggers a flash. A read returning 0 gives
                    // 0/0, which is NaN and fails both comparisons, while a negative read result
                    // leaves the sum at 0 and the mean at 0.
                    frequencia = Math.abs(valor/r);

                    if(frequencia > lowLimit && frequencia < highLimit) {
                        try{
                            // Message 1 paints the background white, and message 0 about 1 ms
                            // later paints it black.
                            handler.sendEmptyMessage(1);
                            t2.sleep(1);
                        }catch (InterruptedException e){
                            e.printStackTrace();
                        }
                        try{
                            handler.sendEmptyMessage(0);
                            // The dark phase lasts frequencia mod 80 ms, so with a mean of 150.5
                            // the pause is 70.5, truncated to 70 ms, and it always stays below 80
                            // ms.
                            t2.sleep((long)(frequencia%80));
                        }catch (InterruptedException e){
                            e.printStackTrace();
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty result array counts as a denial, as does a refusal, and either one closes the
        // activity.
        if (grantResults.length <= 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Sem permissão para usar o microfone, tente novamente.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message m) {
            // Runs on the main thread because the handler is created during field initialisation
            // of the activity, so view changes are allowed here.
            switch(m.what){
                case 0:
                    strobe.setBackgroundColor(Color.parseColor("#000000"));
                    break;
                case 1:
                    strobe.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    Random r = new Random();
                    // Picks a random index into MainActivity.emojis by taking the remainder of a
                    // random int.
                    mainMessage.setText(MainActivity.emojis[Math.abs(r.nextInt()) % MainActivity.emojis.length]);
                    break;
            }
        }
    };
}
