/*
 * Flashes the camera torch in step with the microphone level. onResume loads the shown message and
 * the sensitivity from SharedPreferences, opens the camera, and starts two threads. The capture
 * thread (pisca) averages each buffer into frequencia and, when that average lies between lowLimit
 * and highLimit, posts torch-on and then torch-off messages to the main-thread Handler. The other
 * thread (aguardaMensagem) checks once, after five seconds, whether the level is still below
 * lowLimit and asks for a toast if so. onPause stops capture and releases the recorder and the
 * camera; the recorder flag, frequencia, the limits, and cam with p are shared between these
 * paths.
 */
package br.bars.galaxylight;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class FlashStrobeActivity extends AppCompatActivity {
    ImageButton btSettingsFlashStrobe;
  AudioRecord ar;

  short[] buffer;
  Camera cam;
  Camera.Parameters p;
  Thread t1;
  Thread t2;
  final int REQUEST_CODE = 0;
  volatile boolean recorder = false;
  /**
   * Holds the absolute mean of the signed samples in the last buffer, not a frequency.
   */
  double frequencia;
  boolean highSensibility;
  /**
   * These defaults are overwritten on every onResume from the highSensibility preference.
   */
  int lowLimit = 60;
  int highLimit = 1000;
  SharedPreferences sp;
  TextView etFlashStrobeStrobe;

    AdView adView;
  /**
   * Codes 0 and 1 act only while recorder is set, so a message that is still queued after onPause
   * cleared the flag leaves the released camera alone.
   */
  Handler handler = new Handler() {
    public void handleMessage(Message m) {
      switch (m.what) {
        case 0:
            if(recorder){
          p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          cam.setParameters(p);
          cam.startPreview();
            }
          break;

        case 1:
            if (recorder) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cam.setParameters(p);
                cam.startPreview();
            }
          break;

        case 2:
          Toast.makeText(FlashStrobeActivity.this, R.string.needVolume, Toast.LENGTH_LONG).show();
            break;
        default:
            break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_flash_strobe);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    btSettingsFlashStrobe = (ImageButton) findViewById(R.id.btSettingsFlashStrobe);
    etFlashStrobeStrobe = (TextView) findViewById(R.id.etFlashStrobeStrobe);
    adView = (AdView) findViewById(R.id.adViewStrobe);
      AdRequest adRequest = new AdRequest.Builder()
              .build();
    adView.loadAd(adRequest);


    // finish() does not return, so the rest of onCreate still runs on a device without a flash.
    boolean isFlash = getPackageManager().hasSystemFeature(
        PackageManager.FEATURE_CAMERA_FLASH);

    if (!isFlash) {
      Toast.makeText(this, "Dispositivo sem Flash", Toast.LENGTH_LONG).show();
      finish();
    }

      sp = getSharedPreferences("GalaxyPreferences", Context.MODE_PRIVATE);
      btSettingsFlashStrobe.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              Intent it = new Intent(FlashStrobeActivity.this, OptionsActivity.class);
              startActivity(it);
          }
      });
  }

  @Override
  public void onResume() {
    super.onResume();
    etFlashStrobeStrobe.setText(sp.getString("message", "Galaxy Lights"));
    highSensibility = sp.getBoolean("highSensibility", false);
    // High sensitivity widens the accepted window from 60..1000 to 20..1500.
    if(highSensibility){
      lowLimit = 20;
      highLimit = 1500;
    }else{
        lowLimit = 60;
        highLimit = 1000;
    }

    String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this,
            Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
        // p is read once here and reused by every handler message, so each toggle changes only the
        // flash mode.
        cam = Camera.open();
        p = cam.getParameters();
      pisca();
      aguardaMensagem();
    } else {
      ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
    }

  }

  @Override
  public void onPause() {
    super.onPause();
    // Both null checks cover a pause before the camera was opened or the capture thread started.
    // Once that thread has ended, its recorder exists and no read is in progress.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED && t2!=null) {

      recorder = false;
      try {
        t2.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      ar.stop();
      ar.release();
    }
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED && cam!=null) {
      cam.stopPreview();
      cam.release();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // The success branch is empty because onResume runs again after the dialog and starts
    // everything once both permissions are held.
    if (grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED
        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

    } else {

      Toast.makeText(this, "Verifique as permissões e tente novamente.", Toast.LENGTH_LONG).show();
      finish();
    }
  }

  public void pisca() {

    Runnable run = new Runnable() {
      public void run() {

        int bfSize = AudioRecord.getMinBufferSize(11025, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        ar = new AudioRecord(MediaRecorder.AudioSource.MIC, 11025,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bfSize);
        buffer = new short[bfSize];
        ar.startRecording();

        while (recorder) {
          // value is the number of shorts actually read. If it is 0, the mean is 0/0, which is NaN
          // and fails both comparisons, so nothing flashes. A negative error code skips the sum
          // and gives a mean of 0.
          int value = ar.read(buffer, 0, bfSize);
          double temp = 0;

          for (int i = 0; i < value; i++) {
            temp += buffer[i];
          }
          // Signed samples partly cancel. For example, 300, -100, 200 and -200 sum to 200, a mean
          // of 50, which is below the default lowLimit of 60.
          frequencia = Math.abs(temp / value);

          Log.e("frequencia", ":" + frequencia);

          if (frequencia > lowLimit && frequencia < highLimit) {

            try {
              handler.sendEmptyMessage(1);

              // The torch stays on for 20 ms before the off message is sent.
              t2.sleep(20);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }

            try {
              handler.sendEmptyMessage(0);
                // The off pause is the level modulo 80. For example, 250.5 % 80 = 10.5, cast to 10
                // ms, so the gap is always under 80 ms.
                t2.sleep((long)(frequencia%80));
            } catch (InterruptedException e) {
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

  /**
   * Runs a single check, not a loop. If the level is still below the window five seconds after
   * resume, it posts code 2, which shows the needVolume toast.
   */
  public void aguardaMensagem() {
      Runnable run = new Runnable() {
          public void run() {

                try {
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
