/*
 * Exercises the image picker on a fully started Client the way the engine calls it. pickImage or
 * pickImageEx shows a choice dialog; a button picks camera, library or cancel; the test answers
 * the outside app's intent; and the picker reports back through a NativeOnPickResult engine call
 * holding a status and the small and big file paths. Helpers press dialog buttons, write a
 * coloured PNG, wait for and consume that result call, and read decoded picture sizes. The last
 * test checks that saveImageToAlbum copies a file into the public Pictures folder and hands it to
 * the media scanner.
 */
package com.netease.g90na;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.netease.neox.NativeInterface;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Picking a picture from the running Client as the engine does: pickImage / pickImageEx, saveImageToAlbum. */
@RunWith(RobolectricTestRunner.class)
public class PickImageTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own running Client, and
     * stop releases it afterwards.
     */
    private final File root = neoxRoot();
    private final RunningClient run = RunningClient.start();

    // The engine's root, as RunningClient sets it
    static File neoxRoot() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void stop() {
        run.stop();
    }

    /** Shows the choice and presses one of its buttons; returns what that started, if anything. */
    private Intent choose(int button) {
        // The button's work may be posted, so the main looper is idled before reading the next
        // started intent; that intent is null when the choice, such as cancel, launches nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(run.client).getNextStartedActivity();
    }

    private static void picture(OutputStream out, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private List<Object> pickResult() throws Exception {
        // Lets runUntil idle the looper and start screens until a NativeOnPickResult call exists,
        // then removes that call so a later pick in the same test waits for its own result.
        run.runUntil(() -> last() != null);
        List<Object> result = last();
        NativeInterface.CALLS.remove(result);
        return result;
    }

    /**
     * Scans a copy so the shared list is not iterated while it may change; the first match is
     * returned, which after pickResult's removal is the oldest unconsumed result.
     */
    private static List<Object> last() {
        for (List<Object> call : new ArrayList<>(NativeInterface.CALLS)) {
            if (call.get(0).equals("NativeOnPickResult")) {
                return call;
            }
        }
        return null;
    }

    private static int[] size(Object path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Decodes only the bounds, so outWidth and outHeight give the saved file's size without
        // loading pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((String) path, o);
        return new int[] {o.outWidth, o.outHeight};
    }

    @Test
    public void cameraPhotoIsCroppedSquareScaledAndSaved() throws Exception {
        // The asserts below expect the first pair as the small picture's size and the second pair
        // as the big picture's size.
        run.client.pickImage(64, 64, 128, 128);
        Intent camera = choose(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app gets a content Uri it may write (a file Uri throws at targetSdk >= 24)
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // Plays the camera app: a 300x200 photo is written to the offered Uri, then RESULT_OK is
        // reported with no data intent.
        picture(run.client.getContentResolver().openOutputStream(output), 300, 200);
        shadowOf(run.client).receiveResult(camera, Activity.RESULT_OK, null);

        run.runUntil(() -> run.lastScreen(CropImageActivity.class) != null);
        Activity crop = run.lastScreen(CropImageActivity.class);
        // The crop screen loads the photo in the background before Done does anything
        run.runUntil(() -> ReflectionHelpers.getField(crop, "cropView") != null);
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();

        List<Object> result = pickResult();
        assertEquals(ImagePicker.PICK_OK, result.get(1));
        assertTrue(((String) result.get(2)).startsWith(new File(root, "res/picked_img").getPath()));
        assertTrue(((String) result.get(2)).endsWith("_small.png"));
        // The 300x200 photo comes back square at both sizes, 64x64 and 128x128, so both the crop
        // and the scaling applied.
        assertArrayEquals(new int[] {64, 64}, size(result.get(2)));
        assertArrayEquals(new int[] {128, 128}, size(result.get(3)));
    }

    @Test
    public void libraryPictureIsScaledToMaxLengthInPng() throws Exception {
        // The library's picture, 300x200 as the device decodes it
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        // Robolectric decodes no real pixels; this hint makes the Uri decode as 300x200.
        ShadowBitmapFactory.provideWidthAndHeightHints(chosen, 300, 200);
        // From the asserts: the 300x200 picture becomes 150x100 as the big one, its longer side
        // cut to 150 with the 3:2 ratio kept, while the small one is 32x32.
        run.client.pickImageEx(32, 32, 150, 1, 80, false);
        Intent library = choose(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_GET_CONTENT, library.getAction());
        shadowOf(run.client).receiveResult(library, Activity.RESULT_OK, new Intent().setData(chosen));

        List<Object> result = pickResult();
        assertEquals(ImagePicker.PICK_OK, result.get(1));
        assertArrayEquals(new int[] {32, 32}, size(result.get(2)));
        assertArrayEquals(new int[] {150, 100}, size(result.get(3)));
        assertTrue(((String) result.get(3)).endsWith("_big.png"));
    }

    @Test
    public void pickEndsCancelledFailedOrUnsaved() throws Exception {
        run.client.pickImage(64, 64, 128, 128);
        // Cancelling starts nothing and reports PICK_CANCEL with both paths null.
        assertEquals(null, choose(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(Arrays.asList("NativeOnPickResult", ImagePicker.PICK_CANCEL, null, null), pickResult());

        run.client.pickImage(64, 64, 128, 128);
        shadowOf(run.client).receiveResult(choose(DialogInterface.BUTTON_POSITIVE), Activity.RESULT_CANCELED, null);
        assertEquals(ImagePicker.PICK_CANCEL, pickResult().get(1));

        // The camera said OK but wrote nothing
        run.client.pickImage(64, 64, 128, 128);
        shadowOf(run.client).receiveResult(choose(DialogInterface.BUTTON_POSITIVE), Activity.RESULT_OK, null);
        assertEquals(ImagePicker.PICK_FAIL, pickResult().get(1));

        // The picked pictures' folder cannot be written
        File folder = new File(root, "res/picked_img");
        // delete only removes an empty or missing folder; createNewFile is asserted, so the test
        // stops if the folder still stands and cannot be replaced by a plain file.
        folder.delete();
        assertTrue(folder.createNewFile());
        run.client.pickImageEx(32, 32, 150, 2, 80, false);
        shadowOf(run.client).receiveResult(choose(DialogInterface.BUTTON_NEUTRAL), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertEquals(Arrays.asList("NativeOnPickResult", ImagePicker.PICK_SAVE_FAIL, null, null), pickResult());
    }

    /** The device's public folders as Android gives them (Robolectric's makes the asked path a folder). */
    @Implements(Environment.class)
    public static class DevicePictures extends ShadowEnvironment {
        /**
         * Robolectric's own version creates the asked folder; this one returns the plain child
         * path under the storage root, so the test must create Pictures itself.
         */
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            File storage = ShadowEnvironment.getExternalStoragePublicDirectory(null);
            return type == null ? storage : new File(storage, type);
        }
    }

    @Test
    @Config(shadows = DevicePictures.class)
    public void savedImageIsCopiedToPicturesAndScanned() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File shot = new File(root, "shot.png");
        picture(new FileOutputStream(shot), 20, 10);
        run.client.saveImageToAlbum(shot.getPath());
        File saved = new File(pictures, "shot.png");
        // The copy keeps the file's name and bytes, and its absolute path is among those given to
        // the media scanner.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
    }
}
