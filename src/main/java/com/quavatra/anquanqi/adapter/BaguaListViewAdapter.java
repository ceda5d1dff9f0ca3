/*
 * Binds a mixed list of BaguaEntity and HealthyEntity objects to rows that each show one title and
 * one remote image. setData stores the caller's list by reference, and getCount reads it. For each
 * position, getView checks the model type and hands that model's image URL to the shared
 * ImageLoader, using the display options built in the constructor. Rows are reused through a
 * ViewHolder kept in the view's tag, so each bind of a known type overwrites both the title and
 * the image.
 */
package com.quavatra.anquanqi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.model.BaguaEntity;
import com.quavatra.anquanqi.model.HealthyEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BaguaListViewAdapter extends BaseAdapter {
    private Context ctx;
    private LayoutInflater mInflater;
    private DisplayImageOptions options = null;
    private List<Object> coll;

    public BaguaListViewAdapter(Context ctx) {
        this.ctx = ctx;
        this.mInflater = LayoutInflater.from(ctx);
        // The image is cached in memory and on disk, and EXIF orientation is honoured. The loading
        // drawable shows while loading, on failure and for an empty URI.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnFail(R.drawable.icon_default_loading)
                .showImageForEmptyUri(R.drawable.icon_default_loading)
                .showImageOnLoading(R.drawable.icon_default_loading)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    public void setData(List<Object> coll) {
        this.coll = coll;
    }

    @Override
    public int getCount() {
        return coll == null ? 0 : coll.size();
    }

    @Override
    public Object getItem(int position) {
        // Assumes setData was called with a non-null list; only getCount guards against null.
        return coll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_bagua_list_item, null);
            holder = new ViewHolder();
            holder.imgBagua = (ImageView) convertView.findViewById(R.id.imgBagua);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (coll.get(position) instanceof BaguaEntity) {
            BaguaEntity model = (BaguaEntity) coll.get(position);
            holder.tvTitle.setText(model.title);
            if (!TextUtils.isEmpty(model.contentImg)) {
                if (!model.contentImg.startsWith("http")) {
                    model.contentImg = "http:" + model.contentImg;
                }
            }
            ImageLoader.getInstance().displayImage(model.contentImg, holder.imgBagua, options);
        } else if (coll.get(position) instanceof HealthyEntity) {
            HealthyEntity model = (HealthyEntity) coll.get(position);
            holder.tvTitle.setText(model.title);
            // Healthy items pass img unchanged; an empty URI gets the loading drawable through the
            // options.
            ImageLoader.getInstance().displayImage(model.img, holder.imgBagua, options);
        }

        return convertView;
    }

    static class ViewHolder {
        private ImageView imgBagua;
        private TextView tvTitle;
    }
}
