/*
 * Feeds a RecyclerView with a list that mixes native express ad views with BaguaEntity and
 * HealthyEntity items. getItemViewType marks each ad view as TYPE_AD, and onCreateViewHolder
 * inflates the ad layout or the item layout to match. onBindViewHolder then either attaches the ad
 * view to the holder's container, or fills in the title and image and wires the click. Callers
 * insert and remove ad views in the shared list through addADViewToPosition and removeADView. They
 * can also read the map of ad positions that each ad bind updates, and the category set beforehand
 * is passed along when a detail screen is opened.
 */
package com.quavatra.anquanqi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.AdTextActivity;
import com.quavatra.anquanqi.activity.HealthyDetailActivity;
import com.quavatra.anquanqi.model.BaguaEntity;
import com.quavatra.anquanqi.model.HealthyEntity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.HashMap;
import java.util.List;

public class BaguaRecycleViewAdapter extends RecyclerView.Adapter<BaguaRecycleViewAdapter.CustomViewHolder> {
    private Context ctx;
    private LayoutInflater mInflater;
    private final int TYPE_DATA = 0;
    private final int TYPE_AD = 1;
    private List<Object> coll;
    private DisplayImageOptions options = null;
    /**
     * Defaults to 0 until setCategory is called. It is read only when a HealthyEntity image is
     * clicked.
     */
    private int category;

    /**
     * Maps each ad view to the adapter position where it was last bound. Entries are written on
     * bind and are not removed anywhere in this class.
     */
    private HashMap<NativeExpressADView, Integer> mAdViewPositionMap = new HashMap<NativeExpressADView, Integer>();

    public BaguaRecycleViewAdapter(Context ctx) {
        this.ctx = ctx;
        this.mInflater = LayoutInflater.from(ctx);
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
    public int getItemCount() {
        return coll == null ? 0 : coll.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any element that is an ad view counts as an ad. Everything else, including types this
        // adapter does not bind, gets the data layout.
        if (coll.get(position) instanceof NativeExpressADView) {
            return TYPE_AD;
        }
        return TYPE_DATA;
    }

    @Override
    public BaguaRecycleViewAdapter.CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resource = R.layout.view_bagua_list_item;
        if (viewType == TYPE_AD) {
            resource = R.layout.view_item_express_ad;
        }
        return new CustomViewHolder(mInflater.inflate(resource, null));
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        if (TYPE_AD == getItemViewType(position)) {
            NativeExpressADView adView = (NativeExpressADView) coll.get(position);
            mAdViewPositionMap.put(adView, position); // 把每个广告在列表中位置记录下来
            // If this holder already shows this exact ad view, the bind stops here, so the ad is
            // not detached and rendered again.
            if (holder.container.getChildCount() > 0
                    && holder.container.getChildAt(0) == adView) {
                return;
            }

            if (holder.container.getChildCount() > 0) {
                holder.container.removeAllViews();
            }

            // A View can have only one parent, so the ad is first detached from whatever container
            // held it before; otherwise addView would throw IllegalStateException.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            holder.container.addView(adView);
            adView.render();
        } else if (coll.get(position) instanceof BaguaEntity) {
            BaguaEntity model = (BaguaEntity) coll.get(position);
            holder.tvTitle.setText(model.title);
            if (!TextUtils.isEmpty(model.contentImg) && !model.contentImg.startsWith("http")) {
                model.contentImg = "http:" + model.contentImg;
            }
            ImageLoader.getInstance().displayImage(model.contentImg, holder.imgBagua, options);
            // Clears any listener left on this recycled holder by an earlier HealthyEntity bind,
            // so Bagua images do not react to taps.
            holder.imgBagua.setOnClickListener(null);
        } else if (coll.get(position) instanceof HealthyEntity) {
            final HealthyEntity model = (HealthyEntity) coll.get(position);
            holder.tvTitle.setText(model.title);
            ImageLoader.getInstance().displayImage(model.img, holder.imgBagua, options);
            holder.imgBagua.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // Images whose URL contains this fragment open AdTextActivity with curl under
                    // "ad_detail_url". All other images open HealthyDetailActivity with the
                    // serialized model and the category under "type".
                    if (model.img.contains("reader.partner.example")) {
                        Intent mIntent = new Intent(ctx, AdTextActivity.class);
                        mIntent.putExtra("ad_detail_url", model.curl);
                        ctx.startActivity(mIntent);
                        return;
                    }
                    Intent intent = new Intent(ctx, HealthyDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("healthy_detail", model);
                    bundle.putInt("type", category);
                    intent.putExtras(bundle);
                    ctx.startActivity(intent);
                }
            });
        }
    }

    public void removeADView(int position, NativeExpressADView adView) {

        // Removes the element at this index whatever its type, then tells RecyclerView, which
        // animates the removal and rebinds the remaining rows.
        coll.remove(position);
        notifyItemRemoved(position); // 删除动画
        notifyItemRangeChanged(0, coll.size() - 1);
    }

    public void addADViewToPosition(int position, NativeExpressADView adView) {
        // Inserts only when 0 <= position < size, so with 5 items a position of 5 (appending at
        // the end) is ignored, as is a null ad. No notify call is made here, so the caller must
        // refresh the view.
        if (position >= 0 && position < coll.size()) {
            if (adView != null) {
                coll.add(position, adView);
            }
        }
    }

    class CustomViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgBagua;
        public TextView tvTitle;
        public ViewGroup container;

        /**
         * findViewById returns null for ids that the inflated layout lacks, so each holder fills
         * only the fields its layout has, and each bind branch uses just those fields.
         */
        public CustomViewHolder(View view) {
            super(view);
            this.imgBagua = (ImageView) view.findViewById(R.id.imgBagua);
            this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            this.container = (ViewGroup) view.findViewById(R.id.express_ad_container);
        }
    }

    /**
     * Returns the live map, so callers see updates from later binds.
     */
    public HashMap<NativeExpressADView, Integer> getMap() {
        return mAdViewPositionMap;
    }

    public void setCategory(int category) {
        this.category = category;
    }
}
