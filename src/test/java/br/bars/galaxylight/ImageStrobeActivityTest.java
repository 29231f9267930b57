/*
 * Checks that the picture screen takes a picture from the device gallery when a tone falls in its
 * window, and shows nothing when the gallery is empty. shown() drives one pass: it grants the
 * needed permissions, plays a 200 Hz tone through Mic, lets two buffers be read, pauses the
 * screen, and drains the main looper. It then returns the image view's drawable, which is null
 * when nothing was set.
 */
package br.bars.galaxylight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageStrobeActivityTest {

    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    /** Plays a 200 Hz tone, inside the window of 100 to 300, and gives the picture shown then. */
    static BitmapDrawable shown() throws Exception {
        // Both permissions are granted before setup; without them the screen would ask for them
        // and not start its capture thread.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES);
        Mic.play((read, i) -> Mic.tone(200, i));
        ActivityController<ImageStrobeActivity> controller = Robolectric.buildActivity(ImageStrobeActivity.class).setup();
        ImageStrobeActivity strobe = controller.get();
        Mic.listen(2);
        controller.pause();
        // The thread must have ended by the time pause returns, so the drawable read below cannot
        // change afterwards.
        assertFalse("pausing stops the capture thread", strobe.t2.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        // The cast gives null when the image view holds no drawable, which is the empty-gallery
        // case.
        return (BitmapDrawable) strobe.image.getDrawable();
    }

    @Test
    public void aToneShowsAPictureOfTheGallery() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "foto.png");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserting only a display name makes the media provider create the row and choose the
        // file's path.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The gallery names the file; the picture is written there.
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        // The DATA column holds the path the gallery assigned; the bitmap must be written there
        // for the screen to decode it.
        File picture = new File(cursor.getString(0));
        cursor.close();
        // The folder of the assigned path may not exist yet, so it is created before the file is
        // opened.
        picture.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(picture)) {
            // The width and height differ (7 by 5), so the size checks below tell this picture
            // apart from a swapped or default one.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Bitmap bitmap = shown().getBitmap();
        assertEquals(7, bitmap.getWidth());
        assertEquals(5, bitmap.getHeight());
    }

    @Test
    public void anEmptyGalleryShowsNothing() throws Exception {
        // No row was inserted, so the screen finds no picture and leaves the view without a
        // drawable.
        assertNull(shown());
    }
}
