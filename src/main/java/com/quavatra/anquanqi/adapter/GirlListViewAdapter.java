/*
 * Shows a list of GirlEntity items whose pictures are files in the app's assets rather than remote
 * URLs. getView reuses rows through a ViewHolder kept in the view's tag and sets the title. On
 * every bind it decodes the asset named by the model's img on the calling thread, and falls back
 * to the loading drawable when the file cannot be opened or decoded.
 */
package com.quavatra.anquanqi.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.model.GirlEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class GirlListViewAdapter extends BaseAdapter {
    private Context ctx;
    private LayoutInflater mInflater;
    private List<GirlEntity> coll;

    public GirlListViewAdapter(Context ctx) {
        this.ctx = ctx;
        this.mInflater = LayoutInflater.from(ctx);
    }

    public void setData(List<GirlEntity> coll) {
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
            convertView = mInflater.inflate(R.layout.view_girl_list_item, null);
            holder = new ViewHolder();
            holder.imgGirl = (ImageView) convertView.findViewById(R.id.imgGirl);
            holder.tvGirl = (TextView) convertView.findViewById(R.id.tvGirl);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GirlEntity model = coll.get(position);
        getImageFromAssest(model.img, holder.imgGirl);
        holder.tvGirl.setText(model.title);
        return convertView;
    }

    /**
     * Opens fileName relative to the assets root, decodes it fully into a Bitmap and closes the
     * stream. A missing file raises IOException and an undecodable file yields null. Both cases
     * show icon_default_loading, so a recycled row never keeps the previous picture.
     */
    private void getImageFromAssest(String fileName, ImageView imageView) {
        AssetManager am = ctx.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.icon_default_loading);
            }
        } catch (IOException e) {
            imageView.setImageResource(R.drawable.icon_default_loading);
            e.printStackTrace();
        }
    }

    static class ViewHolder {
        private ImageView imgGirl;
        private TextView tvGirl;
    }
}
