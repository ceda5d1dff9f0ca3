/*
 * Exercises the forum screens under Robolectric with native graphics against a cloud store kept in
 * a new temporary JSON file. Before each test, two users are logged in, leaving "me" current, and
 * three boards are saved. Two of the boards belong to this app's package and one to another, so
 * board queries must filter by package. Rows are written straight to the store with save, post and
 * comment, and screens are built with open. Assertions poll views or store rows through waitFor,
 * which idles the main looper between sleeps so background results reach the UI.
 */
package com.quavatra.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.anquanqi.RhythmActivity;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.forum.activity.CommentDetailActivity;
import com.quavatra.forum.activity.CommentToMeActivity;
import com.quavatra.forum.activity.CreateForumActivity;
import com.quavatra.forum.activity.PostDetailActivity;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.activity.WriteCommentActivity;
import com.quavatra.forum.activity.WritePostActivity;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.clickimagespan.ClickableImageSpan;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.network.DataParser;
import com.quavatra.forum.network.ForumServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Jobs 33-40: the forum on the local cloud store, with boards, users, posts and comments of our own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decode as at the start
public class ForumJobsTest {
    /**
     * Both users exist in every test: me is logged in last and is therefore the current user,
     * while other writes most of the seeded posts.
     */
    private AVUser other, me;
    /**
     * The board that seeded posts go into and that PostListActivity and WritePostActivity open on.
     */
    private AVObject board;

    @Before
    public void data() throws Exception {
        File store = File.createTempFile("forum-store", ".json");
        // Deleting the reserved temp file leaves a new path that the store creates itself, so each
        // test starts empty.
        store.delete();
        System.setProperty("avoscloud.store", store.getPath());
        other = login("other");
        me = login("me");
        // The two app boards get weights 2 and 1 and minAge 18. The third board names another
        // package, which getPublishedForum(18) must leave out; createBoard_isPublishedForThisApp
        // therefore counts these two plus the new board, giving 3.
        board = save("ForumModel", "nameCn", "健康养生", "discription", "养生心得", "publish", true,
                "minAge", 18, "weight", 2, ForumServer.PACKAGE_NAME, CommonData.PACKAGENAME);
        save("ForumModel", "nameCn", "一起旅行", "publish", true, "minAge", 18, "weight", 1,
                ForumServer.PACKAGE_NAME, CommonData.PACKAGENAME);
        save("ForumModel", "nameCn", "别的应用", "publish", true, ForumServer.PACKAGE_NAME, "other.app");
    }

    private static AVUser login(String openid) throws Exception {
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token-" + openid, "7200", "weixin", openid), null);
        AVUser user = AVUser.getCurrentUser();
        user.put("loginType", "weixin");
        user.put("nickname", "用户" + openid);
        // The phone number ends with the openid's length: "me" gives 13800000002 and "other" gives
        // 13800000005.
        user.put("mobilePhoneNumber", "1380000000" + openid.length());
        user.save();
        RhythmUtil.saveValue("LOGIN_STATUS", "weixin");
        return user;
    }

    private static AVObject save(String cls, Object... kv) throws Exception {
        AVObject o = new AVObject(cls);
        // kv alternates column name and value, so kv[0] is a key and kv[1] its value. An odd count
        // throws at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        o.save();
        return o;
    }

    /** A post as the moderation step leaves it: published (delete 10) in our board. */
    private AVObject post(AVUser by, String content, long time) throws Exception {
        // Both lastReplyTime and lastUpdateTime take time, which sets the order in the list tests.
        // Reply and report counts start at 0, replies are allowed, and the post is not anonymous.
        return save("PostModel", "title", "quavatra", "content", content, "user", by, "forum", board, "tag", "normal",
                "delete", 10, "reportCount", 0, "replyCount", 0, "lastReplyTime", time, "lastUpdateTime", time,
                "canReply", true, "anonymous", false, ForumServer.PACKAGE_NAME, CommonData.PACKAGENAME);
    }

    private static AVObject comment(AVObject post, AVUser by, AVUser to, String text) throws Exception {
        // The comment replies to the post itself: replyModel is PostModel and replyId is the
        // post's objectId. receiver is the user the unread count and the comment-to-me list are
        // expected to reach.
        return save("CommentModel", "content", text, "user", by, "receiver", to, "post", post, "replyModel", "PostModel",
                "replyId", post.getObjectId(), "delete", 0, "replyCount", 0, "lastUpdateTime", System.currentTimeMillis());
    }

    private static List<AVObject> rows(String cls, String key, Object value) throws Exception {
        AVQuery<AVObject> q = new AVQuery<>(cls);
        // With a null key the query is unfiltered and returns every row of the class.
        if (key != null) q.whereEqualTo(key, value);
        return q.find();
    }

    private static void waitFor(Check check) throws Exception {
        // Up to 300 rounds of 10 ms, about three seconds, idling the main looper each round. The
        // check after the loop fails the test with "timed out".
        for (int i = 0; i < 300 && !check.ok(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", check.ok());
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Depth-first search that returns the first TextView, buttons included, whose text equals text
     * exactly, or null when none matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static <T extends Activity> T open(Class<T> cls, String key, android.os.Parcelable extra) {
        // An explicit intent for cls. With a null key no extra is added, and setup takes the
        // activity through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (key != null) intent.putExtra(key, extra);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void home_showsBoardsPostsAndUnreadFromTheForumTab() throws Exception {
        AVObject p = post(other, "第一次来这里，大家好", System.currentTimeMillis());
        post(me, "分享一个养生小妙招", System.currentTimeMillis());
        comment(p, other, me, "欢迎你");
        RhythmUtil.saveValue("agreement", "success");
        RhythmUtil.saveValue("first_welcome_version", CommonData.FIRST_WELCOME_VERSION);
        RhythmUtil.saveValue("RHYTHM", "year=2026&month=1&day=1&yjtime=30&xjq=6");
        RhythmUtil.saveValue("forum_channel", "圈子");
        RhythmActivity launcher = Robolectric.buildActivity(RhythmActivity.class).setup().get();
        RhythmMainActivity main = Robolectric.buildActivity(RhythmMainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Slides the main screen's pager to index 2 and takes child 2 of its body as the forum
        // view.
        main.swipBaseView.slideToIndex(2);
        ForumMainView forum = (ForumMainView) ((ViewGroup) main.swipBaseView.getBodyView()).getChildAt(2);
        final ViewGroup boards = forum.findViewById(R.id.boardLayout);
        final ListView list = forum.findViewById(R.id.list);
        // header + the post getAdPost picked (shown first) + the two published posts
        waitFor(() -> boards.getChildCount() == 2 && list.getCount() == 4);
        assertNotNull(withText(boards, "健康养生"));
        forum.findViewById(R.id.tvTop).performClick();
        waitFor(() -> list.getCount() == 4); // 热门: the same published posts, by replies
        TextView unread = forum.findViewById(R.id.tvUnread);
        // The one comment addressed to me, written by other, gives a single unread reply.
        assertEquals("你有1条新回复", unread.getText().toString());

        unread.performClick();
        // Tapping the unread line must start CommentToMeActivity from the main activity; that
        // intent then builds the inbox, which must list the comment.
        Intent inbox = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentToMeActivity.class.getName(), inbox.getComponent().getClassName());
        CommentToMeActivity toMe = Robolectric.buildActivity(CommentToMeActivity.class, inbox).setup().get();
        final ListView comments = toMe.findViewById(R.id.listView);
        waitFor(() -> comments.getCount() == 1);
        assertNotNull(withText(comments.getAdapter().getView(0, null, comments), "欢迎你"));
    }

    @Test
    public void boardPosts_listsPublishedPostsAndFollows() throws Exception {
        post(other, "已经发布的帖子", System.currentTimeMillis());
        // Saved with delete 8, not the 10 that post gives published posts, and with no package, so
        // the list must leave it out.
        save("PostModel", "content", "审核中的帖子", "forum", board, "tag", "normal", "delete", 8, "reportCount", 0);
        PostListActivity activity = open(PostListActivity.class, "forum", DataParser.parseForum(board));
        final ListView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getCount() == 2); // header + the published post
        View follow = withText(activity.getWindow().getDecorView(), "关注");
        follow.performClick();
        waitFor(() -> "已关注".equals(((TextView) follow).getText().toString()));
        // The follow is stored as one FavoriteForum row for the current user.
        assertEquals(1, rows("FavoriteForum", "user", me).size());
    }

    @Test
    public void boardPosts_showPinnedPostAndKeepTheFirstPageOnRefresh() throws Exception {
        // Eleven posts, each a second older than the last, so 第0篇 is the newest. The pinned post
        // made after them is then tagged top and titled 版规.
        for (int i = 0; i < 11; i++) post(other, "第" + i + "篇", System.currentTimeMillis() - i * 1000);
        AVObject pinned = post(other, "置顶的帖子", System.currentTimeMillis());
        pinned.put("tag", "top");
        pinned.put("title", "版规");
        pinned.save();
        PostListActivity activity = open(PostListActivity.class, "forum", DataParser.parseForum(board));
        final ListView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getCount() == 11 && withText(list, "版规") != null);
        activity.requestNextPage();
        activity.onRefresh(); // pulled while the second page is on its way
        // After the refresh the list holds 12 with 第0篇 at position 1. The late second page was not
        // added on top of the refreshed first page.
        waitFor(() -> list.getCount() == 12);
        assertEquals("第0篇", ((PostModel) list.getItemAtPosition(1)).content);
    }

    /** A JPEG file with a red left half and a blue right half, as a camera or gallery gives it. */
    private static File jpeg(int width, int height) throws Exception {
        // Every call writes the same cache file, p.jpg, so a later call replaces an earlier
        // picture.
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Paints from width / 2 to the right edge blue over the red fill; for a width of 60,
        // columns 30 to 59 are blue.
        new Canvas(bitmap).drawRect(width / 2f, 0, width, height, blue);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return pic;
    }

    /** The file holds the picture jpeg(width, height) made: its size and its two colours. */
    private static void assertIsThePicture(File file, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        // Sampling two pixels from the left edge and three from the right at mid height stays far
        // from the seam at width / 2. The thresholds of 200 and 60 leave room for JPEG loss.
        int left = bitmap.getPixel(2, height / 2), right = bitmap.getPixel(width - 3, height / 2);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 60);
    }

    /** Picks the picture and has the crop screen hand it back whole, as the gallery and the crop app do. */
    private static void crop(Activity activity, File picture) throws Exception {
        // startPhotoZoom sets WriteDiaryPicHelper.outputUri. The picture's bytes are copied there
        // unchanged, and the crop request it started is answered RESULT_OK with no data, so the
        // screen must read the result from outputUri.
        WriteDiaryPicHelper.startPhotoZoom(activity, Uri.fromFile(picture));
        try (OutputStream out = activity.getContentResolver().openOutputStream(WriteDiaryPicHelper.outputUri)) {
            out.write(Files.readAllBytes(picture.toPath()));
        }
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
    }

    private static String imgTag(File pic) {
        // A file URI inside an img tag, the form post content uses for a picture.
        return "<img src=\"file://" + pic.getPath() + "\"/>";
    }

    @Test
    public void readPost_showsPictureCommentsVoteAndPraise() throws Exception {
        // The picture is 40x20, a 2:1 ratio, so its shown height must come out as half its shown
        // width.
        AVObject p = post(other, "看图" + imgTag(jpeg(40, 20)) + "说话", System.currentTimeMillis());
        p.put("hasVote", true);
        p.save();
        // Both vote options start at value 0.
        AVObject yes = save("VoteModel", "post", p, "content", "赞成", "value", 0);
        save("VoteModel", "post", p, "content", "反对", "value", 0);
        comment(p, me, other, "说得好");
        comment(p, other, me, "谢谢");
        RhythmUtil.saveValue("show_praise", "0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        CommonData.screenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels; // as the start sets it
        PostDetailActivity activity = open(PostDetailActivity.class, "post", DataParser.parsePost(p));
        final ListView list = activity.findViewById(R.id.scrollView);
        waitFor(() -> list.getCount() == 3);
        TextView content = activity.findViewById(R.id.content);
        ClickableImageSpan[] pictures = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableImageSpan.class);
        assertEquals(1, pictures.length);
        // the picture fills the text's width, not the screen's, in proportion
        android.graphics.Rect shown = pictures[0].getDrawable().getBounds();
        // The expected width is the TextView's width minus its left and right padding. A text
        // width of 300 px, for example, gives a 150 px high picture.
        assertEquals(content.getWidth() - content.getPaddingLeft() - content.getPaddingRight(), shown.width());
        assertEquals(shown.width() / 2, shown.height());

        ((View) withText(activity.findViewById(R.id.voteLayout), "赞成").getParent()).performClick();
        View vote = withText(activity.findViewById(R.id.voteLayout), "投票");
        vote.performClick();
        // Even with the double tap, the store must end at value 1 and the layout at one
        // participant, so the vote is counted once.
        vote.performClick(); // tapped again before the first save returns
        waitFor(() -> withText(activity.findViewById(R.id.voteLayout), "共1人参与投票") != null);
        assertEquals(1, rows("VoteModel", "content", "赞成").get(0).getInt("value"));
        activity.findViewById(R.id.layoutPraise).performClick();
        // A praise tap must raise the post's like to 1 in the store, and the shown count to "1".
        waitFor(() -> rows("PostModel", "objectId", p.getObjectId()).get(0).getInt("like") == 1);
        assertEquals("1", ((TextView) activity.findViewById(R.id.praiseCount)).getText().toString());

        // the picture saved from the viewer is handed to the system's media scanner
        new File(CommonData.ALBUM_PATH).mkdirs();
        // Clicking the span opens a viewer dialog whose 保存 button must save into
        // CommonData.ALBUM_PATH, created above. The test then finds a media-scan broadcast whose
        // path is an existing file.
        pictures[0].onClick(content);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "保存").performClick();
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().orElse(null);
        assertTrue(scan != null && new File(scan.getData().getPath()).isFile());
    }

    @Test
    public void writePost_storesThePostInItsBoardForReview() throws Exception {
        // a picture cropped into the post, then the post left and kept as a draft
        WritePostActivity first = open(WritePostActivity.class, "forum", DataParser.parseForum(board));
        // A 60x40 picture is cropped in, and back then offers to keep the post. Tapping save keeps
        // it, and the second screen on the same board must load that draft, since the stored
        // content starts with the picture.
        crop(first, jpeg(60, 40));
        first.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        shadowOf(first.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        WritePostActivity activity = open(WritePostActivity.class, "forum", DataParser.parseForum(board));
        ((EditText) activity.findViewById(R.id.etContent)).append("今天天气很好我们一起去公园散步吧");
        activity.findViewById(R.id.tvAsk).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Sending first asks for confirmation; the positive button goes on to store the post.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows("PostModel", null, null).size() == 1);
        AVObject stored = rows("PostModel", null, null).get(0);
        // the picture is uploaded and named by its URL
        java.util.regex.Matcher content = java.util.regex.Pattern.compile("<img src=\"(.+)\"/>\\s*今天天气很好我们一起去公园散步吧")
                .matcher(stored.getString("content"));
        assertTrue(content.matches());
        assertIsThePicture(new File(java.net.URI.create(content.group(1))), 60, 40);
        assertEquals(board.getObjectId(), stored.getAVObject("forum").getObjectId());
        // The post is stored with delete 8, the same value boardPosts keeps out of the list, and
        // the toast tells the user it is published after review.
        assertEquals(8, stored.getInt("delete"));
        assertEquals(me.getObjectId(), stored.getAVUser("user").getObjectId());
        waitFor(activity::isFinishing);
        assertEquals("审核完成之后发布", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void comment_isStoredAndCountedOnThePost() throws Exception {
        AVObject p = post(other, "大家来评论吧", System.currentTimeMillis());
        WriteCommentActivity activity = open(WriteCommentActivity.class, "post", DataParser.parsePost(p));
        ((EditText) activity.findViewById(R.id.etContent)).setText("写得真好");
        activity.findViewById(R.id.tvAsk).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        CommentModel sent = shadowOf(activity).getResultIntent().getParcelableExtra("comment");
        assertEquals("写得真好", sent.content);
        AVObject stored = rows("CommentModel", "replyId", p.getObjectId()).get(0);
        // A comment on a post goes to the post's author, so the receiver must be other.
        assertEquals(other.getObjectId(), stored.getAVUser("receiver").getObjectId());
        waitFor(() -> rows("PostModel", "objectId", p.getObjectId()).get(0).getInt("replyCount") == 1);
        // and listed under the post when it is opened again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is granted before reopening the post, whose list must then count 2
        // with the new comment.
        final ListView comments = open(PostDetailActivity.class, "post", DataParser.parsePost(p)).findViewById(R.id.scrollView);
        waitFor(() -> comments.getCount() == 2);
    }

    @Test
    public void userPage_followsAndCountsFans() throws Exception {
        for (int i = 0; i < 12; i++) post(other, "我的第" + i + "篇帖子", System.currentTimeMillis() - i * 1000);
        UserMainPageActivity activity = open(UserMainPageActivity.class, "user", other);
        final RecyclerView posts = activity.findViewById(R.id.recyclerview);
        // Twelve posts, but the first page brings 10.
        waitFor(() -> posts.getAdapter().getItemCount() == 10);
        // Scrolling to position 9 reaches the end of the first page. That must load the remaining
        // two, bringing the count to 12.
        posts.scrollToPosition(9); // to the end of the first page
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays it out
        waitFor(() -> posts.getAdapter().getItemCount() == 12);
        final TextView follow = activity.findViewById(R.id.like_her);
        final TextView fans = activity.findViewById(R.id.fans);
        waitFor(() -> fans.getText().toString().startsWith("0"));
        follow.performClick();
        waitFor(() -> "已关注".equals(follow.getText().toString()));
        // The follow is one FavoriteUser row: like is the followed user and user is the follower.
        List<AVObject> rows = rows("FavoriteUser", "like", other);
        assertEquals(me.getObjectId(), rows.get(0).getAVUser("user").getObjectId());
        // A fresh page for the same user must read the new fan back, so the count starts with 1.
        UserMainPageActivity again = open(UserMainPageActivity.class, "user", other);
        final TextView fans2 = again.findViewById(R.id.fans);
        waitFor(() -> fans2.getText().toString().startsWith("1"));
    }

    @Test
    public void createBoard_isPublishedForThisApp() throws Exception {
        CreateForumActivity activity = open(CreateForumActivity.class, null, null);
        crop(activity, jpeg(50, 30));
        ((EditText) activity.findViewById(R.id.etName)).setText("宝宝成长");
        ((EditText) activity.findViewById(R.id.etDes)).setText("晒晒宝宝");
        activity.findViewById(R.id.tvAsk).performClick();
        waitFor(activity::isFinishing);
        List<ForumModel> published = ForumServer.getPublishedForum(18);
        // Three published boards: the two seeded for this app plus the new one, with the other.app
        // board left out.
        assertEquals(3, published.size());
        ForumModel mine = published.stream().filter(f -> "宝宝成长".equals(f.nameCn)).findFirst().get();
        assertEquals(me.getObjectId(), mine.creator.getObjectId());
        // The icon URL is a file URI pointing at the uploaded 50x30 picture.
        assertIsThePicture(new File(java.net.URI.create(mine.iconUrl)), 50, 30);
    }

    @Test
    public void commentReplies_listedRepliedAndDeleted() throws Exception {
        AVObject p = post(other, "楼主的帖子", System.currentTimeMillis());
        AVObject c = comment(p, me, other, "我的评论");
        // The comment's replyCount is set to 1, matching the one reply saved next, whose
        // replyModel is CommentModel and whose replyId is the comment.
        c.put("replyCount", 1);
        c.save();
        save("CommentModel", "content", "第一条回复", "user", other, "receiver", me, "post", p, "replyModel", "CommentModel",
                "replyId", c.getObjectId(), "delete", 0, "lastUpdateTime", System.currentTimeMillis());
        AVQuery<AVObject> q = new AVQuery<>("CommentModel");
        // Including post means the parsed comment carries its post, which the detail screen
        // receives in the parcel.
        q.include("post");
        CommentModel model = DataParser.parseComment(q.get(c.getObjectId()));
        CommentDetailActivity activity = open(CommentDetailActivity.class, "model", model);
        // The title is built from the comment's replyCount: 1 gives 1回复.
        assertEquals("1回复", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        final ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getCount() == 2);

        ((EditText) activity.findViewById(R.id.edittext)).setText("谢谢回复");
        activity.findViewById(R.id.send).performClick();
        waitFor(() -> list.getCount() == 3);
        // Sending a reply must add a row to the list and raise the comment's stored replyCount
        // from 1 to 2.
        waitFor(() -> q.get(c.getObjectId()).getInt("replyCount") == 2);
        assertEquals(1, rows("CommentModel", "content", "谢谢回复").size());

        withText(activity.getWindow().getDecorView(), "删除").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        // Deleting marks the comment with delete 1 instead of removing the row. The screen returns
        // the comment's objectId so the caller can update its own list.
        assertEquals(1, q.get(c.getObjectId()).getInt("delete"));
        assertEquals(c.getObjectId(), shadowOf(activity).getResultIntent().getStringExtra("objectId"));
    }

    @Test
    public void commentOfAnonymousAuthor_opensNoProfile() throws Exception {
        AVObject p = post(other, "匿名的帖子", System.currentTimeMillis());
        // Marks the post anonymous, so its author's comment shows as 匿名楼主.
        p.put("anonymous", true);
        p.save();
        AVObject c = comment(p, other, me, "楼主补充");
        AVQuery<AVObject> q = new AVQuery<>("CommentModel");
        q.include("post");
        CommentDetailActivity activity = open(CommentDetailActivity.class, "model", DataParser.parseComment(q.get(c.getObjectId())));
        withText(activity.getWindow().getDecorView(), "匿名楼主").performClick();
        // Tapping the anonymous author must start no activity, so no profile is opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void writePost_rulesStopShortTextAndQuickRepeats() throws Exception {
        WritePostActivity activity = open(WritePostActivity.class, "forum", DataParser.parseForum(board));
        EditText text = activity.findViewById(R.id.etContent);
        // This mixed Chinese, English and digit text must be refused as too short before any
        // confirmation appears.
        text.setText("太短了 hello world 123456");
        activity.findViewById(R.id.tvAsk).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("字数太少了，再写点内容吧", ShadowToast.getTextOfLatestToast());
        // Saving the current time as last_post_time makes the next send count as a quick repeat.
        // That send passes the length rule but must still be refused, and no post may be stored.
        RhythmUtil.saveValue("last_post_time", "" + System.currentTimeMillis());
        text.setText("今天天气很好我们一起去公园散步吧");
        activity.findViewById(R.id.tvAsk).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("发帖太频繁了，请稍候重试！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows("PostModel", null, null).size());
    }
}
