/*
 * Lets the user pick audio files or document files from folder groups and returns the chosen paths
 * to the caller. onCreate reads the intent extras and runs one background task that loads folders
 * from AudioUtils or FileUtils. When it finishes, getFilesSuccess shows the first folder's files
 * through a FileAdapter built over the shared mPhotoLists list. A folder panel, inflated on first
 * use, swaps that list's contents and slides in and out with animators. A single-mode row tap
 * returns at once; in multi mode the adapter reports taps through onPhotoClick and the commit
 * button returns every selection under KEY_RESULT.
 */
package com.lj.ljshell.FilePicker;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lj.ljshell.AsyThumLoader;
import com.lj.ljshell.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择类，通过ListView 展示文件信息，支持单选和多选。
 */
public class FilePickerActivity extends Activity implements FileAdapter.PhotoClickCallBack {

    public static final String TAG = "FilePickerActivity";

    /**
     * 选择模式，单选或者多选
     */
    private int mSelectMode = MODE_SINGLE;

    /**
     * 表示单选
     */
    public static final int MODE_SINGLE = 0;

    /**
     * 表示多选
     */
    public static final int MODE_MULTI = 1;

    private static final String ALL_PHOTO = "全部";

    /**
     * 选择模式的 key   Value 默认是 MODE_SINGLE
     */
    public static final String EXTRA_SELECT_MODE = "select_mode";

    /**
     * 仅在多选的时候有效。表示最大可选多选数。 Value 默认是 DEFAULT_NUM
     */
    public static final String EXTRA_MAX_MUN = "max_num";

    /**
     * 是否选择音频文件  此字段 true 的情况下 mDocFilter 无效
     */
    public static final String EXTRA_SEL_AUDIO = "sel_audio";

    /**
     * 选择文档文件的后缀过滤
     */
    public static final String EXTRA_DOC_FILTER = "doc_filter";
    /**
     * 默认最多可选图片数
     */
    public static final int DEFAULT_NUM = 9;
    /**
     * 文件夹列表
     */
    private List<FileFolder> mFolderList;
    private ListView mFolderListView;
    /**
     * The adapter is built over this same list object, so folder switches clear and refill it in
     * place instead of replacing it.
     */
    private List<FileInfo> mPhotoLists = new ArrayList<FileInfo>();
    /**
     * Paths handed back by returnData; single mode adds one path, multi mode adds the adapter's
     * whole selection just before returning.
     */
    private ArrayList<String> mSelectList = new ArrayList<String>();
    /**
     * 最多可选图片数
     */
    private int mMaxNum;
    private ProgressDialog mProgressDialog;
    private ListView mListView;
    private FileAdapter mPhotoAdapter;
    private TextView mPhotoNumTV;
    private TextView mPhotoNameTV;
    private Button mCommitBtn;


    /**
     * 表示返回的待填充的list。是一个字符串集
     */
    public static final String KEY_RESULT = "picker_result";

    private TextView mTitleTV;

    private boolean mSelectAudio;

    private String mDocFilter;

    /**
     * Broadcast action that scanDirAsync sends to ask the media scanner to rescan one directory.
     */
    public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";


    @Override
    protected void onDestroy() {
        // Dismisses a loading dialog that is still showing so it is not left attached to a window
        // that is going away.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
        Log.d("YfService", "FilePickerActivity" + " onDestroy");
        AsyThumLoader.delInstance();
    }


    /**
     * From Android N on, the directory is wrapped in a content URI through the FileProvider whose
     * authority is the package name plus ".fileprovider"; older versions get a plain file URI.
     */
    public static void scanDirAsync(Context context, String dir){
        Intent scanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_DIR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            scanIntent.setData(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(dir)));
        } else {
            scanIntent.setData(Uri.fromFile(new File(dir)));
        }
        context.sendBroadcast(scanIntent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_picker);
        // initIntentParams must run after setContentView, because it looks up the commit button.
        // It must also run before a task starts, because mSelectAudio and mDocFilter decide which
        // loader runs and what it filters.
        initIntentParams();
        initView();
        // When audio is selected, the document filter extra is read but never used.
        if (mSelectAudio) {
            mTitleTV.setText("选择音频文件");
            // Each AsyncTask field can be executed only once, which fits because onCreate runs
            // once per activity instance.
            getAudiosTask.execute();
        } else {
            mTitleTV.setText("选择文档文件");
            getFilesTask.execute();
        }

    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.files_list);
        mPhotoNumTV = (TextView) findViewById(R.id.photo_num);
        mPhotoNameTV = (TextView) findViewById(R.id.floder_name);
        mTitleTV = (TextView) findViewById(R.id.sp_title);
        // Consumes every touch on the bottom bar so presses there do not reach the list beneath
        // it.
        findViewById(R.id.bottom_tab_bar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The MATCH_PARENT check limits this to the first focus gain: once the list has an
        // explicit pixel height, later focus changes skip it. For example, a 1600 px list over a
        // 120 px bottom bar becomes 1480 px high, so its last rows are not hidden behind the bar.
        if (hasFocus && findViewById(R.id.files_list).getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT){
            // 列表高度减去底部栏高度，只减一次
            int bottomBarHeight = findViewById(R.id.bottom_tab_bar).getHeight();
            int listHeight = findViewById(R.id.files_list).getHeight();
            ViewGroup.LayoutParams layoutParams = findViewById(R.id.files_list).getLayoutParams();
            layoutParams.height = listHeight - bottomBarHeight;
            findViewById(R.id.files_list).setLayoutParams(layoutParams);
        }
    }

    /**
     * 初始化传入参数
     */
    private void initIntentParams() {
        mSelectMode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_SINGLE);
        mMaxNum = getIntent().getIntExtra(EXTRA_MAX_MUN, DEFAULT_NUM);
        mSelectAudio = getIntent().getBooleanExtra(EXTRA_SEL_AUDIO, false);
        mDocFilter = getIntent().getStringExtra(EXTRA_DOC_FILTER);
        // The commit button is looked up and shown only in multi mode. Its click copies the
        // adapter's selected paths into mSelectList and returns them.
        if (mSelectMode == MODE_MULTI) {
            mCommitBtn = (Button) findViewById(R.id.commit);
            mCommitBtn.setVisibility(View.VISIBLE);
            mCommitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectList.addAll(mPhotoAdapter.getmSelectedPhotos());
                    returnData();
                }
            });
        }

    }

    /**
     * Runs on the UI thread from either task's onPostExecute, after mFolderList has been filled on
     * the worker thread.
     */
    private void getFilesSuccess() {
        // 在这里防止显示已经被销毁的Activity
        if (isDestroyed()) {
            return;
        }
        mProgressDialog.dismiss();
        // The first folder is the one shown initially; it is sorted before its files are copied
        // into the shared list.
        mFolderList.get(0).sort();
        mPhotoLists.addAll(mFolderList.get(0).getPhotoList());
        mPhotoNumTV.setText(getResources().getString(R.string.photos_num, mPhotoLists.size()));
        mPhotoAdapter = new FileAdapter(getApplicationContext(), mPhotoLists);
        mPhotoAdapter.setSelectMode(mSelectMode);
        mPhotoAdapter.setMaxNum(mMaxNum);
        mPhotoAdapter.setSelAudio(mSelectAudio);
        mPhotoAdapter.setPhotoClickCallBack(this);
        mListView.setAdapter(mPhotoAdapter);
        // Captured so the folder-name click opens the panel over the same folder list that was
        // just loaded.
        final List<FileFolder> folders = mFolderList;
        mPhotoNameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFolderList(folders);
            }
        });

        //单选
        if (mSelectMode == MODE_SINGLE) {
            // In multi mode no item listener is set; selection then goes through the adapter and
            // its onPhotoClick callback.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectPhoto(mPhotoAdapter.getItem(position));
                }
            });
        }
    }

    private AsyncTask getFilesTask = new AsyncTask() {

        @Override
        protected void onPreExecute() {
            // Shows the loading dialog on the UI thread before the background work starts;
            // getFilesSuccess dismisses it.
            mProgressDialog = ProgressDialog.show(FilePickerActivity.this, null, "loading...");
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // Only assigns the result here; all view work waits for onPostExecute on the UI
            // thread.
            mFolderList = FileUtils.getFiles(getApplicationContext(), mDocFilter);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            getFilesSuccess();
        }
    };

    private AsyncTask getAudiosTask = new AsyncTask() {

        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(FilePickerActivity.this, null, "loading...");
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // Same flow as getFilesTask, but loads audio folders and takes no document filter.
            mFolderList = AudioUtils.getFiles(getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            getFilesSuccess();
        }
    };


    /**
     * 单选的时候选择图片
     *
     * @param photo 返回的图片
     */
    private void selectPhoto(FileInfo photo) {
        // A null item returns without finishing the activity.
        if (photo == null) {
            return;
        }

        String photoPath = photo.getPath();

        // Only single mode finishes here; in multi mode this method adds nothing.
        if (mSelectMode == MODE_SINGLE) {
            mSelectList.add(photoPath);
            returnData();
        }
    }


    private void returnData() {
        //返回结果
        Intent intent = new Intent();
        intent.putStringArrayListExtra(KEY_RESULT, mSelectList);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    private void toggleFolderList(final List<FileFolder> folders) {
        // A ViewStub can be inflated only once, so the panel, its adapter, listeners and animators
        // are built on the first call. The flag reduces every later call to a plain toggle.
        if (!mIsFolderViewInit) {
            ((ViewStub) findViewById(R.id.floder_stub)).inflate();
            View fullLayout = findViewById(R.id.dim_layout);
            mFolderListView = (ListView) findViewById(R.id.listview_floder);
            final FoldAdapter adapter = new FoldAdapter(this, folders, mSelectAudio);
            mFolderListView.setAdapter(adapter);
            mFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clears every folder's selected flag before marking the tapped one, so the
                    // panel highlights a single folder.
                    for (FileFolder folder : folders) {
                        folder.setIsSelected(false);
                    }
                    FileFolder folder = folders.get(position);
                    folder.setIsSelected(true);
                    folder.sort();
                    adapter.notifyDataSetChanged();
                    // Refills the list the adapter already holds, then sets the adapter again so
                    // the ListView redraws from the top with the new contents.
                    mPhotoLists.clear();
                    mPhotoLists.addAll(folder.getPhotoList());
                    mListView.setAdapter(mPhotoAdapter);
                    mPhotoNumTV.setText(getResources().getString(R.string.photos_num, mPhotoLists.size()));
                    mPhotoNameTV.setText(folder.getName());
                    toggle();
                }
            });
            // While the panel is shown, a touch on the dimmed area closes it and is consumed.
            // Otherwise it returns false and the touch passes on.
            fullLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mIsFolderViewShow) {
                        toggle();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // The animators target mFolderListView, so they can only be built after the stub has
            // been inflated.
            initAnimation(fullLayout);
            mIsFolderViewInit = true;
        }
        toggle();
    }

    /**
     * Decides which animation toggle plays next; it turns true as soon as the in-animation starts.
     */
    boolean mIsFolderViewShow = false;
    boolean mIsFolderViewInit = false;
    AnimatorSet inAnimatorSet = new AnimatorSet();
    AnimatorSet outAnimatorSet = new AnimatorSet();

    /**
     * Flips the panel state and starts the matching animator; the flag changes when the animation
     * starts, not when it ends.
     */
    private void toggle() {
        if (mIsFolderViewShow) {
            outAnimatorSet.start();
            mIsFolderViewShow = false;
        } else {
            inAnimatorSet.start();
            mIsFolderViewShow = true;
        }
    }


    private void initAnimation(View target) {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // Start offset below the panel's resting place. For example, a 1920 px screen with a 168
        // px action bar gives 1920 − 504 = 1416 px; if the theme has no action bar size, the
        // offset is the full screen height.
        int fromY = getResources().getDisplayMetrics().heightPixels - actionBarHeight * 3;
        int toY = 0;
        //ListView 动画效果
        ObjectAnimator listView1 = ObjectAnimator.ofFloat(target, "alpha", 0, 0.7f);
        ObjectAnimator listView2 = ObjectAnimator.ofFloat(target, "alpha", 0.7f, 0);
        ObjectAnimator listView3 = ObjectAnimator.ofFloat(mFolderListView, "translationY", fromY, toY);
        ObjectAnimator listView4 = ObjectAnimator.ofFloat(mFolderListView, "translationY", toY, fromY);

        LinearInterpolator LinearInterpolatorInterpolator = new LinearInterpolator();
        // The in set slides the list up while the dimmed layer fades to 70% opacity. The out set
        // runs both in reverse, each over 300 ms with linear timing.
        inAnimatorSet.play(listView3).with(listView1);
        inAnimatorSet.setDuration(300);
        inAnimatorSet.setInterpolator(LinearInterpolatorInterpolator);
        outAnimatorSet.play(listView4).with(listView2);
        outAnimatorSet.setDuration(300);
        outAnimatorSet.setInterpolator(LinearInterpolatorInterpolator);
    }


    /**
     * Replaces the adapter's data with one folder's files and redraws the list.
     */
    public void selectFolder(FileFolder folder) {

        mPhotoAdapter.setDatas(folder.getPhotoList());
        mPhotoAdapter.notifyDataSetChanged();
    }

    /**
     * Called by the adapter after a tap. With at least one selection, the commit button is enabled
     * and labelled with the count and the maximum, for example 3 and 9; otherwise it is disabled
     * and shows its plain label.
     */
    @Override
    public void onPhotoClick() {
        List<String> selPhotos = mPhotoAdapter.getmSelectedPhotos();
        if (selPhotos != null && selPhotos.size() > 0) {
            mCommitBtn.setEnabled(true);
            mCommitBtn.setText(getResources().getString(R.string.commit_num, selPhotos.size(), mMaxNum));
        } else {
            mCommitBtn.setEnabled(false);
            mCommitBtn.setText(R.string.commit);
        }
    }
}
