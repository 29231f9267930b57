/*
 * Captures microphone audio at 11025 Hz on a background thread and turns each buffer into a value
 * with MainActivity.calculate. The value lands in the shared field frequencia. Depending on its
 * band, the thread posts a message to the main-thread Handler, which moves one of four progress
 * bars and, for the lowest band, repaints the colour panel. Capture starts in onResume once
 * RECORD_AUDIO is granted. onPause ends it by clearing the volatile flag, joining the thread and
 * then stopping and releasing the recorder.
 */
package br.bars.galaxylight;

import android.Manifest;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Random;

public class EqualizerActivity extends AppCompatActivity {
    ImageButton btSettingsEqualizer;

  AudioRecord ar;
  short[] buffer;
  Thread t;
  final int REQUEST_CODE=0;
  ProgressBar soundLevel;
    ProgressBar soundLevel2;
    ProgressBar soundLevel3;
    ProgressBar soundLevel4;
  volatile boolean recorder =false;
  int frequencia;
  LinearLayout miniStrobe;

    /**
     * "#FF0000" appears twice among the 24 entries, so red is drawn twice as often as any other
     * colour.
     */
    String[] strobecolors=  {"#FF0000","#00FF00","#0000FF","#6A5ACD", "#FF1493", "#FF69B4","#8A2BE2", "#4682B4", "#800000", "#DC143C", "#00FFFF", "#FFD700", "#F0E68C", "#E0FFFF", "#D8BFD8", "#F0FFFF", "#FFFFFF", "#EEE8AA", "#BDB76B", "#6B8E23", "#FF4500", "#FF8C00", "#FF0000", "#48D1CC"};

  /**
   * Created on the activity thread, so handleMessage runs on the main thread. It reads frequencia
   * when the message is handled, not when it was sent, so the bar may show a newer value. Only
   * codes 2 to 5 do anything; the code 1 sent by the capture thread falls to default.
   */
  Handler handler = new Handler(){
		public void handleMessage(Message m){
            Random r= new Random();
			switch (m.what){
				case 2:
                    // r.nextInt() % 24 lies in -23..23, and Math.abs brings it to 0..23, always a
                    // valid index.
                    miniStrobe.setBackgroundColor(Color.parseColor(strobecolors[Math.abs(r.nextInt()%strobecolors.length)]));
                    soundLevel.setProgress(frequencia);
					break;
                case 3:
                    // Code 3 is only sent for 100 < f < 350, so f - 100 lies in 1..249, inside
                    // this bar's maximum of 250.
                    soundLevel2.setProgress(frequencia - 100);
                    break;
                case 4:
                    // Code 4 is only sent for 350 < f < 500, giving 1..149 against a maximum of
                    // 150.
                    soundLevel3.setProgress(frequencia - 350);
                    break;
                case 5:
                    soundLevel4.setProgress(frequencia);
                    break;
				default:
					break;
			}
		}
	};
  
  
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equalizer);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		soundLevel = (ProgressBar) findViewById(R.id.soundLevel);
        soundLevel2 = (ProgressBar) findViewById(R.id.soundLevel2);
        soundLevel3 = (ProgressBar) findViewById(R.id.soundLevel3);
        soundLevel4 = (ProgressBar) findViewById(R.id.soundLevel4);
		miniStrobe = (LinearLayout) findViewById(R.id.miniStrobe);
        btSettingsEqualizer = (ImageButton) findViewById(R.id.btSettingsEqualizer);
        // Each maximum equals the width of the band that drives the bar: 0-100, 100-350 (250),
        // 350-500 (150) and up to 1000.
        soundLevel.setMax(100);
        soundLevel2.setMax(250);
        soundLevel3.setMax(150);
        soundLevel4.setMax(1000);
        soundLevel.setScaleY(10.0f);
        soundLevel2.setScaleY(10.0f);
        soundLevel3.setScaleY(10.0f);
        soundLevel4.setScaleY(10.0f);

        btSettingsEqualizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(EqualizerActivity.this, OptionsActivity.class);
                startActivity(it);
            }
        });


	}

	@Override
	public void onResume(){
		super.onResume();
		// Without the permission nothing is captured now. Capture starts only when onResume runs
		// again with the permission held.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.RECORD_AUDIO},
				REQUEST_CODE);
		} else {
			pisca();
		}
		
	}
	
	 @Override
    public void onPause(){
    super.onPause();
		// Capture was only started under this same check, so stop and release follow the same
		// condition. Clearing the flag ends the read loop; once the capture thread has ended, its
		// recorder exists and no read is in progress.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.RECORD_AUDIO)
		== PackageManager.PERMISSION_GRANTED){
		
		recorder = false;
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        ar.stop();
        ar.release();
	
	}
	
    }
	
	public void pisca() {
		
	Runnable run = new Runnable() {
     public void run() {
    	 
     	// The size is returned in bytes but is used below as a count of shorts, for both the array
     	// length and the read length.
     	int bfSize = AudioRecord.getMinBufferSize(11025, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 11025, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bfSize);
    	 buffer = new short[bfSize];
        ar.startRecording();

        while(recorder){
        	ar.read(buffer, 0, bfSize);
        	frequencia = MainActivity.calculate(11025,buffer);
            soundLevel.setProgress(0);
            soundLevel2.setProgress(0);
            soundLevel3.setProgress(0);
            soundLevel4.setProgress(0);
				// The bands use strict bounds, so a value of exactly 100, 350 or 500, or one at or
				// above 1000, sends no message and leaves every bar at zero.
				if(frequencia<100)
                {
					try {
						handler.sendEmptyMessage(2);
						// sleep is static, so this pauses the calling capture thread for 1 ms
						// whatever t holds.
						t.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }

            if(frequencia>100 && frequencia<350)
            {
                try {
                    handler.sendEmptyMessage(3);
                    t.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if(frequencia>350 && frequencia<500)
            {
                try {
                    handler.sendEmptyMessage(4);
                    t.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if(frequencia>500 && frequencia<1000)
            {
                try {
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessage(5);
                    t.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        	
        	
        }
     }
    };

  t = new Thread(run);
  // Set before the thread starts, so that a pause straight after this resume clears it.
  recorder = true;
  t.start();
	
	}
	/**
	 * An empty result array or a first result that is not granted closes the screen; a grant needs
	 * no action here, because onResume runs again and starts capture.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length <= 0
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED){
			Toast.makeText(this, "Sem permissão para usar o microfone, tente novamente.", Toast.LENGTH_LONG).show();
			finish();
			}
	}

}
