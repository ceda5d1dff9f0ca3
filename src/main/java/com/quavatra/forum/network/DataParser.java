/*
 * Turns stored AVObject records into forum model objects and pulls image addresses out of post
 * HTML. Each parse method copies named fields one by one. parsePost and parseComment call the
 * nested parsers for the forum or post pointer, so a comment record yields a PostModel with its
 * ForumModel. Missing string fields come back null, except content, which is forced to an empty
 * string.
 */
package com.quavatra.forum.network;

import com.avos.avoscloud.AVObject;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.model.VoteModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AVObject 与论坛模型之间的转换
 */
public class DataParser {

    /**
     * Copies the board fields. package_name is read under the key held in
     * ForumServer.PACKAGE_NAME, not under a literal.
     */
    public static ForumModel parseForum(AVObject object) {
        ForumModel model = new ForumModel();
        model.objectId = object.getObjectId();
        model.nameCn = object.getString("nameCn");
        model.nameEng = object.getString("nameEng");
        model.iconUrl = object.getString("iconUrl");
        model.discription = object.getString("discription");
        model.minAge = object.getInt("minAge");
        model.maxAge = object.getInt("maxAge");
        model.publish = object.getBoolean("publish");
        model.creator = object.getAVUser("creator");
        model.weight = object.getInt("weight");
        model.package_name = object.getString(ForumServer.PACKAGE_NAME);
        return model;
    }

    public static PostModel parsePost(AVObject object) {
        PostModel model = new PostModel();
        model.objectId = object.getObjectId();
        model.title = object.getString("title");
        model.content = object.getString("content");
        // The body is never left null, so later string handling of the content never sees null.
        if (model.content == null) {
            model.content = "";
        }
        model.anonymous = object.getBoolean("anonymous");
        model.canReply = object.getBoolean("canReply");
        model.replyCount = object.getInt("replyCount");
        model.hasVote = object.getBoolean("hasVote");
        model.user = object.getAVUser("user");
        AVObject forum = object.getAVObject("forum");
        // The board is parsed only when the record has a forum pointer; otherwise model.forum
        // stays null.
        if (forum != null) {
            model.forum = parseForum(forum);
        }
        model.delete = object.getInt("delete");
        model.reportCount = object.getInt("reportCount");
        model.like = object.getInt("like");
        model.lastUpdateTime = object.getLong("lastUpdateTime");
        model.lastReplyTime = object.getLong("lastReplyTime");
        model.tag = object.getString("tag");
        model.status = object.getInt("status");
        model.version = object.getString("version");
        model.package_name = object.getString(ForumServer.PACKAGE_NAME);
        model.createdAt = object.getCreatedAt();
        return model;
    }

    public static CommentModel parseComment(AVObject object) {
        CommentModel model = new CommentModel();
        model.objectId = object.getObjectId();
        model.anonymous = object.getBoolean("anonymous");
        model.content = object.getString("content");
        if (model.content == null) {
            model.content = "";
        }
        model.user = object.getAVUser("user");
        model.receiver = object.getAVUser("receiver");
        model.lastUpdateTime = object.getLong("lastUpdateTime");
        AVObject post = object.getAVObject("post");
        if (post != null) {
            // Builds the parent post through parsePost, which in turn builds that post's board, so
            // one record yields the whole chain.
            model.postModel = parsePost(post);
        }
        model.replyModel = object.getString("replyModel");
        model.replyId = object.getString("replyId");
        // 存储字段为 replyCount（sendComment 写入并自增），界面读取 commentCount
        model.commentCount = object.getInt("replyCount");
        model.delete = object.getInt("delete");
        model.like = object.getInt("like");
        model.viewCount = object.getInt("viewCount");
        model.status = object.getInt("status");
        model.version = object.getString("version");
        model.createdAt = object.getCreatedAt();
        return model;
    }

    public static VoteModel parseVote(AVObject object) {
        VoteModel model = new VoteModel();
        model.objectId = object.getObjectId();
        model.content = object.getString("content");
        model.value = object.getInt("value");
        return model;
    }

    /**
     * 取出内容中所有 img 标签的 src，按出现顺序；没有时返回空列表
     */
    public static List<String> pickPicList(String content) {
        // The list is created first, so null content and content without images both return an
        // empty list, never null.
        List<String> list = new ArrayList<>();
        if (content == null) {
            return list;
        }
        Matcher tag = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE).matcher(content);
        while (tag.find()) {
            // Within each tag, the address runs from after src= and an optional double quote up to
            // the first double quote, > or whitespace. For example, <img src="a.png" /> gives
            // a.png and <img src=b.png> gives b.png. A tag with no lower-case src= adds nothing.
            Matcher src = Pattern.compile("src=\"?(.*?)(\"|>|\\s+)").matcher(tag.group());
            if (src.find()) {
                list.add(src.group(1));
            }
        }
        return list;
    }
}
