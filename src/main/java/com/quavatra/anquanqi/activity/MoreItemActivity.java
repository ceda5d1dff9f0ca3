/*
 * Hosts one of four content pages in a single FrameLayout, chosen by the "more_item_type" intent
 * extra: "0" is a constellation detail view, "1" a slimming-plan page, "2" a beauty-care list and
 * "3" a pregnancy-preparation view. initHolder reads the type and inflates the layouts for types 1
 * and 2. initData sets the title, adds the page and loads half-size icons, and bindListener tags
 * each entry with a string resource id and a title. They must run in that order, because each uses
 * fields set by the one before. Tapping a tagged entry opens ReduceDetailActivity with those two
 * values, and the back image finishes the activity.
 */
package com.quavatra.anquanqi.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.ui.PregnantView;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.zl_stars.activity.ui.ZlStarDetailView;
import com.umeng.analytics.MobclickAgent;

public class MoreItemActivity extends BaseSwipeBackActivity {

    private Context mContext;
    private ImageView imgBack;
    private FrameLayout layoutMoreItem;
    private TextView tvTitle;
    private LinearLayout layoutReduce1,layoutReduce2,layoutReduce3;
    private View reduce_page;

    private LinearLayout layoutCosmetology;
    private View cosmetology_view;

    /**
     * Type 2 only: one left icon per cosmetology entry, matched by index.
     */
    private Drawable[] drawable_left = null;
    /**
     * Type 1 only: icon rows for the first two slimming sections; the third section gets no icons.
     */
    private Drawable[][] drawable_top = null;
    /**
     * initHolder overwrites this default with the intent extra. If the extra is absent the value
     * becomes null, no branch matches, and only the title bar and back button are wired.
     */
    private String type = "0";

    //美容护肤条目
    private int[] cosmetologys = new int[]{R.string.dabaidoudou,R.string.douyinzoukai,R.string.gaobieheitou,
            R.string.hufubibei,R.string.meibaimiaozhao,R.string.meizhuangtieshi,R.string.qubandaren,R.string.shuichengmeiren};
    /**
     * Parallel to cosmetologys: bindListener gives child i element i of both arrays, so the two
     * must keep the same length and order as the layout's children.
     */
    private String[] cosmetologysTitle = new String[]{"打败痘痘","痘印走开","告别黑头","护肤必备","美白妙招","美妆贴士","祛斑达人","睡成美人"};


    //减肥计划条目
    private int[][] reduces = new int[][]{{R.string.fengxiong, R.string.shoutun, R.string.majiaxian,R.string.shoutuicao,R.string.shoufucao},
            {R.string.shouyaocao, R.string.shouliancao, R.string.shouhudiebi,R.string.shouquanshen},
            {R.string.ershitianshoushenjihua,R.string.shitianshoushenjihua,R.string.yinshiwuqu,R.string.yundongwuqu,R.string.jianfeiyaowuqu}};

    /**
     * Each row pairs with the same row of reduces; rows 0–2 serve layoutReduce1, layoutReduce2 and
     * layoutReduce3.
     */
    private String[][] reducesTitle = new String[][]{{"丰胸","翘臀","马甲线","瘦腿操","瘦腹操"},
            {"瘦腰操","瘦脸操","瘦手臂","瘦全身"},
            {"20天瘦身计划","30天瘦身计划","饮食误区","运动误区","减肥药误区"}};

    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_item);
        MobclickAgent.onEvent(mContext, "MoreItemActivity_onCreate");
        this.initHolder();
        this.initData();
        this.bindListener();
    }

    private void initHolder(){
        this.type = getIntent().getStringExtra("more_item_type");
        imgBack = (ImageView) this.findViewById(R.id.imgBack);
        tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        layoutMoreItem = (FrameLayout) this.findViewById(R.id.layoutMoreItem);
        if("1".equals(type)){
            // Only types 1 and 2 inflate a page here. initData attaches the page, and bindListener
            // uses the child layouts found here.
            reduce_page = LayoutInflater.from(mContext).inflate(R.layout.view_reduce_page1,null,true);
            this.layoutReduce1 = (LinearLayout) reduce_page.findViewById(R.id.layoutReduce1);
            this.layoutReduce2 = (LinearLayout) reduce_page.findViewById(R.id.layoutReduce2);
            this.layoutReduce3 = (LinearLayout) reduce_page.findViewById(R.id.layoutReduce3);
        }

        if("2".equals(type)){
            cosmetology_view = LayoutInflater.from(mContext).inflate(R.layout.view_page_cosmetology,null,true);
            this.layoutCosmetology = (LinearLayout) cosmetology_view.findViewById(R.id.layoutCosmetology);
        }

    }

    private void initData(){
        if("0".equals(type)){
            this.tvTitle.setText("星座运势");
            ZlStarDetailView starDetailView = new ZlStarDetailView(mContext);
            starDetailView.setStarListener(new ZlStarDetailView.IStarsChangeListener() {
                @Override
                public void onStarsChange() {
                    // The static main-screen instance can be null when that screen is not alive.
                    // When it exists, its star data is reloaded so a new selection shows there.
                    if(RhythmMainActivity._instance!=null){
                        RhythmMainActivity._instance.loadStars();
                    }
                }
            });

            String starKey = RhythmUtil.getValue("stars_key");
            // Skips both an empty stored value and the literal text "null", leaving the view's own
            // default key.
            if(!TextUtils.isEmpty(starKey) && !"null".equals(starKey)){
                starDetailView.setKey(starKey);
            }

            layoutMoreItem.addView(starDetailView);
        }else if("1".equals(type)){
            this.tvTitle.setText("减肥计划");
            layoutMoreItem.addView(reduce_page);
            /**
             * 加载第一模块drawable
             */
            drawable_top = new Drawable[][]{{getResources().getDrawable(R.drawable.fengxiong),getResources().getDrawable(R.drawable.qiaotun),
                    getResources().getDrawable(R.drawable.majiaxian),getResources().getDrawable(R.drawable.shoutui),getResources().getDrawable(R.drawable.shoufu)},
                    {getResources().getDrawable(R.drawable.shouyao),getResources().getDrawable(R.drawable.shoulian),
                    getResources().getDrawable(R.drawable.shoushoubi),getResources().getDrawable(R.drawable.shouquanshen)}};
            for(int i=0; i<drawable_top.length; i++){
                for(int j=0; j<drawable_top[i].length; j++){
                    // Halves each icon's size; for example, a 120x100 minimum gives bounds of
                    // 60x50. setCompoundDrawables draws with the bounds already set on the
                    // drawable, so this is the size that is shown.
                    drawable_top[i][j].setBounds(0,0,drawable_top[i][j].getMinimumWidth()/2,drawable_top[i][j].getMinimumHeight()/2);
                }
            }
        }else if("2".equals(type)){
            this.tvTitle.setText("美容护肤");
            layoutMoreItem.addView(cosmetology_view);
            drawable_left = new Drawable[]{getResources().getDrawable(R.drawable.meirong1),getResources().getDrawable(R.drawable.meirong2),
                    getResources().getDrawable(R.drawable.meirong3),getResources().getDrawable(R.drawable.meirong4),getResources().getDrawable(R.drawable.meirong5),
                    getResources().getDrawable(R.drawable.meirong6),getResources().getDrawable(R.drawable.meirong7),getResources().getDrawable(R.drawable.meirong8)};
            for(int i=0; i<drawable_left.length; i++){
                drawable_left[i].setBounds(0,0,drawable_left[i].getMinimumWidth()/2,drawable_left[i].getMinimumHeight()/2);
            }
        }else if("3".equals(type)){ //科学备孕
            this.tvTitle.setText("科学备孕");
            layoutMoreItem.addView(new PregnantView(this));
        }
    }

    private void bindListener(){
        imgBack.setOnClickListener(listener);
        if("1".equals(type)){
            // Child i takes entry i of row 0, so the layout must have exactly as many TextView
            // children as that row has entries.
            for(int i=0; i<layoutReduce1.getChildCount(); i++){
                TextView tvChild = (TextView) layoutReduce1.getChildAt(i);
                tvChild.setTag(R.id.reduce_first_tag,reduces[0][i]);
                tvChild.setTag(R.id.reduce_second_tag,reducesTitle[0][i]);
                tvChild.setOnClickListener(listener);
                tvChild.setCompoundDrawables(null,drawable_top[0][i],null,null);
            }

            for(int i=0; i<layoutReduce2.getChildCount(); i++){
                // i counts every child, so a non-TextView child is skipped but still uses up an
                // index into the arrays.
                if((layoutReduce2.getChildAt(i) instanceof  TextView)){
                    TextView tvChild = (TextView) layoutReduce2.getChildAt(i);
                    tvChild.setTag(R.id.reduce_first_tag,reduces[1][i]);
                    tvChild.setTag(R.id.reduce_second_tag,reducesTitle[1][i]);
                    tvChild.setOnClickListener(listener);
                    tvChild.setCompoundDrawables(null,drawable_top[1][i],null,null);
                }
            }

            // The third section's children are LinearLayouts. They are tagged and made clickable
            // but get no icon, because drawable_top has no third row.
            for(int i=0; i<layoutReduce3.getChildCount(); i++){
                LinearLayout linearLayout = (LinearLayout) layoutReduce3.getChildAt(i);
                linearLayout.setTag(R.id.reduce_first_tag,reduces[2][i]);
                linearLayout.setTag(R.id.reduce_second_tag,reducesTitle[2][i]);
                linearLayout.setOnClickListener(listener);
            }
        }else if("2".equals(type)){
            // Each beauty entry gets its string id, its title and its left icon by position.
            for(int i=0; i<layoutCosmetology.getChildCount(); i++){
                TextView tvChild = (TextView) layoutCosmetology.getChildAt(i);
                tvChild.setTag(R.id.reduce_first_tag,cosmetologys[i]);
                tvChild.setTag(R.id.reduce_second_tag,cosmetologysTitle[i]);
                tvChild.setOnClickListener(listener);
                tvChild.setCompoundDrawables(drawable_left[i],null,null,null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {
            // The back image is the only view without tags; every other view reaching here was
            // tagged in bindListener.
            if(v == imgBack){
                finish();
            }else{
                // The first tag holds a string resource id and is read back as an int. It goes in
                // the "tag" extra together with the display title.
                int tag = Integer.parseInt(v.getTag(R.id.reduce_first_tag).toString());
                String title = v.getTag(R.id.reduce_second_tag).toString();
                Intent intent = new Intent(mContext, ReduceDetailActivity.class);
                intent.putExtra("tag", tag);
                intent.putExtra("title", title);
                mContext.startActivity(intent);
            }
        }
    }
}
