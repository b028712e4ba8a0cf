/*
 * Album page for the picker. It loads all photo folders in the background, then shows the first
 * folder in a grid and lists every folder in a drop-down that the folder-name label toggles. In
 * single mode one tap finishes with that path. In multi mode taps toggle paths in mSelected up to
 * the picker's limit, and the commit button finishes with them. Mode and limit are read from the
 * shared AndroidImagePicker, and the result goes back through its notifyPickComplete.
 */
package com.lj.ljshell.imagepicker;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lj.ljshell.AsyThumLoader;
import com.lj.ljshell.PhotoPicker.beans.Photo;
import com.lj.ljshell.PhotoPicker.beans.PhotoFolder;
import com.lj.ljshell.PhotoPicker.utils.PhotoUtils;
import com.lj.ljshell.R;
import com.lj.ljshell.imagepicker.bean.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册页面：按文件夹显示手机里的图片（第 0 项为“全部”），单选时点一张即返回，多选时最多选 selectLimit 张后确定
 */
public class ImagesGridActivity extends Activity {
    private List<PhotoFolder> mFolders = new ArrayList<PhotoFolder>();
    /**
     * Folder currently shown in the grid; it stays null until loading finishes, and the grid
     * adapter treats null as empty.
     */
    private PhotoFolder mFolder;
    /**
     * Selected paths in tap order; contains() keeps each path in the list at most once.
     */
    private final List<String> mSelected = new ArrayList<String>();
    private AndroidImagePicker mPicker;
    private GridView mGrid;
    private ListView mFolderList;
    private TextView mFolderName;
    private Button mCommit;
    /**
     * Thumbnail size in pixels, taken from 120 dp, used for both grid cells and folder covers.
     */
    private int mCellWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images_grid);
        mPicker = AndroidImagePicker.getInstance();
        mCellWidth = Util.dp2px(this, 120);
        mGrid = (GridView) findViewById(R.id.images_grid);
        mFolderList = (ListView) findViewById(R.id.images_folder_list);
        mFolderName = (TextView) findViewById(R.id.images_folder);
        mCommit = (Button) findViewById(R.id.images_commit);
        // The commit button exists only in multi mode; single mode completes directly from
        // onPhotoClick.
        mCommit.setVisibility(mPicker.isMulti() ? View.VISIBLE : View.GONE);
        mCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                complete(mSelected);
            }
        });
        findViewById(R.id.images_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mFolderName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFolderList.setVisibility(mFolderList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions index directly into the shown folder's list, because
                // mPhotoAdapter reads the same list.
                onPhotoClick(mFolder.getPhotoList().get(position).getPath());
            }
        });
        mFolderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFolder(mFolders.get(position));
                mFolderList.setVisibility(View.GONE);
            }
        });
        // PhotoUtils.getPhotos runs off the UI thread; the adapters are attached only once its
        // result arrives.
        new LoadTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AsyThumLoader.delInstance();
    }

    private class LoadTask extends AsyncTask<Void, Void, List<PhotoFolder>> {
        @Override
        protected List<PhotoFolder> doInBackground(Void... params) {
            return PhotoUtils.getPhotos(getApplicationContext());
        }

        @Override
        protected void onPostExecute(List<PhotoFolder> folders) {
            // The task can finish after the user has left; a destroyed activity's views are not
            // touched.
            if (isDestroyed()) return;
            mFolders = folders;
            mFolderList.setAdapter(mFolderAdapter);
            mGrid.setAdapter(mPhotoAdapter);
            // The folder at index 0 is the one shown first.
            showFolder(folders.get(0));
        }
    }

    private void showFolder(PhotoFolder folder) {
        mFolder = folder;
        mFolderName.setText(folder.getName());
        // Both adapters refresh: the grid for the new photo list, and the folder list so the
        // selected marker moves.
        mPhotoAdapter.notifyDataSetChanged();
        mFolderAdapter.notifyDataSetChanged();
    }

    private void onPhotoClick(String path) {
        if (!mPicker.isMulti()) {
            List<String> one = new ArrayList<String>();
            one.add(path);
            complete(one);
            return;
        }
        if (mSelected.contains(path)) {
            mSelected.remove(path);
        } else if (mSelected.size() >= mPicker.getSelectLimit()) {
            // At the limit the tap is refused with a toast, while taps on selected photos still
            // deselect them. Example: with a limit of 3 and 3 selected, tapping a fourth photo
            // shows the toast and mSelected stays at 3.
            Toast.makeText(this, R.string.msg_maxi_capacity, Toast.LENGTH_SHORT).show();
        } else {
            mSelected.add(path);
        }
        // The button shows the count and the limit, e.g. 2 and 9 after two picks with a limit of
        // 9.
        mCommit.setText(getString(R.string.commit_num, mSelected.size(), mPicker.getSelectLimit()));
        mPhotoAdapter.notifyDataSetChanged();
    }

    private void complete(List<String> paths) {
        List<ImageItem> items = new ArrayList<ImageItem>();
        for (String path : paths) {
            items.add(new ImageItem(path));
        }
        // The page finishes first, then the listener gets the items in selection order; committing
        // with nothing selected delivers an empty list.
        finish();
        mPicker.notifyPickComplete(items);
    }

    private final BaseAdapter mPhotoAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Zero while no folder is shown, so the grid draws nothing during loading.
            return mFolder == null ? 0 : mFolder.getPhotoList().size();
        }

        @Override
        public Photo getItem(int position) {
            return mFolder.getPhotoList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_images_grid, parent, false);
            }
            String path = getItem(position).getPath();
            // Views are recycled, so each call loads the thumbnail and resets the check mark for
            // the current path.
            AsyThumLoader.getInstance().display(path, (ImageView) view.findViewById(R.id.images_cell), mCellWidth, mCellWidth, 0);
            ImageView check = (ImageView) view.findViewById(R.id.images_check);
            check.setVisibility(mPicker.isMulti() ? View.VISIBLE : View.GONE);
            check.setImageResource(mSelected.contains(path) ? R.drawable.btn_selected : R.drawable.btn_unselected);
            return view;
        }
    };

    private final BaseAdapter mFolderAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mFolders.size();
        }

        @Override
        public PhotoFolder getItem(int position) {
            return mFolders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_folder_layout, parent, false);
            }
            PhotoFolder folder = getItem(position);
            List<Photo> photos = folder.getPhotoList();
            ((TextView) view.findViewById(R.id.textview_folder_name)).setText(folder.getName());
            ((TextView) view.findViewById(R.id.textview_photo_num)).setText(photos.size() + "张");
            // Compared by identity: the marker shows only on the row holding the folder object now
            // shown.
            view.findViewById(R.id.imageview_folder_select).setVisibility(folder == mFolder ? View.VISIBLE : View.GONE);
            ImageView cover = (ImageView) view.findViewById(R.id.imageview_folder_img);
            // The cover is the folder's first photo; an empty folder gets no cover load.
            if (!photos.isEmpty()) {
                AsyThumLoader.getInstance().display(photos.get(0).getPath(), cover, mCellWidth, mCellWidth, 0);
            }
            return view;
        }
    };
}
