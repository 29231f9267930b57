/*
 * Shows a random gallery picture whenever the microphone value falls within a window. onResume
 * asks for microphone and image-read permissions, loads every image path from MediaStore into
 * images, and starts the capture thread. That thread runs MainActivity.calculate on each buffer;
 * when the result lies between lowLimit * sensibility and highLimit * sensibility, it posts
 * message 0 and sleeps 100 ms. The main-thread Handler then decodes a randomly chosen path into
 * the ImageView. onPause clears the flag, joins the thread, and stops and releases the recorder.
 */
package br.bars.galaxylight;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

public class ImageStrobeActivity extends AppCompatActivity {

    ImageView image;
    volatile boolean recorder = false;
    /**
     * With these values the accepted window is 100 < f < 300, both bounds exclusive.
     */
    int sensibility = 2;
    int lowLimit = 50;
    int highLimit = 150;
    ArrayList<String> images;
    int frequencia;
    AudioRecord ar;
    short[] buffer;
    Thread t2;
    final int REQUEST_CODE = 0;
    SharedPreferences sp;
    Handler handler = new Handler() {
        public void handleMessage(Message m) {
            switch (m.what) {
                case 0:
                    // Nothing to show when the gallery has no images
                    if (images.isEmpty()) {
                        break;
                    }
                    Random r = new Random();
                    // The index is taken as in the other strobes: |nextInt() % size| lies in
                    // 0..size-1. If the file cannot be decoded, decodeFile returns null and the
                    // view is cleared.
                    Bitmap bmpImage = BitmapFactory.decodeFile(images.get(Math.abs(r.nextInt() % images.size())));
                    image.setImageBitmap(bmpImage);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_strobe);
        image = (ImageView)findViewById(R.id.imgImageStrobe);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Without the microphone the capture thread fails, and without the pictures the gallery
        // reads as empty or refuses the query.
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE};
        // images is filled only once both permissions are held, before the thread that posts
        // message 0 starts, so the handler finds it set.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            images = getAllImages(this);
            pisca();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant needs no action here; onResume runs again after the dialog and loads the images.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Verifique as permissões e tente novamente.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag ends the read loop. Once the capture thread, if started, has ended, its
        // recorder exists and no read is in progress.
        recorder = false;
        // t2 is still null if no resume has yet run with both permissions, and then there is no
        // recorder to stop.
        if (t2 != null) {
            try {
                t2.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ar.stop();
            ar.release();
        }
    }
    /**
     * Queries every image on external storage, with no filter or order, and collects the DATA
     * column of each row. The result is an empty list when there are no images.
     * getColumnIndexOrThrow throws if either projected column is missing.
     */
    private ArrayList<String> getAllImages(Activity act) {
        ArrayList<String> listOfAllImages = new ArrayList<String>();
        String absolutePathOfImage = null;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        Cursor cursor = act.getContentResolver().query(uri, projection, null,
                null, null);

        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

        while (cursor.moveToNext()) {
            absolutePathOfImage = cursor.getString(column_index_data);

            listOfAllImages.add(absolutePathOfImage);
        }
        cursor.close();
        return listOfAllImages;
    }
    public void pisca(){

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
                    ar.read(buffer, 0, bfSize);

                frequencia = MainActivity.calculate(11025, buffer);

                        if (frequencia > lowLimit * sensibility && frequencia < highLimit * sensibility) {

                            try {
                                handler.sendEmptyMessage(0);

                                // The 100 ms pause limits the pictures to about ten changes a
                                // second.
                                t2.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
    }
    }
    };

        t2 =new Thread(run);
        // Set before the thread starts, so that a pause straight after this resume clears it.
        recorder = true;
        t2.start();
    }
}
