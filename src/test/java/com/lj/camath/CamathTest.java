/*
 * Robolectric tests cover the Camath capture activity and the image picker it opens, using the
 * camera set up by DeviceCamera.install and a MediaStore provider over files written to external
 * storage. Each test opens Camath through ljshell.openCamath and builds the activity from the
 * intent the shell started for a result. It then presses Camath's buttons and feeds Camath's
 * result back into the shell. The outcome is read as a single RETURN_CAMATH return, whose p1 and
 * JSON text say what was chosen. setUp seeds three images and three videos across DCIM, Pictures
 * and Movies, and the folder counts asserted later depend on exactly that set.
 */
package com.lj.camath;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.lj.ljshell.PhotoPicker.beans.Photo;
import com.lj.ljshell.PhotoPicker.beans.PhotoFolder;
import com.lj.ljshell.PhotoPicker.utils.VideoUtils;
import com.lj.ljshell.R;
import com.lj.ljshell.imagepicker.ImagesGridActivity;
import com.lj.ljshell.ljshell;

import org.cocos2dx.host.MediaStoreProvider;
import org.cocos2dx.host.DeviceCamera;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CamathTest {
    private ActivityController<ljshell> mShell;
    private ActivityController<Camath> mCamath;
    /**
     * Robolectric's external storage root; Camath is told to write its shots into mDir under it.
     */
    private final File mSd = Environment.getExternalStorageDirectory();
    private final File mDir = new File(mSd, "camath");

    @Before
    public void setUp() throws Exception {
        DeviceCamera.install();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        mDir.mkdirs();
        // Each file holds only its own name as bytes, so the picker tests depend on paths, folders
        // and counts rather than on image content.
        for (String name : new String[]{"DCIM/a.jpg", "DCIM/b.jpg", "Pictures/c.png", "Movies/m1.mp4", "Movies/m2.mp4", "DCIM/v.mp4"}) {
            File file = new File(mSd, name);
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(name.getBytes());
            out.close();
        }
        mShell = Robolectric.buildActivity(ljshell.class).setup();
    }

    @After
    public void tearDown() {
        // result() already destroys Camath, so the controller is only taken down here when a test
        // left the activity alive.
        if (!mCamath.get().isDestroyed()) {
            mCamath.pause().stop().destroy(); // 关掉摄像头（ljCameraManager是单例）
        }
        mShell.pause().stop().destroy();
    }

    private Camath open() {
        ljshell.openCamath(mDir.getPath());
        // Idling runs any queued work, so the shell has started Camath for a result before that
        // intent is read.
        idle();
        Intent intent = shadowOf(mShell.get()).getNextStartedActivityForResult().intent;
        mCamath = Robolectric.buildActivity(Camath.class, intent).setup();
        return mCamath.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Camath's result as ljshell hands it to the native side (6100). */
    private Cocos2dxHelper.Return result() {
        Camath camath = mCamath.get();
        assertTrue(camath.isFinishing());
        mCamath.pause().stop().destroy();
        // Drains stale returns so the single return counted below comes from receiveResult.
        Cocos2dxHelper.takeReturns();
        // The shell receives Camath's own intent, result code and result data as if the activity
        // had returned normally.
        shadowOf(mShell.get()).receiveResult(camath.getIntent(), shadowOf(camath).getResultCode(), shadowOf(camath).getResultIntent());
        List<Cocos2dxHelper.Return> returns = Cocos2dxHelper.takeReturns();
        assertEquals(1, returns.size());
        assertEquals(ljshell.RETURN_CAMATH, returns.get(0).id);
        return returns.get(0);
    }

    @Test
    public void shootsOneOrManyPhotosAndReturnsCancelAndDemo() throws Exception {
        // In single mode one shutter press finishes at once with p1 1 and a one-path array; shot
        // files are numbered from camath0.
        click(open(), R.id.camath_camera);
        Cocos2dxHelper.Return r = result();
        assertEquals(1, r.p1);
        assertEquals("[\"" + mDir + "/camath0.jpg\"]", r.text);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only the header is decoded, which is enough to compare width and height.
        opts.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(new File(mDir, "camath0.jpg").toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        assertTrue(opts.outHeight > opts.outWidth); // 横拍的画面转成竖的

        Camath camath = open();
        // In multiple mode each press adds a shot without finishing. The badge shows the count,
        // and camath_func then finishes with all paths in shot order, camath0 to camath2.
        click(camath, R.id.camath_switch_multiple);
        for (int i = 0; i < 3; i++) {
            click(camath, R.id.camath_camera);
        }
        assertEquals("3", ((Button) camath.findViewById(R.id.camath_badge)).getText().toString());
        click(camath, R.id.camath_func);
        JSONArray paths = new JSONArray(result().text);
        assertEquals(3, paths.length());
        assertEquals(mDir + "/camath2.jpg", paths.getString(2));
        assertTrue(new File(paths.getString(2)).length() > 0);

        // The back key finishes with p1 0 and a cancel object instead of a path array.
        open().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r = result();
        assertEquals(0, r.p1);
        assertEquals("{\"type\": \"cancel\"}", r.text);

        click(open(), R.id.camath_demo);
        assertEquals("{\"type\": \"demo\", \"single\":true}", result().text);
    }

    /**
     * With no shots taken, camath_func opens ImagesGridActivity through a plain start. The grid
     * adapter appears only after the media load, so the test thread sleeps and the looper idles up
     * to 200 times of 50 ms, about 10 seconds, until it is set.
     */
    private ImagesGridActivity gallery(Camath camath) throws Exception {
        click(camath, R.id.camath_func);
        Intent intent = shadowOf(camath).getNextStartedActivity();
        ImagesGridActivity picker = Robolectric.buildActivity(ImagesGridActivity.class, intent).setup().get();
        GridView grid = picker.findViewById(R.id.images_grid);
        for (int i = 0; i < 200 && grid.getAdapter() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        return picker;
    }

    @Test
    public void galleryPicksOneOrManyFromTheMediaStore() throws Exception {
        GridView grid = gallery(open()).findViewById(R.id.images_grid);
        // Three images (a.jpg, b.jpg, c.png) are listed; the three videos are not.
        assertEquals(3, grid.getAdapter().getCount());
        String picked = ((Photo) grid.getAdapter().getItem(1)).getPath();
        // In single mode tapping one item finishes straight away with that one path.
        grid.performItemClick(null, 1, 1);
        idle();
        assertEquals("[\"" + picked + "\"]", result().text);

        Camath camath = open();
        click(camath, R.id.camath_switch_multiple);
        ImagesGridActivity picker = gallery(camath);
        grid = picker.findViewById(R.id.images_grid);
        // In multiple mode taps only select items; the commit button finishes the picker, and
        // Camath then returns both paths.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 2);
        click(picker, R.id.images_commit);
        assertTrue(picker.isFinishing());
        assertEquals(2, new JSONArray(result().text).length());
    }

    /**
     * Maps each folder name to its number of entries; a repeated name keeps the last folder's
     * count.
     */
    private static Map<String, Integer> counts(List<PhotoFolder> folders) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (PhotoFolder folder : folders) {
            counts.put(folder.getName(), folder.getPhotoList().size());
        }
        return counts;
    }

    @Test
    public void foldersCountImagesAndVideosWithAllFirst() throws Exception {
        ImagesGridActivity picker = gallery(open());
        ListView list = picker.findViewById(R.id.images_folder_list);
        List<PhotoFolder> folders = new java.util.ArrayList<PhotoFolder>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            folders.add((PhotoFolder) list.getAdapter().getItem(i));
        }
        // "全部" is listed first and holds all 3 images: DCIM has a.jpg and b.jpg, Pictures has
        // c.png.
        assertEquals("全部", folders.get(0).getName());
        Map<String, Integer> images = counts(folders);
        assertEquals(3, images.size());
        assertEquals(3, (int) images.get("全部"));
        assertEquals(2, (int) images.get("DCIM"));
        assertEquals(1, (int) images.get("Pictures"));

        // Videos are grouped the same way: Movies has m1 and m2, DCIM has v.mp4, and "全部" holds
        // all 3.
        List<PhotoFolder> videos = VideoUtils.getVideos(picker);
        assertEquals("全部", videos.get(0).getName());
        Map<String, Integer> videoCounts = counts(videos);
        assertEquals(3, (int) videoCounts.get("全部"));
        assertEquals(2, (int) videoCounts.get("Movies"));
        assertEquals(1, (int) videoCounts.get("DCIM"));
    }
}
