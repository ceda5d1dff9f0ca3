/*
 * Renders shopping goods rows, each with a title, a struck-through original price, a post-coupon
 * price, a sales count, a remote picture, a source badge and, when coupon data exists, a tappable
 * coupon button. setData stores the caller's list. getView rebinds every field each time a
 * ViewHolder kept in the view's tag is reused, and a coupon tap opens FXingDetailActivity with
 * that item's coupon link.
 */
package com.quavatra.anquanqi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.model.TaobaoEntity;
import com.quavatra.anquanqi.shopping.activity.FXingDetailActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TaobaoListViewAdapter extends BaseAdapter {
    private Context ctx;
    private LayoutInflater mInflater;
    private DisplayImageOptions options = null;
    private List<TaobaoEntity> coll;

    public TaobaoListViewAdapter(Context ctx) {
        this.ctx = ctx;
        this.mInflater = LayoutInflater.from(ctx);
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnFail(R.drawable.icon_default_loading)
                .showImageForEmptyUri(R.drawable.icon_default_loading)
                .showImageOnLoading(R.drawable.icon_default_loading)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();

    }

    public void setData(List<TaobaoEntity> coll) {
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
            convertView = mInflater.inflate(R.layout.view_taobao_list_item, null);
            holder = new ViewHolder();
            holder.imgGoods = (ImageView) convertView.findViewById(R.id.imgGoods);
            holder.tvGoodsName = (TextView) convertView.findViewById(R.id.tvGoodsName);
            holder.tvOrgPrice = (TextView) convertView.findViewById(R.id.tvOrgPrice);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.tvSalesNum = (TextView) convertView.findViewById(R.id.tvSalesNum);
            holder.tvOpenQuan = (TextView) convertView.findViewById(R.id.tvOpenQuan);
            holder.imgFrom = (ImageView) convertView.findViewById(R.id.imgFrom);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TaobaoEntity taobao = coll.get(position);
        holder.tvGoodsName.setText(taobao.D_title);
        holder.tvOrgPrice.setText("￥" + taobao.Org_Price + " ");
        // setFlags replaces the paint's flags rather than adding to them, leaving exactly
        // strike-through plus anti-aliasing. It is applied on every bind.
        holder.tvOrgPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Prefixes the price with a small grey "券后" label rendered from HTML markup, so a Price of
        // "19.9" shows as that label followed by "￥19.9".
        holder.tvPrice.setText(Html.fromHtml("<font color=#bebebe><small>券后</small></font>" + "￥"
                + taobao.Price));
        holder.tvSalesNum.setText(ctx.getString(R.string.hot_sell, taobao.Sales_num));
        ImageLoader.getInstance().displayImage(taobao.Pic, holder.imgGoods, options);
        // Only the exact string "0" selects the first badge drawable; any other value, null
        // included, selects the second.
        if ("0".equals(taobao.IsTmall)) {
            holder.imgFrom.setImageResource(R.drawable.icon_taobao);
        } else {
            holder.imgFrom.setImageResource(R.drawable.icon_tmall);
        }

        // Both the coupon price and the link are needed. Without either, the button is hidden and
        // its listener cleared, so a recycled row cannot open the previous item's link.
        if (TextUtils.isEmpty(taobao.Quan_price) || TextUtils.isEmpty(taobao.Quan_m_link)) {
            holder.tvOpenQuan.setVisibility(View.GONE);
            holder.tvOpenQuan.setOnClickListener(null);
        } else {
            // Quan_price must parse as a float. The int cast truncates, so "5.9" shows as 5 and
            // "10.0" as 10.
            int quan_price = (int) Float.parseFloat(taobao.Quan_price);
            holder.tvOpenQuan.setVisibility(View.VISIBLE);
            holder.tvOpenQuan.setText(ctx.getString(R.string.open_quan, quan_price + ""));
            holder.tvOpenQuan.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    Intent intent = new Intent(ctx, FXingDetailActivity.class);
                    // Uses the link of the item captured when this row was bound, not whatever the
                    // row shows later.
                    intent.putExtra("f_xing_detail_url", taobao.Quan_m_link);
                    ctx.startActivity(intent);
                }
            });
        }

        return convertView;
    }

    static class ViewHolder {
        private ImageView imgGoods;
        private TextView tvGoodsName;
        private TextView tvOrgPrice;
        private TextView tvPrice;
        private TextView tvSalesNum;
        private TextView tvOpenQuan;
        private ImageView imgFrom;
    }
}
