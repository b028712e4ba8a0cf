/*
 * Robolectric tests that drive the file picker from ljshell through to the result ljshell hands to
 * the native side. setUp writes six small files under external storage and registers
 * MediaStoreProvider as the MediaStore authority. It then ends any scan left on the
 * FileScanManager singleton and starts ljshell. open() calls ljshell.openFilePicker, takes the
 * intent ljshell started for a result, builds FilePickerActivity from it, and polls until the list
 * has an adapter. result() replays the picker's outcome into ljshell and returns the one
 * Cocos2dxHelper return it produced. The last test drives FileRadarManager's scan-and-query path
 * on its own folder.
 */
package com.lj.ljshell.FilePicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import org.cocos2dx.host.MediaStoreProvider;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    /**
     * Host activity controller; tearDown takes it through pause, stop and destroy so each test
     * starts from a fresh ljshell.
     */
    private ActivityController<ljshell> mShell;
    private FilePickerActivity mPicker;
    private ListView mList;
    /**
     * External storage root under Robolectric; every fixture file and the radar folder live below
     * it.
     */
    private final File mSd = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() throws Exception {
        // Granted before ljshell is set up, so the permission is already held when the activity
        // and picker start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Fixture contents: with filter ".pdf;.doc", three files match (a.pdf, b.doc and D.PDF,
        // which shows the match ignores case). The two audio files match the audio picker, and
        // c.txt matches neither.
        for (String name : new String[]{"docs/a.pdf", "docs/b.doc", "c.txt", "D.PDF", "Music/song.mp3", "rec/voice.wav"}) {
            File file = new File(mSd, name);
            // Creates docs, Music and rec; for root-level names the parent already exists and
            // mkdirs simply returns false.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(name.getBytes());
            out.close();
        }
        FileScanManager.getInstance().endScan(); // 之前的测试没有结束的扫描（单例）
        mShell = Robolectric.buildActivity(ljshell.class).setup();
        // Drains the returns queued while ljshell started, so result() sees only the picker's
        // return.
        Cocos2dxHelper.takeReturns();
    }

    @After
    public void tearDown() {
        mShell.pause().stop().destroy();
    }

    /**
     * filter is a semicolon-separated extension list or null; audio switches the picker to audio
     * files.
     */
    private void open(int mode, int max, String filter, boolean audio) throws Exception {
        ljshell.openFilePicker(mode, max, filter, audio);
        // Runs the main-thread work openFilePicker posted, so the start-for-result intent exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(mShell.get()).getNextStartedActivityForResult().intent;
        mPicker = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        mList = mPicker.findViewById(R.id.files_list);
        // Loading finishes asynchronously, so this polls up to 200 × 50 ms = 10 s. If it times out
        // the adapter stays null and names() throws.
        for (int i = 0; i < 200 && mList.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            names.add(((FileInfo) mList.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private void clickRow(int n) {
        // Builds a fresh row view and clicks it, going through the row's own click listener rather
        // than ListView item clicks. The multi-pick test uses this path to toggle selections.
        mList.getAdapter().getView(n, null, mList).performClick();
    }

    /** The picker's result as ljshell hands it to the native side (6000). */
    private Cocos2dxHelper.Return result() {
        ShadowActivity shadow = shadowOf(mPicker);
        assertTrue(mPicker.isFinishing());
        // The picker's own intent stands in as the request intent, so ljshell treats it as the
        // picker returning. Exactly one return with the file-picker id must follow.
        shadowOf(mShell.get()).receiveResult(new Intent(mPicker.getIntent()), shadow.getResultCode(), shadow.getResultIntent());
        List<Cocos2dxHelper.Return> returns = Cocos2dxHelper.takeReturns();
        assertEquals(1, returns.size());
        assertEquals(ljshell.RETURN_FILE_PICKER, returns.get(0).id);
        return returns.get(0);
    }

    @Test
    public void documentsByFilterInFoldersAndSinglePickReturnsAtOnce() throws Exception {
        // In single mode the first item click finishes the picker at once, without the commit
        // button; max 9 plays no part.
        open(FilePickerActivity.MODE_SINGLE, 9, ".pdf;.doc", false);
        List<String> names = names();
        assertEquals(3, names.size());
        assertTrue(names.contains("a.pdf") && names.contains("b.doc") && names.contains("D.PDF"));

        // Opens the folder list; the entry at index 1 is named "pdf", and choosing it narrows the
        // three documents to the two PDF files.
        mPicker.findViewById(R.id.floder_name).performClick();
        ListView folders = mPicker.findViewById(R.id.listview_floder);
        assertEquals("pdf", ((FileFolder) folders.getAdapter().getItem(1)).getName());
        folders.performItemClick(null, 1, 1);
        assertEquals(2, mList.getAdapter().getCount());

        String path = ((FileInfo) mList.getAdapter().getItem(0)).getPath();
        mList.performItemClick(null, 0, 0);
        Cocos2dxHelper.Return r = result();
        // p1 is 1 here and 0 when backing out; text is a JSON array of the chosen paths.
        assertEquals(1, r.p1);
        assertEquals("[\"" + path + "\"]", r.text);
    }

    @Test
    public void multiPickStopsAtMaxAndCommitsBoth() throws Exception {
        // With max 2 the third click is refused with the msg_maxi_capacity toast. Commit then
        // returns the first two paths in click order.
        open(FilePickerActivity.MODE_MULTI, 2, ".pdf;.doc", false);
        String first = ((FileInfo) mList.getAdapter().getItem(0)).getPath();
        String second = ((FileInfo) mList.getAdapter().getItem(1)).getPath();
        clickRow(0);
        clickRow(1);
        clickRow(2);
        assertEquals(mPicker.getString(R.string.msg_maxi_capacity), ShadowToast.getTextOfLatestToast());
        mPicker.findViewById(R.id.commit).performClick();
        Cocos2dxHelper.Return r = result();
        assertEquals("[\"" + first + "\",\"" + second + "\"]", r.text);
    }

    @Test
    public void audioPickerListsSdCardAudio() throws Exception {
        // A null filter with audio true lists only song.mp3 and voice.wav, each from a different
        // folder.
        open(FilePickerActivity.MODE_SINGLE, 9, null, true);
        List<String> names = names();
        assertEquals(2, names.size());
        assertTrue(names.contains("song.mp3") && names.contains("voice.wav"));
        mList.performItemClick(null, 1, 1);
        assertTrue(result().text.contains(((FileInfo) mList.getAdapter().getItem(1)).getPath()));
    }

    @Test
    public void backReturnsNothingPicked() throws Exception {
        // Backing out of multi mode without any pick.
        open(FilePickerActivity.MODE_MULTI, 9, ".pdf", false);
        mPicker.findViewById(R.id.btn_back).performClick();
        Cocos2dxHelper.Return r = result();
        assertEquals(0, r.p1);
        assertEquals("[]", r.text);
        // The activity result is RESULT_CANCELED, yet ljshell still reports to the native side,
        // with p1 0 and an empty array.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mPicker).getResultCode());
    }

    @Test
    public void listKeepsItsHeightWhenTheWindowRegainsFocus() throws Exception {
        open(FilePickerActivity.MODE_SINGLE, 9, ".pdf", false);
        // The first focus gain lets the layout settle; the height is read only after idling the
        // looper.
        mPicker.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        int height = mList.getHeight();
        // 加载框关掉、从别的页面回来：窗口又得到焦点
        mPicker.onWindowFocusChanged(false);
        mPicker.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(height, mList.getHeight());
    }

    @Test
    public void radarRescanFindsANewFileDeepInAnUnchangedFolder() throws Exception {
        File root = new File(mSd, "radar"), deep = new File(root, "a/b/c");
        deep.mkdirs();
        new FileOutputStream(new File(root, "first.pdf")).close();
        // The loop stops at root, so it backdates c, b and a by an hour. Adding new.pdf later
        // changes only c's own time, so the rescan must still descend through a and b to reach it.
        for (File dir = deep; !dir.equals(root); dir = dir.getParentFile()) {
            dir.setLastModified(System.currentTimeMillis() - 3600 * 1000); // 早先建好的文件夹
        }
        FileRadarManager.initialize(RuntimeEnvironment.getApplication());
        // First argument is the folder to scan; second is where the radar keeps its database.
        FileRadarManager.setRootPath(root.getPath(), new File(mSd, "radardb").getPath());
        FileRadarManager radar = FileRadarManager.getInstance();
        assertTrue(radar.start());
        assertTrue(radarFinds(radar, "first.pdf"));
        new FileOutputStream(new File(deep, "new.pdf")).close();
        // A second scan on the running radar must pick up the file added after the first scan.
        radar.startToScan();
        assertTrue(radarFinds(radar, "new.pdf"));
    }

    private boolean radarFinds(FileRadarManager radar, String name) throws Exception {
        // Polls the document rows up to 200 × 50 ms. Column 0 holds a path, matched by its
        // trailing "/name" so "first.pdf" cannot match a longer file name.
        for (int i = 0; i < 200; i++) {
            android.database.Cursor cursor = radar.query(FileRadarManager.TYPE_DOC, null);
            while (cursor.moveToNext()) {
                if (cursor.getString(0).endsWith("/" + name)) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
            Thread.sleep(50);
        }
        return false;
    }
}
