/*
 * Shows one forum post with its author, body text with tappable inline images, an optional poll, a
 * like toggle and a paged list of comments underneath. The post arrives as a parcelable in the
 * launching intent. onCreate finds the views, initData fills the header, starts the poll query
 * and, once storage permission is held, renders the body and loads the first comment page.
 * Scrolling near the end of the list calls requestNextPage again, which uses the last comment's
 * creation time as a cursor; scrolling also fades a compact author bar in or out. Likes, read
 * state and poll choices are stored in the local ORM database and mirrored to the AVObject
 * backend. Results from the comment writer, the comment detail screen and the permission screen
 * come back through onActivityResult.
 */
package com.quavatra.forum.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.Tool.ForumUserCenterHelper;
import com.quavatra.Tool.ImageOption;
import com.quavatra.answer.QandATool;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.eventbus.MessageEvent;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.listener.OnDownloadListener;
import com.quavatra.base.listener.OnViewChangeListener;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.permission.PermissionsChecker;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.DownLoadUtils;
import com.quavatra.base.util.FileUtils;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.adapter.PostCommentAdapter;
import com.quavatra.forum.adapter.PostListAdapter;
import com.quavatra.forum.clickimagespan.ClickableImageSpan;
import com.quavatra.forum.clickimagespan.ClickableMovementMethod;
import com.quavatra.forum.db.PraiseRecord;
import com.quavatra.forum.db.ReadRecord;
import com.quavatra.forum.db.VoteRecord;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.model.VoteModel;
import com.quavatra.forum.network.DataParser;
import com.quavatra.forum.network.ForumServer;
import com.quavatra.forum.tool.TextTool;
import com.quavatra.forum.view.MyScrollLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as its own item-click listener for the comment list, its own download listener for inline
 * images, and its own login listener for the login prompt shown by the comment box.
 */
public class PostDetailActivity extends BaseSwipeBackActivity implements AdapterView.OnItemClickListener, OnDownloadListener, ILoginListener {
    /**
     * Request code handed to PermissionsActivity; onActivityResult checks it together with
     * PERMISSIONS_GRANTED before rendering the body.
     */
    private final int REQUEST_CODE = 0;

    public static final int ORDER_DEFAULT = 0;  //按照默认排
    public static final int ORDER_NEW = 1;      //按照时间倒序排
    public static final int ORDER_HOT = 2;      //按照热门程度排

    /**
     * Tag put on topLayout while its fade-out runs, so later scroll callbacks don't start a second
     * fade before onAnimationEnd hides the bar and clears the tag.
     */
    private Object fadeOutMarker = new Object();
    private PostCommentAdapter adapter;
    private View header;
    private TextView userName, number, praiseCount, commentCount, tvContent, date, emojiEditText, delete, topText;
    private ImageView userIcon, imgPraise, imgBack, topIcon;
    private ListView listView;
    private Dialog dialog, fileDialog;
    private RelativeLayout picLayout, topLayout;
    /**
     * Option rows built by the not-yet-voted branch of showVote, in option order, so entry i is
     * the row tagged with index i; voteListener walks this list to repaint the selection.
     */
    private ArrayList<View> voteViews = new ArrayList<>();
    /**
     * -1 means no option has been picked, and the submit button ignores taps until a row click
     * sets a real index.
     */
    private int voteSelectIndex = -1;
    private MyScrollLayout scroll;
    private LinearLayout layoutPraise, voteLayout;
    private PostModel postModel;
    /**
     * Sort order passed to ForumServer.getCommentListByPage; in this class it is only ever
     * ORDER_DEFAULT.
     */
    private int order = ORDER_DEFAULT;
    /**
     * Remembers which action raised the login prompt so onLogin can decide what to do; onLogin
     * stops when it is "report", and this class only assigns "comment".
     */
    private String loginFrom = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);
        MobclickAgent.onEvent(this, "post_detail");

        // The order matters: initHolder must look up the views before initData fills them, and
        // bindListener attaches listeners to those same fields.
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = findViewById(R.id.imgBack);
        listView = findViewById(R.id.scrollView);
        topLayout = findViewById(R.id.top_layout);
        topIcon = findViewById(R.id.topicon);
        topText = findViewById(R.id.tvTitle);
        emojiEditText = findViewById(R.id.edittext);

        // The header is inflated without a parent and added to the ListView in initData, so it
        // scrolls with the comments and takes list position 0.
        header = getLayoutInflater().inflate(R.layout.post_detail_content_header, null);
        userIcon = header.findViewById(R.id.user_icon);
        voteLayout = header.findViewById(R.id.voteLayout);
        tvContent = header.findViewById(R.id.content);
        date = header.findViewById(R.id.date);
        commentCount = header.findViewById(R.id.commentCount);
        praiseCount = header.findViewById(R.id.praiseCount);
        imgPraise = header.findViewById(R.id.imgPraise);
        layoutPraise = header.findViewById(R.id.layoutPraise);
        delete = header.findViewById(R.id.delete);
        userName = header.findViewById(R.id.username);
    }

    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private PermissionsChecker mPermissionsChecker;
    private void initData() {
        // A launch without extras, or without a "post" parcelable, ends in a NullPointerException
        // here or on the next line.
        postModel = getIntent().getExtras().getParcelable("post");
        // These two replacements put each image tag on its own line, e.g. "a<img src=x/>b" becomes
        // "a\n<img src=x/>\nb"; the second replacement affects every "/>" in the content, not just
        // image tags.
        postModel.content = postModel.content.replaceAll("<img", "\n<img");
        postModel.content = postModel.content.replaceAll("/>", "/>\n");

        // The header is added before setAdapter, which older platform versions require for header
        // views.
        listView.addHeaderView(header);
        adapter = new PostCommentAdapter();
        listView.setAdapter(adapter);

        {
            //设置已读状态
            ReadRecord readRecord = new ReadRecord();
            readRecord.uuid = postModel.objectId;
            HashMap<String, Object> map = new HashMap<>();
            map.put("uuid", readRecord.uuid);
            // An upsert keyed by the post's objectId, so opening the same post again does not add
            // a second read row.
            CommDao.createOrUpdateModel(readRecord, map);
        }

        // Comparing the literal to the value means a null setting hides the praise row instead of
        // throwing.
        if ("0".equals(RhythmUtil.getValue("show_praise"))) {
            layoutPraise.setVisibility(View.VISIBLE);
            // Math.max clamps negative counts, so a like count of -2 is shown as "0".
            praiseCount.setText(Math.max(postModel.like, 0) + "");
            // The icon state comes only from the local PraiseRecord table, not from the server.
            if (isPraise(postModel.objectId)) {
                imgPraise.setImageResource(R.drawable.icon_praise_click);
            } else {
                imgPraise.setImageResource(R.drawable.icon_praise_unclick);
            }
        } else {
            layoutPraise.setVisibility(View.GONE);
        }

        if (AVUser.getCurrentUser() != null) {
            //更新一些数据
            AVUser.getCurrentUser().fetchInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                }
            });
        }

        // The delete button is made visible only for the post's own author; for everyone else it
        // keeps its visibility from the layout.
        if (ForumUserCenterHelper.isMe(postModel.user)) {
            delete.setVisibility(View.VISIBLE);
        }

        // requestVote is asynchronous, so the poll is drawn later from its callback, not before
        // the lines below.
        requestVote();

        setUserInfo();
        date.setText(PostListAdapter.getFormatDate(postModel.lastUpdateTime));
        commentCount.setText(postModel.replyCount + "");

        mPermissionsChecker = new PermissionsChecker(this);
        // Without storage permission, rendering the body and loading comments wait until
        // onActivityResult reports a grant; refusing in the explanation dialog closes the screen.
        if(mPermissionsChecker.lacksPermissions(permissions)){
            showFileDialog();
        }else {
            setContentText();
            requestNextPage();
        }
    }

    private void bindListener() {
        // Every click target shares the one NoDoubleViewClickListener, which dispatches on view
        // identity.
        imgBack.setOnClickListener(listener);
        listView.setOnItemClickListener(this);
        userIcon.setOnClickListener(listener);
        userName.setOnClickListener(listener);
        layoutPraise.setOnClickListener(listener);
        topLayout.setOnClickListener(listener);
        emojiEditText.setOnClickListener(listener);
        delete.setOnClickListener(listener);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more once the last row is visible, e.g. first visible 4 plus 7 visible
                // rows reaches a total of 11. onScroll fires repeatedly, so requestNextPage itself
                // drops calls while a request is pending or after the last page.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    requestNextPage();
                }

                // Compares screen Y positions: once the avatar's top has moved more than 30dp
                // above the list's top edge, the compact author bar is shown.
                int iconLocation[] = new int[2];
                int listLocation[] = new int[2];
                userIcon.getLocationOnScreen(iconLocation);
                listView.getLocationOnScreen(listLocation);
                iconLocation[1] += DisplayUtil.dip2px(30);
                if (iconLocation[1] < listLocation[1]) {
                    // The visibility check starts the fade-in only when the bar changes from
                    // hidden to shown, not on every scroll tick.
                    if (topLayout.getVisibility() == View.GONE) {
                        topLayout.setVisibility(View.VISIBLE);
                        AlphaAnimation anim = new AlphaAnimation(0, 1);
                        anim.setDuration(200);
                        topLayout.startAnimation(anim);
                    }
                } else {
                    // The bar stays VISIBLE during its fade-out, so the null-tag check is what
                    // stops each scroll tick from restarting the animation.
                    if (topLayout.getVisibility() == View.VISIBLE && topLayout.getTag() == null) {
                        AlphaAnimation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(200);
                        topLayout.startAnimation(anim);
                        topLayout.setTag(fadeOutMarker);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The bar is hidden only after the fade finishes, and the tag is
                                // cleared so the next scroll-down can fade it out again.
                                topLayout.setVisibility(View.GONE);
                                topLayout.setTag(null);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 判断是否已经赞
     *
     * @param uuid
     * @return
     */
    private boolean isPraise(String uuid) {
        // True when at least one PraiseRecord has this uuid; a database error is logged and
        // treated as not liked.
        try {
            if (CommDao.queryWhere(PraiseRecord.class).where().eq("uuid", uuid).countOf() > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void setUserInfo() {
        // The same icon URL and name fill both the header and the compact top bar; the app name is
        // passed as the second argument to the nickname lookup.
        String iconUrl = ForumUserCenter.getInstance().getUserIconUrl(postModel.user);
        ImageLoader.getInstance().displayImage(iconUrl, userIcon, ImageOption.getRoundOptions());
        String name = TextTool.splitPhone(ForumUserCenter.getInstance().getUserNickName(postModel.user, getResources().getString(R.string.app_name)));
        userName.setText(name);

        ImageLoader.getInstance().displayImage(iconUrl, topIcon, ImageOption.getRoundOptions());
        topText.setText(name);
    }

    private void requestVote() {
        // Only posts flagged hasVote are queried: it fetches the VoteModel rows whose "post"
        // pointer is this post's objectId.
        if (postModel.hasVote) {
            final ArrayList<VoteModel> vote = new ArrayList<>();
            AVQuery<AVObject> query = new AVQuery<>(VoteModel.class.getSimpleName());
            query.whereEqualTo("post", AVObject.createWithoutData("PostModel", postModel.objectId));
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    if (e == null && list != null) {
                        // Walks the results backwards, so the options are stored in reverse of the
                        // returned order, e.g. [A, B, C] becomes [C, B, A].
                        for (int i = list.size() - 1; i >= 0; i--) {
                            vote.add(DataParser.parseVote(list.get(i)));
                        }
                        // The vote list is replaced only on success; on error, any list already
                        // carried by the parcelable is drawn instead.
                        postModel.vote = vote;
                    }
                    // A null or empty option list hides the poll area.
                    if (postModel.vote != null && postModel.vote.size() > 0) {
                        showVote();
                    } else {
                        voteLayout.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            voteLayout.setVisibility(View.GONE);
        }
    }

    private void showFileDialog(){
        // Any earlier instance is dismissed first, so only one explanation dialog is open at a
        // time.
        if (fileDialog != null) {
            fileDialog.dismiss();
            fileDialog = null;
        }

        fileDialog = new Dialog(this, R.style.MyDialog);
        fileDialog.setContentView(R.layout.view_location_notice_dialog);
        TextView tvNoticeContent = (TextView) fileDialog.findViewById(R.id.tvNoticeContent);
        TextView ok = (TextView) fileDialog.findViewById(R.id.tvSettingsOk);
        TextView cancel = (TextView) fileDialog.findViewById(R.id.tvSettingsCancel);

        tvNoticeContent.append("为了下载图片，降低流量消耗，提供给用户最优质的体验，需要您授权开启存储权限！");
        cancel.setText("再想想");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fileDialog.dismiss();
                // Declining closes the whole screen, because the body and comments are never
                // loaded without the permission.
                finish();
            }
        });

        ok.setText("同意并继续");
        ok.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                fileDialog.dismiss();
                // The grant or refusal comes back through onActivityResult with REQUEST_CODE.
                PermissionsActivity.startActivityForResult(PostDetailActivity.this, REQUEST_CODE, null, permissions);
            }
        });

        // Back and outside taps can't dismiss it, so the user must pick one of the two buttons.
        fileDialog.setCancelable(false);
        // Showing a dialog on a finishing activity would fail with a bad window token, so that
        // case is skipped.
        if (!fileDialog.isShowing() && !isFinishing())
            fileDialog.show();
    }

    private void setContentText() {
        // Replaces each "local:" with "file:" in the content before it is turned into spans. Each
        // call rebuilds the spans and, through initPicDialog, a new viewer dialog.
        postModel.content = postModel.content.replaceAll("local:", "file:");
        // Images are sized to the screen width, and this activity is passed as the download
        // listener so onDownloadComplete can render the text again.
        SpannableString ss = TextTool.getSpannableString(tvContent, CommonData.screenWidth, postModel.content, new ClickableImageSpan.OnClickListener() {
            @Override
            public void onClick(int index) {
                // Opens the viewer on the tapped image; the counter is 1-based, so index 2 of 5
                // images shows "3/5".
                scroll.setScreen(index);
                number.setText((scroll.getCurrentScreen() + 1) + "/" + scroll.getChildCount());
                dialog.show();
                // The window is made full width and height and anchored to the bottom, and the
                // picture layout is then set as the dialog's content.
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.gravity = Gravity.BOTTOM;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.onWindowAttributesChanged(lp);
                dialog.setContentView(picLayout);
            }
        }, this);
        tvContent.setText(ss);
        // ClickableMovementMethod is what routes taps on the text to the ClickableImageSpan
        // listeners.
        tvContent.setMovementMethod(ClickableMovementMethod.getInstance());
        // The viewer is built from the same spannable, so page i shows image span i, which both
        // the tap handler and the save button rely on.
        initPicDialog(ss);
    }

    /**
     * 初始化Image弹层
     */
    private void initPicDialog(final SpannableString ss) {
        // Builds a full-screen viewer: a black MyScrollLayout with one page per image span, a save
        // button at the bottom right, a close button at the top left and a page counter at the
        // bottom left.
        dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);

        picLayout = new RelativeLayout(this);
        scroll = new MyScrollLayout(this);
        picLayout.addView(scroll);
        scroll.setBackgroundColor(Color.BLACK);

        TextView save = new TextView(this);
        save.setText("保存");
        save.setTextColor(Color.WHITE);
        save.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        int padding = DisplayUtil.dip2px(10);
        save.setPadding(padding, padding / 3, padding, padding / 3);
        save.setBackgroundResource(R.drawable.bg_gray_corner_solid);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.setMargins(0, 0, padding * 2, padding * 2);
        picLayout.addView(save, params);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the spans from the text currently set on tvContent, not from the ss
                // parameter, and picks the one at the current page index.
                SpannableString ss = (SpannableString) tvContent.getText();
                ClickableImageSpan[] imageSpans = ss.getSpans(0, ss.length(), ClickableImageSpan.class);
                // The file name is the current time in milliseconds plus ".png"; if saving fails
                // the path is null, and string concatenation shows it as "null".
                ToastTool.showToast("图片已经保存至：" + saveCroppedImage((BitmapDrawable) imageSpans[scroll.getCurrentScreen()].getDrawable(), System.currentTimeMillis() + ".png"));
            }
        });

        ImageView close = new ImageView(this);
        close.setImageResource(R.drawable.back);
        params = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(30), DisplayUtil.dip2px(30));
        params.setMargins(padding * 2, padding * 2, 0, 0);
        picLayout.addView(close, params);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        number = new TextView(this);
        number.setTextColor(Color.WHITE);
        number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        padding = DisplayUtil.dip2px(10);
        number.setPadding(padding, padding / 3, padding, padding / 3);
        number.setBackgroundResource(R.drawable.bg_gray_corner_solid);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.setMargins(padding * 2, 0, 0, padding * 2);
        picLayout.addView(number, params);

        // Keeps the counter in step with swipes, e.g. moving to screen 0 of 4 shows "1/4".
        scroll.SetOnViewChangeListener(new OnViewChangeListener() {
            @Override
            public void OnViewChange(int screen) {
                number.setText((screen + 1) + "/" + scroll.getChildCount());
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the viewer renders the body again, which also builds a fresh viewer
                // dialog for the next tap.
                setContentText();
            }
        });

        ClickableImageSpan[] imageSpans = ss.getSpans(0, ss.length(), ClickableImageSpan.class);
        // Each image is wrapped in its own RelativeLayout page, and tapping a page closes the
        // viewer.
        for (int i = 0; i < imageSpans.length; i++) {
            ImageView image = getImageView(imageSpans[i]);
            RelativeLayout layout = new RelativeLayout(this);
            layout.addView(image);
            scroll.addView(layout);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * mkdir creates only the last directory of the path. The bitmap is written as JPEG at quality
     * 50 under the given name. The method returns the absolute path, or null when an IOException
     * occurs.
     */
    private String saveCroppedImage(BitmapDrawable bd, String fileName) {
        File file = new File(TextTool.SAVE_PIC_PATH);
        if (!file.exists()) {
            file.mkdir();
        }
        Bitmap bitmap = bd.getBitmap();
        File jpgFile = new File(TextTool.SAVE_PIC_PATH + fileName);
        try {
            jpgFile.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(jpgFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
            outputStream.flush();
            outputStream.close();

            // The media-scanner broadcast makes the new file show up in gallery apps.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(jpgFile);
            intent.setData(uri);
            sendBroadcast(intent);
            return jpgFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The page fills its parent, and FIT_CENTER scales the span's own drawable to fit while
     * keeping its aspect ratio.
     */
    private ImageView getImageView(ImageSpan imageSpan) {
        ImageView image = new ImageView(this);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(p);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(imageSpan.getDrawable());
        return image;
    }

    /**
     * Estimates the list's scroll offset by treating every row as tall as the first visible one,
     * e.g. position 3, height 200 and top -50 gives 50 + 600 = 650; it returns 0 before any row is
     * laid out.
     */
    public int getScrollY() {
        View firstVisibleItemView = this.listView.getChildAt(0);
        if (firstVisibleItemView == null) return 0;
        int firstVisiblePosition = this.listView.getFirstVisiblePosition();
        return -firstVisibleItemView.getTop() + firstVisiblePosition * firstVisibleItemView.getHeight();
    }

    private View.OnClickListener listener = new NoDoubleViewClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                onBackPressed();
            } else if (v == delete) {
                // Deleting always goes through a confirmation; only the positive button calls
                // delete().
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(PostDetailActivity.this);
                alertBuilder.setMessage("是否删除?");
                alertBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        delete();
                    }
                });
                alertBuilder.show();
            } else if (v == emojiEditText) {
                // loginFrom is set before the prompt so onLogin knows the comment box asked. When
                // showLoginDialog returns true the click stops here, and the writer is opened from
                // onLogin instead.
                loginFrom = "comment";
                if (QandATool.showLoginDialog(PostDetailActivity.this, PostDetailActivity.this)){
                    return;
                }

                //普通点击
                Intent intent = new Intent();
                intent.setClass(PostDetailActivity.this, WriteCommentActivity.class);
                intent.putExtra("post", postModel);
                // Request code 20003 is matched in onActivityResult, which inserts the returned
                // comment at the top.
                startActivityForResult(intent, 20003);
            } else if (v == userIcon || v == userName || v == topLayout) {
                // The avatar, the name and the compact top bar all open the author's profile.
                AVUser user = postModel.user;
                Intent intent = new Intent();
                intent.setClass(v.getContext(), UserMainPageActivity.class);
                intent.putExtra("user", user);
                v.getContext().startActivity(intent);
            } else if (v == layoutPraise) {
                // The local PraiseRecord decides the direction of the toggle. Both branches update
                // the server counter, the local count and the icon, then post an event carrying
                // the post id.
                if (isPraise(postModel.objectId)) {
                    try {
                        DeleteBuilder<BaseOrmModel, Integer> builder = CommDao.deleteBuilder(PraiseRecord.class);
                        builder.where().eq("uuid", postModel.objectId);
                        // If this local delete throws, the rest of the try block is skipped, so
                        // the server count and the UI stay unchanged.
                        builder.delete();

                        AVObject post = AVObject.createWithoutData(PostModel.class.getSimpleName(), postModel.objectId);
                        post.increment("like", -1);
                        // The server sends back the updated fields on save, but the shown count is
                        // still adjusted by hand below without waiting for the save.
                        post.setFetchWhenSave(true);
                        post.saveInBackground();

                        imgPraise.setImageResource(R.drawable.icon_praise_unclick);
                        postModel.like--;
                        praiseCount.setText(Math.max(postModel.like, 0) + "");

                        MessageEvent messageEvent = new MessageEvent(1101);
                        messageEvent.message = postModel.objectId;
                        EventBus.getDefault().post(messageEvent);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    PraiseRecord praiseRecord = new PraiseRecord();
                    praiseRecord.uuid = postModel.objectId;
                    // Liking needs no lookup key, because the isPraise check has just shown that
                    // no record exists for this post.
                    CommDao.createOrUpdateModel(praiseRecord);

                    AVObject post = AVObject.createWithoutData(PostModel.class.getSimpleName(), postModel.objectId);
                    post.increment("like", 1);
                    post.setFetchWhenSave(true);
                    post.saveInBackground();

                    imgPraise.setImageResource(R.drawable.icon_praise_click);
                    postModel.like++;
                    praiseCount.setText(Math.max(postModel.like, 0) + "");

                    MessageEvent messageEvent = new MessageEvent(1100);
                    messageEvent.message = postModel.objectId;
                    EventBus.getDefault().post(messageEvent);
                }
            }
        }
    };

    /**
     * 删除帖子
     */
    public void delete() {
        // Deletes softly by setting the "delete" field to 1 instead of removing the object. On
        // success it returns result code 10000 and closes; on failure it shows the server message.
        AVObject post = AVObject.createWithoutData(PostModel.class.getSimpleName(), postModel.objectId);
        post.put("delete", 1);
        post.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    ToastTool.showToast("删除成功");
                    setResult(10000);
                    finish();
                } else {
                    ToastTool.showToast("删除失败：" + e.getMessage());
                }
            }
        });
    }

    /**
     * A full page of exactly PAGESIZE items is taken to mean more pages may follow.
     */
    private int PAGESIZE = 10;

    /**
     * isRequestingNextPage blocks overlapping requests; noMoreData stops paging for good once a
     * short or empty page arrives.
     */
    private boolean isRequestingNextPage = false;
    private boolean noMoreData = false;
    /**
     * Cursor holding the createdAt of the last comment fetched; it is null before the first page,
     * which also keeps the loading indicator hidden and makes that first response clear the
     * adapter.
     */
    private Date lastUpdateTime = null;

    public void requestNextPage() {
        if (isRequestingNextPage || noMoreData) {
            return;
        }
        isRequestingNextPage = true;
        if (lastUpdateTime != null) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }

        // Passes the page size, the adapter's current count, the sort order and the time cursor to
        // the server call.
        ForumServer.getCommentListByPage(PAGESIZE, adapter.getCount(), order, lastUpdateTime, postModel, new ForumServer.IForumDataListener<CommentModel>() {
            @Override
            public void onData(List<CommentModel> mlist, AVException e) {
                isRequestingNextPage = false;
                findViewById(R.id.loading).setVisibility(View.GONE);
                // Paging is assumed finished unless a full page comes back, e.g. 10 items keep it
                // going while 7, none or an error end it.
                noMoreData = true;
                if (mlist != null && mlist.size() > 0) {
                    if (mlist.size() == PAGESIZE) {
                        noMoreData = false;
                    }

                    ArrayList<CommentModel> shownList = new ArrayList<CommentModel>();
                    for (int i=0;i<mlist.size();i++) {
                        CommentModel model = mlist.get(i);
                        // Comments by users whose "forbidden" flag is set are dropped from
                        // display, but they still count toward the page size and the cursor.
                        if (model.user != null && model.user.getBoolean("forbidden")) {
                            continue;
                        } else {
                            shownList.add(model);
                        }
                    }

                    if (lastUpdateTime == null) {
                        adapter.clearList();
                    }
                    // The cursor comes from the last returned comment, including one that was
                    // filtered out.
                    lastUpdateTime = mlist.get(mlist.size() - 1).createdAt;
                    adapter.addList(shownList);

                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Position 0 is the header, so list positions are shifted by one, e.g. position 3 opens
        // adapter item 2; request code 20002 lets onActivityResult remove a comment deleted on the
        // detail screen.
        if (position < 1) {
            return;
        }
        CommentModel model = adapter.getItem(position - 1);
        Intent intent = new Intent(this, CommentDetailActivity.class);
        intent.putExtra("model", model);
        startActivityForResult(intent, 20002);
    }

    /**
     * 展示投票信息
     */
    private void showVote() {
        // Rebuilds the poll from scratch on each call. A stored VoteRecord switches it to results
        // mode, with a total line, bars, percents and a mark on the chosen option. Otherwise it
        // draws selectable rows and a submit button.
        voteLayout.removeAllViews();
        voteLayout.setVisibility(View.VISIBLE);

        VoteRecord voted = isVoted(postModel.objectId);
        if (voted != null) {
            // The total is the sum of every option's vote count.
            int total = 0;
            for (int i = 0; i < postModel.vote.size(); i++) {
                total += postModel.vote.get(i).value;
            }
            int percent = 0;

            {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                p.setMargins(DisplayUtil.dip2px(20), 0, 0, 0);
                TextView tv = new TextView(this);
                tv.setPadding(0, DisplayUtil.dip2px(10), 0, DisplayUtil.dip2px(10));
                tv.setTextColor(Color.DKGRAY);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tv.setText("共" + total + "人参与投票");
                voteLayout.addView(tv, p);
            }

            for (int i = 0; i < postModel.vote.size(); i++) {
                // Avoids dividing by zero: if no one has voted, total becomes that option's count
                // plus one (1 when the count is 0), and later rows keep this value.
                if (total == 0) {
                    total = postModel.vote.get(i).value + 1;
                }

                View v = getLayoutInflater().inflate(R.layout.voted_item, null);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(50));
                voteLayout.addView(v, p);

                ((TextView) v.findViewById(R.id.content)).setText(postModel.vote.get(i).content);
                ((ProgressBar) v.findViewById(R.id.progressBar)).setProgress(postModel.vote.get(i).value * 100 / total);
                View gou = v.findViewById(R.id.gou);
                // The check mark stays visible only on the option recorded as this device's vote.
                if (voted.index != i) {
                    gou.setVisibility(View.INVISIBLE);
                }

                TextView percentText = (TextView) v.findViewById(R.id.percent);
                // The last row shows 100 minus the sum of the earlier rounded percents, so the
                // figures add up to 100, e.g. votes 1, 1, 1 show 33%, 33%, 34%.
                if (i == postModel.vote.size() - 1) {
                    percentText.setText(100 - percent + "%");
                } else {
                    percent += (postModel.vote.get(i).value * 100 / total);
                    percentText.setText((postModel.vote.get(i).value * 100 / total) + "%");
                }
            }
        } else {
            voteLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < postModel.vote.size(); i++) {
                View v = getLayoutInflater().inflate(R.layout.vote_item, null);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(50));
                voteLayout.addView(v, p);
                ((TextView) v.findViewById(R.id.content)).setText(postModel.vote.get(i).content);
                // A selector background shows a highlight color while a row is pressed.
                v.setBackgroundDrawable(SelectorHelp.newSeletor(new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(getResources().getColor(R.color.light_title_bg_color))));
                v.setOnClickListener(voteListener);
                // The tag is the option's index, which voteListener reads when a row is tapped.
                v.setTag(i);
                voteViews.add(v);
            }

            TextView vote = new TextView(this);
            vote.setTextColor(Color.WHITE);
            vote.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            vote.setText("投票");
            vote.setGravity(Gravity.CENTER);
            vote.setBackgroundDrawable(SelectorHelp.newSeletor(this, R.drawable.bg_pink_corner, R.drawable.bg_dark_pink_corner));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(50));
            p.setMargins(DisplayUtil.dip2px(20), DisplayUtil.dip2px(10), DisplayUtil.dip2px(20), DisplayUtil.dip2px(10));
            voteLayout.addView(vote, p);
            // The submit button shares voteListener with the rows; the listener tells them apart
            // by view type.
            vote.setOnClickListener(voteListener);
        }
    }

    private View.OnClickListener voteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A TextView click is handled as the submit button; any other view is handled as an
            // option row whose tag holds its index.
            if (v instanceof TextView) {
                // Nothing happens until an option is picked. Disabling the button while the
                // request is pending blocks double submission, and it is enabled again only on
                // failure.
                if (voteSelectIndex == -1 || !v.isEnabled()) {
                    return;
                }
                v.setEnabled(false);

                final VoteModel vo = postModel.vote.get(voteSelectIndex);
                ForumServer.vote(vo, new SaveCallback() {
                    @Override
                    public void done(AVException avException) {
                        // On success it increments the local count, stores a VoteRecord with the
                        // chosen index, redraws in results mode and sets RESULT_OK with the
                        // updated post for the caller.
                        if (avException == null) {
                            EventBus.getDefault().post(new MessageEvent(1009));
                            vo.value++;
                            VoteRecord vr = new VoteRecord();
                            vr.uuid = postModel.objectId;
                            vr.index = voteSelectIndex;
                            CommDao.createOrUpdateModel(vr);
                            showVote();
                            Intent data = new Intent();
                            data.putExtra("post", postModel);
                            setResult(RESULT_OK, data);
                        } else {
                            v.setEnabled(true);
                        }
                    }
                });
            } else {
                // Records the picked index and repaints every row so that only that row shows the
                // chosen color and marker.
                voteSelectIndex = (Integer) v.getTag();
                for (int i = 0; i < voteViews.size(); i++) {
                    TextView content = (TextView) voteViews.get(i).findViewById(R.id.content);
                    View choose = voteViews.get(i).findViewById(R.id.choose);
                    if (i == voteSelectIndex) {
                        content.setTextColor(getResources().getColor(R.color.title_bg_color));
                        choose.setBackgroundResource(R.drawable.vote_choose);
                    } else {
                        content.setTextColor(Color.DKGRAY);
                        choose.setBackgroundResource(R.drawable.vote_unchoose);
                    }
                }
            }
        }
    };

    /**
     * 是否已经投票
     *
     * @param uuid
     */
    public VoteRecord isVoted(String uuid) {
        // Returns the first stored vote for this post, or null when there is none; a database
        // error is logged and also gives null.
        try {
            List voteRecords = CommDao.queryWhere(VoteRecord.class).where().eq("uuid", uuid).query();
            if (voteRecords != null && voteRecords.size() > 0) {
                return (VoteRecord) voteRecords.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a granted permission it creates the app's root folder, then does the rendering and
        // loading that initData held back.
        if (requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
            FileUtils.getInstance().createRootFile("quavatra/" + getPackageName());
            setContentText();
            requestNextPage();
        } else if (requestCode == 20002 && resultCode == RESULT_OK) {
            // This branch relies on the comment screen returning an "objectId" extra; the matching
            // comment is removed from the adapter.
            String objectId = data.getExtras().getString("objectId");
            adapter.deleteByObjectId(objectId);
            adapter.notifyDataSetChanged();
        } else if (requestCode == 20003 && resultCode == RESULT_OK && data != null) {
            CommentModel model = data.getParcelableExtra("comment");
            adapter.addComment(model);
            // After the new comment is added, the list jumps to position 1, the first row below
            // the header, and the reply counter goes up by one.
            listView.setSelection(1);
            adapter.notifyDataSetChanged();
            postModel.replyCount++;
            commentCount.setText(postModel.replyCount + "");
        }
    }

    @Override
    public void onDownloadComplete(DownLoadUtils downloadUtils, Object obj) {
        // Renders the body again only when none of the picture addresses picked from the content
        // contain "http", and waits 100 ms on the UI thread before doing so.
        List<String> l = DataParser.pickPicList(postModel.content);
        if (l != null) {
            for (int i = 0; i < l.size(); i++) {
                if (l.get(i).contains("http")) {
                    return;
                }
            }

            BaseApplication.runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    setContentText();
                }
            }, 100);
        }
    }

    @Override
    public void onDownloadError(DownLoadUtils downloadUtils, Exception e) {
    }

    @Override
    public void onLogin(String from, int result, int flag) {
        // Only result 0 continues. A login raised for "report" stops here, and a forbidden user
        // gets a dialog instead of the comment writer.
        if (result == 0) {
            if ("report".equals(loginFrom)) {
                return;
            }

            if (ForumUserCenter.getInstance().showForbiddenDialog(this)) {
                return;
            }

            Intent intent = new Intent();
            intent.setClass(this, WriteCommentActivity.class);
            intent.putExtra("post", postModel);
            startActivityForResult(intent, 20003);
        }
    }
}
