/*
 * List adapter for the file picker. It shows one row per FileInfo with an icon, a name and a
 * select marker, plus a thumbnail and modification time in audio mode. The owner configures it
 * through setDatas, setMaxNum, setSelAudio and setSelectMode, and setSelectMode with MODE_MULTI
 * creates the selection list and the shared row click listener that getView attaches to each row.
 * Selection is tracked by file path, and the tag on each row's select icon carries that path from
 * getView to the click handler. PhotoClickCallBack tells the owner after each selection change.
 */
package com.lj.ljshell.FilePicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lj.ljshell.AsyThumLoader;
import com.lj.ljshell.R;
import com.lj.ljshell.imagepicker.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileAdapter extends BaseAdapter {
    private static final int TYPE_NONE = 0;
    private static final int TYPE_WORD = 1;
    private static final int TYPE_EXCEL = 2;
    private static final int TYPE_PPT = 3;
    private static final int TYPE_PDF = 4;
    private static final int TYPE_TXT = 5;
    private static final int TYPE_ZIP = 6;

    /**
     * Indexed by the TYPE_ constants, so their order must match: index 0 is the unknown-type icon
     * and index 6 covers both zip and rar.
     */
    static int[] mImageLogo = {
            R.drawable.icon_weizhi, R.drawable.icon_word, R.drawable.icon_exl,
            R.drawable.icon_ppt, R.drawable.icon_pdf, R.drawable.icon_txt,
            R.drawable.icon_rar
    };

    private List<FileInfo> mDatas;
    private Context mContext;

    /**
     * Thumbnail width and height in pixels, converted once from 50 dp for the audio branch.
     */
    private int mWidth;

    FileAdapter(Context context, List<FileInfo> datas) {
        mDatas = datas;
        mContext = context;
        mWidth = Util.dp2px(mContext, 50);
    }


    /**
     * Substring tests run in a fixed order and the first match wins: docx and doc give TYPE_WORD,
     * xlsx gives TYPE_EXCEL, and a name with none of the fragments gives TYPE_NONE. Matching is
     * case-sensitive, so DOC gives TYPE_NONE.
     */
    static int getExtIndex(String name) {
        if (name.contains("doc")) {
            return TYPE_WORD;
        } else if (name.contains("xls")) {
            return TYPE_EXCEL;
        } else if (name.contains("ppt")) {
            return TYPE_PPT;
        } else if (name.contains("pdf")) {
            return TYPE_PDF;
        } else if (name.contains("txt")) {
            return TYPE_TXT;
        } else if (name.contains("zip") || name.contains("rar")) {
            return TYPE_ZIP;
        } else {
            return TYPE_NONE;
        }
    }

    @Override
    public int getCount() {
        if (mDatas == null) {
            return 0;
        } else {
            return mDatas.size();
        }
    }

    @Override
    public FileInfo getItem(int position) {
        // Returns null for positions past the end instead of throwing; getView relies on this and
        // returns the row unfilled.
        if (mDatas == null || position >= mDatas.size()) {
            return null;
        }
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list is replaced.
        return position;
    }

    void setDatas(List<FileInfo> datas) {
        // Only swaps the reference; rows show the new list once notifyDataSetChanged is called.
        mDatas = datas;
    }

    void setMaxNum(int maxNum) {
        mMaxNum = maxNum;
    }

    void setSelAudio(boolean flag) {
        mSelecetAudio = flag;
    }

    /**
     * Upper bound that the multi-select click handler checks before adding a path.
     */
    private int mMaxNum = FilePickerActivity.DEFAULT_NUM;

    /**
     * Read both when a row is inflated and when it is bound: true shows the time row and a
     * thumbnail, false shows a type icon.
     */
    private boolean mSelecetAudio = false;

    private View.OnClickListener mOnPhotoClick;
    private PhotoClickCallBack mCallBack;
    private List<String> mSelectedPhotos;
    private int mSelectMode = FilePickerActivity.MODE_SINGLE;

    void setPhotoClickCallBack(PhotoClickCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Null until setSelectMode(MODE_MULTI) has been called.
     */
    List<String> getmSelectedPhotos() {
        return mSelectedPhotos;
    }

    void setSelectMode(int mode) {
        mSelectMode = mode;
        // Calling this again with MODE_MULTI replaces the selection list with an empty one,
        // dropping earlier picks.
        if (mSelectMode == FilePickerActivity.MODE_MULTI) {
            initMultiMode();
        }
    }


    private void initMultiMode() {
        mSelectedPhotos = new ArrayList<>();
        mOnPhotoClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView selIV = v.findViewById(R.id.file_sel);
                // getView stores the path on the select icon on every bind, so on a recycled row
                // it matches the row's current item.
                String path = selIV.getTag().toString();
                if (mSelectedPhotos.contains(path)) {
                    selIV.setImageResource(R.drawable.btn_unselected);
                    mSelectedPhotos.remove(path);
                } else {
                    // At the limit the toast shows and the method returns before the callback, so
                    // the owner is notified only of real changes. Example: with mMaxNum 3 and
                    // three paths chosen, a fourth tap changes nothing, while deselecting is
                    // always allowed.
                    if (mSelectedPhotos.size() >= mMaxNum) {
                        Toast.makeText(mContext, R.string.msg_maxi_capacity, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mSelectedPhotos.add(path);
                    selIV.setImageResource(R.drawable.btn_selected);
                }

                if (mCallBack != null) {
                    mCallBack.onPhotoClick();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so layout params from the list are not applied to the
            // row root.
            view = LayoutInflater.from(mContext).inflate(R.layout.item_file_info, null);
            viewHolder.photoIV = view.findViewById(R.id.file_logo);
            viewHolder.folderNameTV = view.findViewById(R.id.file_title);
            viewHolder.selectIV = view.findViewById(R.id.file_sel);

            View timeLayout = view.findViewById(R.id.layoutTime);
            // timeTV is looked up only when audio mode is on at inflation; the audio branch below
            // uses it.
            if (mSelecetAudio) {
                viewHolder.timeTV = (TextView) view.findViewById(R.id.file_time);
                timeLayout.setVisibility(View.VISIBLE);
            } else {
                timeLayout.setVisibility(View.GONE);
            }


            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        FileInfo fileInfo = getItem(position);
        if (fileInfo == null) {
            return view;
        }

        viewHolder.selectIV.setTag(fileInfo.getPath());
        viewHolder.folderNameTV.setText(fileInfo.getName());

        if (mSelectMode == FilePickerActivity.MODE_MULTI) {
            view.setOnClickListener(mOnPhotoClick);
            // The marker is reset from the selection list because a recycled view may still show
            // another item's state.
            if (mSelectedPhotos != null && mSelectedPhotos.contains(fileInfo.getPath())) {
                viewHolder.selectIV.setImageResource(R.drawable.btn_selected);
            } else {
                viewHolder.selectIV.setImageResource(R.drawable.btn_unselected);
            }
        } else {
            // In single mode no row click listener is set here.
            viewHolder.selectIV.setVisibility(View.GONE);
        }


        if (mSelecetAudio) {
            // Requests a square thumbnail of mWidth pixels for the file path.
            AsyThumLoader.getInstance().display(fileInfo.getPath(), viewHolder.photoIV, mWidth, mWidth, 2);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // DateFormat.format accepts a Number and treats it as epoch milliseconds, the unit
            // AudioUtils stores.
            String date = format.format(fileInfo.getModifyTime());
            viewHolder.timeTV.setText(date);
        } else {
            // Takes the text after the last dot; with no dot lastIndexOf returns -1, so the whole
            // name is tested. Example: report.docx gives docx, then TYPE_WORD, then icon_word.
            int type = getExtIndex(fileInfo.getName().substring(fileInfo.getName().lastIndexOf(".") + 1));
            viewHolder.photoIV.setImageResource(mImageLogo[type]);
        }

        return view;
    }

    private class ViewHolder {
        private ImageView photoIV;
        private TextView folderNameTV;
        private ImageView selectIV;
        private TextView timeTV;
    }

    public interface PhotoClickCallBack {
        void onPhotoClick();
    }
}
