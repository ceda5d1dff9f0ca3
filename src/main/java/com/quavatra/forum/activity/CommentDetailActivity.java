/*
 * Shows one comment, passed in as the Parcelable "model" extra, as a list header, and pages its
 * replies beneath it. It also lets the user reply to the comment or to one reply, and lets the
 * comment's author mark it deleted. onCreate must read model before initView, because initView
 * reads the model's user, post, content and counts and may start the first page request.
 * requestNextPage and its callback share isRequestingNextPage, noMoreData and lastReplyTime, and
 * onScroll asks for more once the list end shows. onItemClick stores the reply target on the
 * EditText's tag, and the send branch of onClick reads it back.
 */
package com.quavatra.forum.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.Tool.ForumUserCenterHelper;
import com.quavatra.Tool.ImageOption;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.answer.QandATool;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.listener.OnDownloadListener;
import com.quavatra.base.listener.SoftKeyBoardListener;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.DownLoadUtils;
import com.quavatra.base.util.ToastTool;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.adapter.CommentAdapter;
import com.quavatra.forum.adapter.PostListAdapter;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.network.DataParser;
import com.quavatra.forum.network.ForumServer;
import com.quavatra.forum.tool.TextTool;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentDetailActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener ,OnDownloadListener,ILoginListener {

	private ImageView imgBack;
	private TextView title;
	private ListView listView;
	private LinearLayout layoutInput;
	private EditText etEditText;
	private TextView send;
	private CommentAdapter adapter;
	private TextView allReply;

	private View header;
	private ImageView userIcon;
	private TextView commentCount;
	private TextView userName;

	/**
	 * Set while a page request is in flight, because onScroll fires many times near the list end;
	 * noMoreData stops paging once a page comes back short.
	 */
	private boolean isRequestingNextPage = false;
	private boolean noMoreData = false;

	/**
	 * Paging cursor: the lastUpdateTime of the last loaded reply. Zero means the first page, which
	 * clears the adapter and shows no loading indicator.
	 */
	private long lastReplyTime = 0;
	private int PAGESIZE = 10;
	private CommentModel model;
	/**
	 * True only when this comment's author is also the post's author and the post is anonymous; it
	 * hides the author's identity and blocks opening their profile page.
	 */
	private boolean anonymous = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		model = bundle.getParcelable("model");
		setContentView(R.layout.activity_comment_detail);
		initView();
		initListener();
		initData();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.tvTitle);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		listView = (ListView) findViewById(R.id.listView);
		layoutInput = (LinearLayout) findViewById(R.id.layoutInput);
		etEditText = (EditText) findViewById(R.id.edittext);
		send = (TextView) findViewById(R.id.send);
		header = getLayoutInflater().inflate(R.layout.comment_detail_adapter,
				null);

		header.findViewById(R.id.divider).setVisibility(View.VISIBLE);

		userIcon = (ImageView) header.findViewById(R.id.icon);
		userName = (TextView) header.findViewById(R.id.name);

		// Only the post's author can appear anonymously
		if (model.user != null
				&& model.user.getObjectId().equals(
						model.postModel.user.getObjectId())) {
			anonymous = model.postModel.anonymous;
		}
		setUserInfo(userIcon, userName, anonymous, model.user);
		// The header takes list position 0, so onItemClick shifts adapter positions by one.
		listView.addHeaderView(header);
		header.setBackgroundColor(Color.WHITE);
		adapter = new CommentAdapter();
		listView.setAdapter(adapter);
		setContentText();

		((TextView) header.findViewById(R.id.date)).setText(PostListAdapter
				.getFormatDate(model.lastUpdateTime));
		allReply = (TextView) header.findViewById(R.id.text);
		allReply.setVisibility(View.GONE);
		header.findViewById(R.id.divider).setVisibility(View.GONE);
		// With a zero count no request is made here, so any later load comes only from onScroll.
		if (model.commentCount == 0) {
			allReply.setText("抢先评论");
		} else {
			allReply.setText("全部评论");
			requestNextPage();
		}
		commentCount = (TextView) header.findViewById(R.id.commentCount);
		// Only the comment's author gets this view as a clickable delete button that opens the
		// confirm dialog in onClick; for everyone else it is hidden.
		if(ForumUserCenterHelper.isMe(model.user)){
			commentCount.setText("删除");
			commentCount.setOnClickListener(this);
		}else{
			commentCount.setVisibility(View.GONE);
			commentCount.setText("回复");
		}
	}
	
	private void setContentText(){
		// Lays the content out for the screen width minus 40dp and passes this activity as the
		// download listener, so onDownloadComplete can lay the text out again once pictures
		// arrive.
		WriteDiaryPicHelper.parseText((TextView) header.findViewById(R.id.comment), CommonData.screenWidth - DisplayUtil.dip2px(40), model.content, true, this);
	}

	private void initListener() {
		imgBack.setOnClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		send.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		userName.setOnClickListener(this);
		SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener(){
			@Override
			public void keyBoardShow(int height) {
				// Moves the input bar up by the keyboard height through its bottom margin;
				// keyBoardHide puts the margin back to 0.
				RelativeLayout.LayoutParams p=(  RelativeLayout.LayoutParams)layoutInput.getLayoutParams();
				p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				p.bottomMargin=height;
				layoutInput.setLayoutParams(p);
			}

			@Override
			public void keyBoardHide(int height) {
				RelativeLayout.LayoutParams p=(  RelativeLayout.LayoutParams)layoutInput.getLayoutParams();
				p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				p.bottomMargin=0;
				layoutInput.setLayoutParams(p);
			}
			
		});
	}

	private void initData() {
		title.setText(model.commentCount + "回复");
	}

	@Override
	public void onClick(View v) {
		if (v == imgBack) {
			finish();
		}else if(v == commentCount){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("是否删除评论?");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					delete();
				}
			});
			builder.show();
		}
		else if (v == send) {
			// A true return means a login dialog was shown; onLogin later clicks send again if the
			// login succeeds.
			if (QandATool.showLoginDialog(this, this)) {
				return;
			}
			CommentModel targetModel;
			// The tag is set by onItemClick; with no tag, the reply goes to this comment's own
			// author.
			if(etEditText.getTag()!=null){
				targetModel=(CommentModel)etEditText.getTag();
			}else{
				targetModel=model;
			}
			
			final CommentModel send = new CommentModel();
			send.anonymous = false;
			send.content = etEditText.getText().toString().trim();
			send.user = AVUser.getCurrentUser();
			// Same rule as the header: the sender is shown anonymous only if they wrote the post
			// and the post is anonymous.
			if (send.user.getObjectId().equals(model.postModel.user.getObjectId())) {
				send.anonymous = model.postModel.anonymous;
			}
			send.receiver = targetModel.user;
			send.lastUpdateTime = System.currentTimeMillis();
			send.replyModel = "CommentModel";
			// replyId is always this comment's id, even when answering a reply, so every reply
			// stays under this comment and only receiver names the user being answered.
			send.replyId = model.objectId;
			send.postModel = model.postModel;
			ForumServer.sendComment(send, new SaveCallback() {

				@Override
				public void done(AVException e) {
					if (e == null) {
						ToastTool.showToast("成功");
						// The new reply is added to the adapter locally rather than reloaded, and
						// lastReplyTime is left unchanged.
						adapter.addComment(send);
						adapter.notifyDataSetChanged();
						allReply.setText("全部评论");
						etEditText.setText("");
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});
		}else if((v == userIcon || v == userName) && !anonymous){
			AVUser user = model.user;
			Intent intent = new Intent(this,UserMainPageActivity.class);
			intent.putExtra("user", user);
			v.getContext().startActivity(intent);
		}
	}
	
	public void delete(){
		// Marks the comment deleted by setting its "delete" field to 1 on a reference built from
		// its id, without fetching the object first.
		AVObject object = AVObject.createWithoutData(CommentModel.class.getSimpleName(), model.objectId);
		object.put("delete", 1);
		object.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(AVException e) {
				if(e == null){
					ToastTool.showToast("删除成功");
					Intent intent = new Intent();
					// The caller gets the deleted comment's objectId in the result intent so it
					// can drop it from its own list.
					intent.putExtra("objectId", model.objectId);
					CommentDetailActivity.this.setResult(Activity.RESULT_OK,intent);
					CommentDetailActivity.this.finish();
				}else{
					ToastTool.showToast("删除失败："+e.getMessage());
				}
			}
		});
	}

	public void setUserInfo(ImageView icon, TextView name, boolean anonymous, AVUser user) {
		if (anonymous) {
			icon.setImageResource(R.drawable.default_user_icon);
			name.setText("匿名楼主");
		} else {
			String iconUrl = ForumUserCenter.getInstance().getUserIconUrl(user);
			ImageLoader.getInstance().displayImage(iconUrl, icon, ImageOption.getRoundOptions());
			name.setText(TextTool.splitPhone(ForumUserCenter.getInstance().getUserNickName(user,getResources().getString(R.string.app_name))));
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires whenever the last item is visible. The header counts in totalItemCount, so this
		// can fire at the first layout; requestNextPage's guards drop repeats.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			requestNextPage();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header showing the comment itself
		CommentModel targetModel=null;
		if(position==0){
			targetModel=model;
		}else{
			// Subtracts one to skip the header row.
			targetModel=adapter.getItem(position-1);
		}
		String nickName = TextTool.splitPhone(ForumUserCenter.getInstance().getUserNickName(targetModel.user,getResources().getString(R.string.app_name)));
		// The tag stays after a send, so later replies keep the same target until another row is
		// tapped.
		etEditText.setTag(targetModel);
		etEditText.setHint("回复"+nickName);
	}

	public void requestNextPage() {
		if (isRequestingNextPage || noMoreData) {
			return;
		}
		isRequestingNextPage = true;
		// The loading indicator appears only for pages after the first.
		if (lastReplyTime > 0)
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		ForumServer.getCommentListByPage(PAGESIZE, lastReplyTime, model, new ForumServer.IForumDataListener<CommentModel>() {

			@Override
			public void onData(List<CommentModel> list, AVException e) {
				isRequestingNextPage = false;
				findViewById(R.id.loading).setVisibility(View.GONE);
				// The code assumes the end is reached unless a full page arrives: 10 items keep
				// paging, 7 stop it, and a null list (including on error) stops it too.
				noMoreData = true;
				if (list != null && list.size() > 0) {
					if (list.size() == PAGESIZE) {
						noMoreData = false;
					}
					// A first page replaces anything already in the adapter.
					if (lastReplyTime == 0) {
						adapter.clearList();
					}
					adapter.addList(list);
					lastReplyTime = adapter.getItem(adapter.getCount() - 1).lastUpdateTime;
					adapter.notifyDataSetChanged();
				}
			}

		});
	}

	@Override
	public void onDownloadComplete(DownLoadUtils downLoadUtils, Object data) {
		// Returns while any picture in the content still contains "http" and lays the text out
		// again only once none do; runOnUiThread is used because setContentText touches views.
		List<String> list = DataParser.pickPicList(model.content);
		if(list!=null){
			// Redraw only once no picture still points to a remote address
			for(int i=0;i<list.size();i++){
				String item=list.get(i);
				if(item.contains("http")){
					return;
				}
			}
			CommentDetailActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					setContentText();
				}
			});
		}
	}

	@Override
	public void onDownloadError(DownLoadUtils downLoadUtils, Exception e) {
		
	}

	@Override
	public void onLogin(String from, int result, int flag) {
		// Only result 0 retries the pending send.
		if(result==0){
			// Clicks send again so the reply the user tried before logging in is sent.
			send.callOnClick();
		}
	}

}
