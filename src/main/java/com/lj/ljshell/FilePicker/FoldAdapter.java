/*
 * Shows FileFolder groups as list rows. Each row has an icon, the folder name, a file count ending
 * in "个" and a check mark that appears only for a selected folder. Inflated rows are reused
 * through a ViewHolder stored as the view's tag. When showFile is true every row shows the audio
 * icon; otherwise the icon is picked with FileAdapter.getExtIndex from the folder name.
 */
package com.lj.ljshell.FilePicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lj.ljshell.R;
import com.lj.ljshell.imagepicker.Util;

import java.util.List;

public class FoldAdapter extends BaseAdapter {
    List<FileFolder> folderList;

    public FoldAdapter(Context context, List<FileFolder> folders, boolean showFile) {
        this.folderList = folders;
        this.context = context;
        // Stored as mSelecetAudio, which decides only which icon getView sets.
        mSelecetAudio = showFile;
        mWidth = Util.dp2px(context, 90.0F);

    }

    Context context;
    int mWidth;
    boolean mSelecetAudio = false;

    @Override
    public int getCount() {
        return folderList == null ? 0 : folderList.size();
    }

    @Override
    public FileFolder getItem(int i) {
        // Returns null for a null or empty list; on a non-empty list an index out of range is
        // passed straight to List.get.
        return folderList == null || folderList.size() == 0 ? null : folderList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Inflates and looks up the child views once per new row; recycled rows get their holder
        // back from the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_folder_layout, null);
            holder.photoIV = (ImageView) view.findViewById(R.id.imageview_folder_img);
            holder.folderNameTV = (TextView) view.findViewById(R.id.textview_folder_name);
            holder.photoNumTV = (TextView) view.findViewById(R.id.textview_photo_num);
            holder.selectIV = (ImageView) view.findViewById(R.id.imageview_folder_select);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        FileFolder item = getItem(i);
        if (item == null)
            return view;
        // Reset to GONE first, because a recycled row may still show the mark from another folder.
        holder.selectIV.setVisibility(View.GONE);
        if (item.isSelected()) {
            holder.selectIV.setVisibility(View.VISIBLE);
        }
        holder.folderNameTV.setText(item.getName());
        holder.photoNumTV.setText(item.getPhotoList().size() + "个");
        if (mSelecetAudio) {
            holder.photoIV.setImageResource(R.drawable.ic_audio_loading);
        } else {
            // Folder names are extensions or "全部", and the returned index selects the logo from
            // FileAdapter.mImageLogo.
            int type = FileAdapter.getExtIndex(item.getName());
            holder.photoIV.setImageResource(FileAdapter.mImageLogo[type]);
        }

        return view;
    }

    private class ViewHolder {
        private ImageView photoIV;
        private TextView folderNameTV;
        private TextView photoNumTV;
        private ImageView selectIV;
    }
}
