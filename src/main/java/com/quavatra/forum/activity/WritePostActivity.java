/*
 * Lets a user compose a forum post made of text, inline pictures and an optional poll, then
 * submits it to the server. Typed text is restored from a saved draft on open and can be saved or
 * discarded when leaving. The publish path checks the text length, reads the poll rows into
 * voteList, asks for confirmation, applies a three-minute rate limit and sends a PostModel.
 * Pictures come back through onActivityResult as image spans, each carrying an img markup string
 * that is also recorded in imgList. The vote panel's LinearLayout always ends with the "add
 * option" button, and the vote code counts children with that in mind.
 */
package com.quavatra.forum.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.Tool.ImageOption;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.permission.PermissionsChecker;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.FileUtils;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.util.sensitive.SensitiveHelper;
import com.quavatra.forum.R;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.model.VoteModel;
import com.quavatra.forum.network.ForumServer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WritePostActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    /**
     * layout1 is hidden at start; layout2 opens the picture picker and layout3 toggles the vote
     * panel.
     */
    private RelativeLayout layout1, layout2, layout3;
    private ImageView imgBack;
    private TextView tvAsk;
    private EditText etContent;
    private RelativeLayout layoutVote;
    private LinearLayout innerLayoutVote;
    private TextView addVote;
    
    /**
     * Key names for the draft values kept through RhythmUtil; all three are cleared together after
     * a successful post or a discard.
     */
    private static final String WRITE_POST_LAST_TITLE = "WRITE_POST_LAST_TITLE";
    private static final String WRITE_POST_LAST_CONTENT = "WRITE_POST_LAST_CONTENT";
    private static final String WRITE_POST_LAST_IMAGE = "WRITE_POST_LAST_IMAGE";
    
    /**
     * Request code for PermissionsActivity, kept apart from the picture request codes 0 to 3
     * handled in onActivityResult.
     */
    private final int REQUEST_CODE = 10001;
    private PermissionsChecker mPermissionsChecker;
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Dialog fileDialog;

    /**
     * Rebuilt by isVoteFinished on each publish attempt and attached to the post, so it only holds
     * options read just before sending.
     */
    public ArrayList<VoteModel> voteList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_post);

        // initData must follow initView because it writes the restored draft into etContent.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        layout1 = (RelativeLayout) findViewById(R.id.layout1);
        layout2 = (RelativeLayout) findViewById(R.id.layout2);
        layout3 = (RelativeLayout) findViewById(R.id.layout3);
        layout1.setVisibility(View.GONE);
        layout1.setBackground(SelectorHelp.newSeletor(new ColorDrawable(Color.WHITE),
                new ColorDrawable(0xffe0e0e0)));
        layout2.setBackground(SelectorHelp.newSeletor(new ColorDrawable(Color.WHITE),
                new ColorDrawable(0xffe0e0e0)));
        layout3.setBackground(SelectorHelp.newSeletor(new ColorDrawable(Color.WHITE),
                new ColorDrawable(0xffe0e0e0)));
        
        layoutVote = (RelativeLayout) findViewById(R.id.voteLayout);
        innerLayoutVote = (LinearLayout) findViewById(R.id.innerLayoutVote);

        tvAsk = (TextView) findViewById(R.id.tvAsk);
        tvAsk.setTextColor(SelectorHelp.newTextColorList(Color.WHITE, 0xffe0e0e0));
        
        etContent = (EditText) findViewById(R.id.etContent);
        ImageView imgEmoji = (ImageView) findViewById(R.id.imgEmoji);
        ImageView imgPic = (ImageView) findViewById(R.id.imgPic);
        ImageView imgVote = (ImageView) findViewById(R.id.imgVote);
        imgEmoji.setImageDrawable(ImageOption.tintDrawable(getResources().getDrawable(R.drawable.write_post_emoji), ColorStateList.valueOf(Color.DKGRAY)));
        imgPic.setImageDrawable(ImageOption.tintDrawable(getResources().getDrawable(R.drawable.write_post_pic), ColorStateList.valueOf(Color.DKGRAY)));
        imgVote.setImageDrawable(ImageOption.tintDrawable(getResources().getDrawable(R.drawable.write_post_vote), ColorStateList.valueOf(Color.DKGRAY)));
    }

    private void initData() {
        // A null value means no draft was saved; parseText rebuilds the text from the stored
        // string, including any image markup.
        String cont = RhythmUtil.getValue(WRITE_POST_LAST_CONTENT);
        if(cont != null) {
            WriteDiaryPicHelper.parseText(etContent, cont, true, null);
        }

        // May yield null when no image list was stored; the picture handler recreates the list
        // before adding to it.
        imgList = RhythmUtil.getObject(WRITE_POST_LAST_IMAGE, List.class);
    }

    private void initListener() {
        layout1.setOnClickListener(this);
        layout2.setOnClickListener(this);
        layout3.setOnClickListener(this);
        tvAsk.setOnClickListener(this);
        imgBack.setOnClickListener(this);
    }

    private void showFileDialog() {
        // Dismisses any earlier prompt first so at most one permission prompt is on screen.
        if (fileDialog != null) {
            fileDialog.dismiss();
            fileDialog = null;
        }
        fileDialog = new Dialog(this, R.style.MyDialog);
        fileDialog.setContentView(R.layout.view_location_notice_dialog);
        TextView tvNoticeTitle = (TextView) fileDialog.findViewById(R.id.tvNoticeContent);
        TextView tvSettingsOK = (TextView) fileDialog.findViewById(R.id.tvSettingsOk);
        TextView tvSettingsCancel = (TextView) fileDialog.findViewById(R.id.tvSettingsCancel);

        tvNoticeTitle.append("打开相册，需要您授权开启文件读取权限！");
        tvSettingsCancel.setText("再想想");
        tvSettingsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileDialog.dismiss();
            }
        });
        tvSettingsOK.setText("同意并继续");
        tvSettingsOK.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                fileDialog.dismiss();
                PermissionsActivity.startActivityForResult(WritePostActivity.this, REQUEST_CODE, null, permissions);
            }
        });
        // Not cancelable, so only the two buttons close the prompt.
        fileDialog.setCancelable(false);
        // Avoids showing a dialog on a window that is already closing.
        if (!fileDialog.isShowing() && !isFinishing()) {
            fileDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity because one listener serves every clickable row.
        if(v == imgBack) {
            popLeaveDialog();
        }else if(v == layout3) {
            // Each tap toggles the vote panel; a hidden panel means no poll is sent.
            if(layoutVote.getVisibility() == View.GONE) {
                layoutVote.setVisibility(View.VISIBLE);
            }else {
                layoutVote.setVisibility(View.GONE);
            }
            // Runs only on the first open, when the panel is empty: two option rows are created,
            // then the add button is appended last, so later rows are inserted before it.
            if(innerLayoutVote.getChildCount() < 2) {
                int count = 2 - innerLayoutVote.getChildCount();
                for(int i=0; i<count; ++i) {
                    addVoteItem();
                }
                addVote = new TextView(this);
                addVote.setBackground(SelectorHelp.newSeletor(new ColorDrawable(0xfff5f5f5),
                        new ColorDrawable(0xffe0e0e0)));
                addVote.setGravity(Gravity.CENTER);
                addVote.setText("+ 添加选项");
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(50));
                innerLayoutVote.addView(addVote, lParams);
                addVote.setOnClickListener(voteListener);
            }
        }else if(v == layout2) {
            // Without storage permission, an explanation dialog is shown and the request continues
            // from there; otherwise the picker opens at once.
            mPermissionsChecker = new PermissionsChecker(this);
            if (mPermissionsChecker.lacksPermissions(permissions)) {
                showFileDialog();
            }
            else {
                WriteDiaryPicHelper.openPic(this);
            }
        }else if(v == tvAsk) {
            String str = etContent.getText().toString().trim();
            // Counts only CJK unified ideographs: for "你好世界abc", 7 minus 3 leaves 4, below 10, so
            // the post is rejected.
            if(str.length()-str.replaceAll("[\u4e00-\u9fa5]", "").length() < 10) {
                ToastTool.showToast("字数太少了，再写点内容吧");
                return;
            }
            // isVoteFinished also fills voteList, so it must run before the post is built.
            if(!isVoteFinished()) {
                ToastTool.showToast("投票选项还没有完善哦~");
            }else {
                // The time is taken when publish is tapped, not when confirmed, and is later both
                // checked against and stored as the last post time.
                final long time = System.currentTimeMillis();
                // contentScan, which still holds the img markup, is what gets posted; only the
                // cont field gets the image markup removed.
                final String contentScan = cont = SensitiveHelper.scanSensitiveWord(etContent.getText().toString());
                if(imgList != null && imgList.size() > 0) {
                    for(String item : imgList) {
                        cont = cont.replace(item, "");
                    }
                }
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setMessage("是否现在发布?");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A missing stored value counts as 0, so a first post always passes the
                        // rate check.
                        long lastTime = TextUtils.isEmpty(RhythmUtil.getValue("last_post_time"))?0:Long.parseLong(RhythmUtil.getValue("last_post_time"));
                        // 3 * 60 * 1000 = 180000 ms: a post 2 minutes after the last stored one is
                        // refused.
                        if(time - lastTime < 3 * 60 * 1000) {
                            ToastTool.showToast("发帖太频繁了，请稍候重试！");
                            return;
                        }
                        PostModel postModel = new PostModel();
                        postModel.title = "quavatra";
                        postModel.content = contentScan;
                        postModel.anonymous = false;
                        postModel.canReply = true;
                        // An empty voteList, which is the result when the vote panel was hidden,
                        // marks the post as having no poll.
                        postModel.hasVote = (voteList.size() != 0);
                        postModel.vote = voteList;
                        postModel.delete = 0x08;
                        postModel.lastReplyTime = System.currentTimeMillis();
                        postModel.lastUpdateTime = System.currentTimeMillis();
                        postModel.tag = "normal";
                        postModel.version = CommonData.LOCAL_VERSION;
                        postModel.user = AVUser.getCurrentUser();
                        // The target forum must be passed by the caller as a parcelable extra
                        // named "forum".
                        postModel.forum = getIntent().getParcelableExtra("forum");
                        showProgressDialog("正在发布...");
                        ForumServer.sendPost(postModel, new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                closeProgressDialog();
                                // Only on success is the timestamp recorded and the draft cleared,
                                // so a failed send keeps both the rate window and the draft
                                // unchanged.
                                if(e == null) {
                                    RhythmUtil.saveValue("last_post_time", time+"");
                                   ToastTool.showToast("审核完成之后发布");
                                    RhythmUtil.saveValue(WRITE_POST_LAST_TITLE, "");
                                    RhythmUtil.saveValue(WRITE_POST_LAST_CONTENT, "");
                                    RhythmUtil.putObject(WRITE_POST_LAST_IMAGE, null);
                                    WritePostActivity.this.finish();
                                }else {
                                    ToastTool.showToast("发布失败："+e.getMessage());
                                }
                            }
                        });
                    }

                });
                builder.show();
            }
        }
    }

    /**
     * Shared by every row's close icon and the add button; clicks are told apart by view id.
     */
    private View.OnClickListener voteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.close) {
                // Three children means two option rows plus the add button, so removing one would
                // leave fewer than two options.
                if(innerLayoutVote.getChildCount() <= 3) {
                    ToastTool.showToast("至少需要两个选项哦~");
                    return;
                }
                // Each row is tagged with its own close icon in addVoteItem, so looking up the
                // clicked icon as a tag finds the row to remove.
                innerLayoutVote.removeView(innerLayoutVote.findViewWithTag(v));
                // After a removal the count is below the cap again, so the add button is shown.
                addVote.setVisibility(View.VISIBLE);
            }else {
                addVoteItem();
            }
        }

    };

    /**
     * Returns false on the first blank option, leaving voteList holding only the options read
     * before it.
     */
    public boolean isVoteFinished() {
        voteList.clear();
        if(layoutVote.getVisibility() == View.GONE) {
            return true;
        }else {
            // Stops one short of the child count to skip the trailing add button, which has no
            // edit field.
            for(int i=0; i<innerLayoutVote.getChildCount()-1; ++i) {
                VoteModel vote = new VoteModel();
                vote.content = ((EditText)innerLayoutVote.getChildAt(i).findViewById(R.id.edit)).getText().toString();
                if(TextUtils.isEmpty(vote.content.trim())) {
                    return false;
                }
                voteList.add(vote);
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            popLeaveDialog();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void popLeaveDialog() {
        // With no text there is nothing to keep, so the screen closes without asking and the
        // stored draft is left as it was.
        if(TextUtils.isEmpty(etContent.getText().toString())) {
            finish();
            return;
        }
        // Bottom sheet with save, discard and cancel; save stores text and imgList, discard clears
        // all three draft keys.
        final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.pop_leave_save_layout, null);
        dialog.setContentView(view);
        TextView saveView = (TextView) view.findViewById(R.id.save);
        saveView.setBackground(SelectorHelp.newSeletor(new ColorDrawable(Color.WHITE),
                new ColorDrawable(0xffe0e0e0)));
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RhythmUtil.saveValue(WRITE_POST_LAST_CONTENT, etContent.getText().toString());
                RhythmUtil.putObject(WRITE_POST_LAST_IMAGE, imgList);
                WritePostActivity.this.finish();
            }
        });
        TextView delView = (TextView) view.findViewById(R.id.dontsave);
        delView.setBackground(SelectorHelp.newSeletor(new ColorDrawable(Color.WHITE),
                new ColorDrawable(0xffe0e0e0)));
        delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RhythmUtil.saveValue(WRITE_POST_LAST_TITLE, "");
                RhythmUtil.saveValue(WRITE_POST_LAST_CONTENT, "");
                RhythmUtil.putObject(WRITE_POST_LAST_IMAGE, null);
                WritePostActivity.this.finish();
            }
        });
        TextView cancelView = (TextView) view.findViewById(R.id.cancel);
        cancelView.setBackground(SelectorHelp.newSeletor(new ColorDrawable(Color.WHITE),
                new ColorDrawable(0xffe0e0e0)));
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Pins the sheet to the bottom at full screen width with its height fitted to the content.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = CommonData.screenWidth;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        window.setWindowAnimations(R.style.PopupAnimation);
        // Shown after 200 ms, and skipped if the activity started finishing in the meantime.
        BaseApplication.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()) {
                    dialog.show();
                }
            }
        }, 200);

    }

    /**
     * Builds one option row with a tinted close icon and a hint, then adds it to the vote panel.
     */
    private void addVoteItem() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.write_post_vote_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.close);
        imageView.setImageDrawable(ImageOption.tintDrawable(getResources().getDrawable(R.drawable.close_xx), ColorStateList.valueOf(0xffe0e0e0)));
        imageView.setOnClickListener(voteListener);
        ((EditText)view.findViewById(R.id.edit)).setHint("选项");
        // Inserting at childCount - 1 places the row just before the add button; on an empty panel
        // the index is -1, which appends.
        innerLayoutVote.addView(view, innerLayoutVote.getChildCount() - 1);
        // The tag links the close icon to its row for removal in voteListener.
        view.setTag(imageView);
        // Six children means five option rows plus the add button, so the button is hidden at the
        // cap.
        if(innerLayoutVote.getChildCount() >= 6) {
            addVote.setVisibility(View.GONE);
            ToastTool.showToast("选项数量已达上限");
        }
    }
    /**
     * Holds the img markup string of each inserted picture; saved with the draft and used to strip
     * markup from cont.
     */
    private List<String> imgList = new ArrayList<>();
    /**
     * Also assigned the scanned text on publish, where the image markup is removed from it.
     */
    private String cont = "";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes 0, 1 and 3 return a picked or captured image that is sent to cropping; code 2
        // returns the cropped result.
        switch (requestCode) {
            case 1: // 相机
                if (resultCode != RESULT_CANCELED) {
                    // The camera result has no data URI, so the helper's stored imageUri is
                    // cropped.
                    WriteDiaryPicHelper.startPhotoZoom(this, WriteDiaryPicHelper.imageUri);
                }
                break;
            case 0:
            case 3:
                if (resultCode != RESULT_CANCELED) {
                    WriteDiaryPicHelper.startPhotoZoom(this, data.getData());
                }
                break;
            // Decodes the cropped file, saves it, and inserts it as an image span at the cursor.
            case 2: // 剪切后操作
                if (resultCode == RESULT_OK) {
                    Bitmap bm = null;
                    try {
                        // Any read failure reports the message and stops before anything is
                        // inserted.
                        InputStream in = getContentResolver().openInputStream(WriteDiaryPicHelper.outputUri);
                        bm = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastTool.showToast("错误："+e.getMessage());
                        return;
                    }

                    String filename = WriteDiaryPicHelper.saveBitmap(bm);
                    if (filename == null) {
                        ToastTool.showToast("图片保存失败");
                        return;
                    }
                    ImageSpan imgSpan = WriteDiaryPicHelper.getFitScreenSpanFromFile(this,
                            filename);

                    // The span covers the whole markup string, so the editor shows the picture
                    // while the text still holds the img tag for posting and for draft parsing.
                    SpannableString spanStr = new SpannableString("<img src=\"file://"
                            + filename + "\"/>");
                    spanStr.setSpan(imgSpan, 0, spanStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Editable etText = etContent.getEditableText();
                    int index = etContent.getSelectionStart();
                    // A negative cursor or one at the end appends; otherwise the image goes in at
                    // the cursor.
                    if (index < 0 || index >= etText.length()) {
                        etText.append(spanStr);
                    } else {
                        etText.insert(index, spanStr);
                    }
                    // Adds a line break after the image; with the cursor at the end, index equals
                    // the old length, so index plus the span length is the new end.
                    etText.insert(index + spanStr.length(), "\n");
                    if(imgList == null) {
                        imgList = new ArrayList<>();
                    }
                    // imgList may be null after restoring a draft with no stored list, hence the
                    // check above.
                    imgList.add(spanStr.toString());
                }
                break;
            // Once storage permission is granted the app root folder is created; the picker is not
            // reopened here.
            case REQUEST_CODE:
                if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
                    FileUtils.getInstance().createRootFile("quavatra/" + getPackageName());
                }
                break;
            default:
                break;
        }
    }
}
