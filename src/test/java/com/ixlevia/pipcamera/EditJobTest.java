/*
 * Robolectric tests for the editor: a picture reaches EditActivity from the camera screen's pick
 * button, from an ACTION_SEND intent or as a chosen background, and saving it is observed by
 * catching the ShareActivity start and decoding the file its PHOTO_PATH extra names. The helpers
 * keep no fields. Flow between steps runs through the ImageSessionManager singleton, the app
 * settings and the shadow application's queue of started activities, so openEditor only works
 * after a pick has queued an EditActivity start. Pictures are compared by sampling pixels with
 * changed() and distance(). The last two tests check text and sticker cookies through parceling,
 * Java serialization, JSON and equals.
 */
package com.ixlevia.pipcamera;

import static com.ixlevia.pipcamera.StartApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixlevia.photostudio.data.DimensionsCallback;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.PhotoPath;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.data.cookies.SvgCookies;
import com.ixlevia.photostudio.utils.ImageSessionManager;
import com.ixlevia.pipcamera.core.App;
import com.ixlevia.pipcamera.ui.activities.CameraActivity;
import com.ixlevia.pipcamera.ui.activities.EditActivity;
import com.ixlevia.pipcamera.ui.activities.ShareActivity;
import com.ixlevia.pipcamera.ui.components.EditPhotoView;
import com.ixlevia.pipcamera_ce.R;
import com.ixlevia.stubs.MediaStoreProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

/** Job 7: a picture from the gallery or another app, edited inside the effect, saved and shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditJobTest {

    @Test
    public void pickedPictureIsSavedWithTheEffectAndShared() throws Exception {
        Uri uri = pickIntoEditor();
        EditActivity edit = openEditor();
        EditPhotoView view = edit.findViewById(R.id.edit_photo_view);
        assertTrue(view.isPipActive());
        // pickIntoEditor stored 3002 as LATEST_PIP before the camera started, so the editor opens
        // with that effect.
        assertEquals(3002, view.getPIPEffectId());

        // The source is decoded back through the content uri, so sizes are compared with the JPEG
        // the media store actually serves.
        Bitmap source;
        try (InputStream in = edit.getContentResolver().openInputStream(uri)) {
            source = BitmapFactory.decodeStream(in);
        }
        Bitmap result = save(edit);
        assertTrue(edit.isFinishing());
        assertEquals(source.getWidth(), result.getWidth());
        assertEquals(source.getHeight(), result.getHeight());
        // composed into the effect (its frame, the photo scaled inside it): many blocks change colour
        int changed = changed(source, result);
        // changed() samples every third column and row, about 200 × 134 = 26800 points for 600 ×
        // 400; the bound is 240000 / 9 / 4 = 6666 with integer division, so roughly a quarter of
        // the samples must move.
        assertTrue("changed " + changed, changed > source.getWidth() * source.getHeight() / 9 / 4);
    }

    @Test
    public void sharedImageOpensTheEditorAndNonImagesAreRefused() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The activity is built directly here rather than through StartApp.start, so permissions
        // are granted on the shadow application first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri uri = galleryPicture();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, send).setup().get();
        // The shared stream uri must become the session's photo before the editor opens.
        assertEquals(uri.toString(), ImageSessionManager.getInstance().getPhoto(false).getUri());
        EditActivity edit = openEditor();

        // A file whose bytes cannot decode as an image, fed to both pick paths below.
        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes());
        }
        idle(600);
        camera.findViewById(R.id.btn_pick_picture).performClick();
        // Answers the pick request with the text file's uri, as the gallery would.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(camera.getString(R.string.error_cant_open_file), ShadowToast.getTextOfLatestToast());
        // Drains every started activity; any with a component would be an app screen such as the
        // editor, so only implicit intents may have been started.
        for (Intent next; (next = shadowOf(camera).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }

        // the same for another picture chosen as the background
        ShadowToast.reset();
        pickBackgroundFromGallery(edit, Uri.fromFile(text));
        assertEquals(edit.getString(R.string.error_cant_open_file), ShadowToast.getTextOfLatestToast());
        // The refused file leaves the background path on the shared photo.
        assertEquals(uri.toString(), ((EditPhotoView) edit.findViewById(R.id.edit_photo_view)).getBlurBGPhotoPath().getUri());
    }

    @Test
    public void chosenBackgroundIsDrawnAroundTheEffect() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Sets the session from the gallery uri so EditActivity can be built directly, skipping
        // the camera screen.
        ImageSessionManager.getInstance().setSession(DimensionsCallback.fromUri(null,
                galleryPicture().toString(), RuntimeEnvironment.getApplication().getContentResolver()));
        EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
        EditPhotoView view = edit.findViewById(R.id.edit_photo_view);
        StartApp.waitFor(view::isPipActive);

        RecyclerView list = openBackgrounds(edit);
        // item 0 is the photo itself, then the bundled backgrounds
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_view).performClick();
        // the button lights up once the background is loaded
        TextView button = edit.findViewById(R.id.btn_backgrounds);
        StartApp.waitFor(() -> button.getCurrentTextColor() != Color.WHITE);
        // waitFor returns on timeout too, so the condition is asserted again.
        assertTrue(button.getCurrentTextColor() != Color.WHITE);
        assertEquals("file:///android_asset/backgrounds/background0.jpg", view.getBlurBGPhotoPath().getPath());

        Bitmap background = BitmapFactory.decodeStream(edit.getAssets().open("backgrounds/background0.jpg"));
        // The background is sampled at (32, 32) and the result at (4, 4); their three channel
        // differences must sum below 40.
        Bitmap result = save(edit);
        // the top left corner lies outside the effect's window
        assertTrue(distance(background.getPixel(32, 32), result.getPixel(4, 4)) < 40);
    }

    @Test
    public void galleryPictureJoinsTheBackgroundsSelected() throws Exception {
        pickIntoEditor();
        EditActivity edit = openEditor();
        StartApp.waitFor(((EditPhotoView) edit.findViewById(R.id.edit_photo_view))::isPipActive);
        // gallery is the gallery button's index before the pick.
        int gallery = pickBackgroundFromGallery(edit, galleryPicture());
        RecyclerView list = edit.findViewById(R.id.recycler);
        idle(100);
        // the new picture takes the place before the gallery button, selected
        assertEquals(gallery + 2, list.getAdapter().getItemCount());
        View selection = list.findViewHolderForAdapterPosition(gallery).itemView.findViewById(R.id.selection);
        assertEquals(View.VISIBLE, selection.getVisibility());
    }

    @Test
    public void editorControlsChangeThePreview() throws Exception {
        pickIntoEditor();
        EditActivity edit = openEditor();
        EditPhotoView view = edit.findViewById(R.id.edit_photo_view);

        // the slider pulled to the bottom: the photo around the effect's window (its top left) turns sharp
        int top = (int) (view.getHeight() - 400 * Math.min(view.getWidth() / 600f, view.getHeight() / 400f)) / 2;
        // top is the y offset of the 600 × 400 picture fitted and centred in the view: for a 720 ×
        // 1000 view the scale is min(1.2, 2.5) = 1.2, the picture 480 high, so top = (1000 − 480)
        // / 2 = 260.
        Bitmap before = preview(view);
        View slider = edit.findViewById(R.id.settings_blur);
        // An ACTION_UP at x 0 and y equal to the slider's height lands at its bottom end.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, slider.getHeight(), 0));
        Bitmap after = preview(view);
        // Contrast is measured 8 px inside the picture's top left corner and must rise by more
        // than 10.
        assertTrue(StartApp.contrast(after, 8, top + 8) > StartApp.contrast(before, 8, top + 8) + 10);

        // Each flip must turn its control's text away from white and move more than 1000 sampled
        // pixels.
        for (int id : new int[]{R.id.flip_horizontal, R.id.flip_vertical}) {
            before = after;
            edit.findViewById(id).performClick();
            after = preview(view);
            assertTrue(((TextView) edit.findViewById(id)).getCurrentTextColor() != Color.WHITE);
            assertTrue(changed(before, after) > 1000);
        }
        assertFalse(view.isTouchPipAreaInside());
        edit.findViewById(R.id.move_inside).performClick();
        assertTrue(view.isTouchPipAreaInside());
        assertTrue(((TextView) edit.findViewById(R.id.move_inside)).getCurrentTextColor() != Color.WHITE);

        edit.findViewById(R.id.btn_show_effects).performClick();
        idle(200);
        // Items in the effects list carry the effect id as their view id, which is how 3003 is
        // found.
        edit.findViewById(R.id.effects_list).findViewById(3003).performClick();
        assertEquals(3003, view.getPIPEffectId());
        assertTrue(changed(after, preview(view)) > 1000);
    }

    @Test
    public void pinchInsideTheWindowZoomsOnlyWhileTheFingersSpread() throws Exception {
        pickIntoEditor();
        EditActivity edit = openEditor();
        EditPhotoView view = edit.findViewById(R.id.edit_photo_view);
        edit.findViewById(R.id.move_inside).performClick();
        Bitmap before = preview(view);
        // Both fingers sit inside the window on the centre line, a third of the way down.
        float x = view.getWidth() / 2f, y = view.getHeight() / 3f;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The second pointer goes down at index 1 (shifted into the action's index bits), 100 px
        // below the first.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x, y + 100));
        // The spread grows from 100 to 150 px, which must zoom the picture.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y, x, y + 150));
        Bitmap spread = preview(view);
        assertTrue(changed(before, spread) > 100);
        // the fingers rest where they are
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y, x, y + 150));
        // Repeating the same positions leaves the spread unchanged, so no sampled pixel may move.
        assertEquals(0, changed(spread, preview(view)));
    }

    /** A touch event with a pointer at each x, y pair. */
    private static MotionEvent touch(int action, float... xy) {
        // One pointer per x, y pair; with an odd count the last value is dropped.
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the array index, matching the index bits used in
            // ACTION_POINTER_DOWN above.
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Time, meta state, buttons, device, edge flags, source and flags are all 0, with
        // precision 1 on both axes.
        return MotionEvent.obtain(0, 0, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void textAndStickerLayersKeepTheirStateWhenParceledOrSaved() throws Exception {
        TextCookie first = new TextCookie();
        TextCookie second = new TextCookie();
        second.setText("second");
        second.setBubbleReplacedColor(Color.RED);
        second.setBubbleUri(Uri.parse("file:///bubble.svg"));
        second.setTextureUri(Uri.parse("content://media/external/images/media/7"));
        // Index 1 selects the second cookie, so it must survive the parcel as the selected one.
        MultiTextCookie texts = parceled(new MultiTextCookie(Arrays.asList(first, second), 1), MultiTextCookie.CREATOR);
        assertEquals(second, texts.getSelectedCookie());
        assertEquals(second, new TextCookie(second));
        // The whole list must also equal itself after a Java serialization round trip.
        assertEquals(texts, serialized(texts));

        SvgCookies sticker = new SvgCookies(5, Color.BLACK, Color.RED);
        sticker.isColored = true;
        sticker.isReplaceColor = true;
        sticker.setUri(Uri.parse("content://media/external/images/media/8"));
        SvgCookies restored = parceled(sticker, SvgCookies.CREATOR);
        assertTrue(restored.isColored && restored.isReplaceColor);
        assertEquals(sticker.getUri(), serialized(sticker).getUri());
        // The sticker's unique id must survive toJson and the JSONObject constructor.
        assertEquals(sticker.getUniqueId(), new SvgCookies(new JSONObject(sticker.toJson().toString())).getUniqueId());
    }

    @Test
    public void textStylesDifferingInTextureColorsOrMultiColorAreNotEqual() {
        TextCookie plain = new TextCookie();
        // Each variant copies this plain cookie and changes one field, so any equality found would
        // ignore that field.
        plain.setCharColors(new HashMap<>());
        TextCookie textured = new TextCookie(plain);
        textured.setTextureId(3);
        TextCookie multiColor = new TextCookie(plain);
        multiColor.setMultiColorType(null); // as Gson reads a type it does not know
        TextCookie colored = new TextCookie(plain);
        HashMap<Integer, Integer> colors = new HashMap<>();
        colors.put(0, Color.RED);
        colored.setCharColors(colors);
        assertFalse(plain.equals(textured) || plain.equals(multiColor) || plain.equals(colored));
    }

    private static <T extends Parcelable> T parceled(T source, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        source.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed; otherwise createFromParcel starts reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @SuppressWarnings("unchecked")
    private static <T> T serialized(T source) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(source);
        }
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /** The editor's preview as the screen shows it. */
    private static Bitmap preview(EditPhotoView view) {
        // Lets pending main-thread work run so the drawn frame reflects the last change.
        idle(100);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels (every third column and row) whose colour moved. */
    private static int changed(Bitmap a, Bitmap b) {
        // a and b must be at least the same size, otherwise getPixel throws; a move counts when
        // distance exceeds 60 of a possible 765.
        int changed = 0;
        for (int y = 0; y < a.getHeight(); y += 3) {
            for (int x = 0; x < a.getWidth(); x += 3) {
                changed += distance(a.getPixel(x, y), b.getPixel(x, y)) > 60 ? 1 : 0;
            }
        }
        return changed;
    }

    /** A photo in the media store, as the gallery hands it out: 8 px blocks of random colours. */
    private static Uri galleryPicture() throws IOException {
        int width = 600, height = 400;
        // A fixed seed gives the same picture on every call, so tests can compare against it.
        Random random = new Random(7);
        // 75 × 50 = 3750 blocks of 8 × 8 px.
        int[] blocks = new int[(width / 8) * (height / 8)];
        for (int i = 0; i < blocks.length; i++) {
            // Alpha is forced opaque, with 24 random RGB bits.
            blocks[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel (17, 9) falls in block (9 / 8) × 75 + 17 / 8 = 77.
                pixels[y * width + x] = blocks[(y / 8) * (width / 8) + x / 8];
            }
        }
        // Each call overwrites the same file but inserts a new media store row.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The provider returns a content uri, which the app reads like a gallery result.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Effect 3002 last used; a gallery picture picked from the camera screen (request 778). */
    private static Uri pickIntoEditor() throws Exception {
        // Set before the camera starts so it opens with effect 3002.
        App.getSettings().putInt("LATEST_PIP", 3002);
        CameraActivity camera = StartApp.start(1, true).get();
        Uri uri = galleryPicture();
        idle(600);
        camera.findViewById(R.id.btn_pick_picture).performClick();
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    private static EditActivity openEditor() throws InterruptedException {
        // Waits up to one second for the queued EditActivity intent and builds the activity from
        // it.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, started(EditActivity.class, 1)).setup().get();
        idle(500);
        return edit;
    }

    /** The next activity started for the class, waiting up to the given seconds (others skipped). */
    private static Intent started(Class<?> activity, int seconds) throws InterruptedException {
        // Twenty rounds per second; each drains the queue, returns the first intent whose
        // component names the class and discards the rest, including implicit intents.
        for (int i = 0; i < seconds * 20; i++) {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && activity.getName().equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
            // Runs main-looper work, then sleeps real time so background threads can progress.
            idle(50);
            Thread.sleep(50);
        }
        throw new AssertionError(activity.getSimpleName() + " not started");
    }

    /** Taps the backgrounds' gallery button and answers with the uri; gives the button's position. */
    private static int pickBackgroundFromGallery(EditActivity edit, Uri uri) {
        RecyclerView list = openBackgrounds(edit);
        // The gallery button is the list's last item.
        int gallery = list.getAdapter().getItemCount() - 1;
        // Scrolls first because findViewHolderForAdapterPosition gives null for a position that is
        // not laid out.
        list.scrollToPosition(gallery);
        idle(100);
        list.findViewHolderForAdapterPosition(gallery).itemView.findViewById(R.id.image_view).performClick();
        // Answers the request the tap started with RESULT_OK and the given uri.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        return gallery;
    }

    private static RecyclerView openBackgrounds(EditActivity edit) {
        edit.findViewById(R.id.btn_backgrounds).performClick();
        // Gives the backgrounds panel time to inflate before its list is looked up.
        idle(200);
        RecyclerView list = edit.findViewById(R.id.recycler);
        assertNotNull(list);
        return list;
    }

    /** Save, then the picture ShareActivity is asked to show. */
    private static Bitmap save(EditActivity edit) throws InterruptedException {
        edit.findViewById(R.id.btn_save).performClick();
        // Waits up to 60 seconds, long enough for saving to finish and open ShareActivity.
        PhotoPath saved = (PhotoPath) started(ShareActivity.class, 60).getSerializableExtra("PHOTO_PATH");
        // decodeFile gives null when the saved file cannot be decoded.
        return BitmapFactory.decodeFile(saved.getPath());
    }

    private static int distance(int a, int b) {
        // Sums absolute red, green and blue differences, ignoring alpha: 0xFF102030 against
        // 0xFF0F2532 gives 1 + 5 + 2 = 8.
        return Math.abs(((a >> 16) & 255) - ((b >> 16) & 255)) + Math.abs(((a >> 8) & 255) - ((b >> 8) & 255))
                + Math.abs((a & 255) - (b & 255));
    }
}
