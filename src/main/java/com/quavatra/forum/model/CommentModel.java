/*
 * Holds one forum comment and passes it between Android components as a Parcelable. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, and CREATOR is how the
 * framework rebuilds instances. The author, receiver and parent post travel as nested parcelables,
 * so a parcelled comment carries a full PostModel, with that post's ForumModel, inside it.
 */
package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

import java.util.Date;

/**
 * 评论：replyModel/replyId 指向被回复的帖子或评论，postModel 为所属帖子。
 * commentCount 为该评论收到的回复数（存储字段 replyCount）。
 */
public class CommentModel implements Parcelable {
    public String objectId;
    public boolean anonymous;
    public String content;
    public AVUser user;
    public AVUser receiver;
    public long lastUpdateTime;
    public PostModel postModel;
    public String replyModel;
    public String replyId;
    public int commentCount;
    public int delete;
    public int like;
    public int viewCount;
    public int status;
    public String version;
    public Date createdAt;

    public CommentModel() {
    }

    /**
     * Reads must mirror writeToParcel field for field. Inserting, removing or reordering a field
     * on only one side shifts every later read and corrupts the object.
     */
    protected CommentModel(Parcel in) {
        objectId = in.readString();
        anonymous = in.readByte() != 0;
        content = in.readString();
        user = in.readParcelable(AVUser.class.getClassLoader());
        receiver = in.readParcelable(AVUser.class.getClassLoader());
        lastUpdateTime = in.readLong();
        postModel = in.readParcelable(PostModel.class.getClassLoader());
        replyModel = in.readString();
        replyId = in.readString();
        commentCount = in.readInt();
        delete = in.readInt();
        like = in.readInt();
        viewCount = in.readInt();
        status = in.readInt();
        version = in.readString();
        long created = in.readLong();
        // -1 is the marker writeToParcel uses for a null createdAt, so a missing date comes back
        // as null rather than as a Date.
        createdAt = created == -1 ? null : new Date(created);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeByte((byte) (anonymous ? 1 : 0));
        dest.writeString(content);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(receiver, flags);
        dest.writeLong(lastUpdateTime);
        dest.writeParcelable(postModel, flags);
        dest.writeString(replyModel);
        dest.writeString(replyId);
        dest.writeInt(commentCount);
        dest.writeInt(delete);
        dest.writeInt(like);
        dest.writeInt(viewCount);
        dest.writeInt(status);
        dest.writeString(version);
        // Parcel has no nullable long, so a null date is written as -1 and the constructor turns
        // it back into null.
        dest.writeLong(createdAt == null ? -1 : createdAt.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommentModel> CREATOR = new Creator<CommentModel>() {
        @Override
        public CommentModel createFromParcel(Parcel in) {
            return new CommentModel(in);
        }

        @Override
        public CommentModel[] newArray(int size) {
            return new CommentModel[size];
        }
    };
}
