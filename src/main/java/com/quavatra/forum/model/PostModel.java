/*
 * Carries one forum post, including its vote options, author and board, and parcels it so screens
 * can hand a post to each other. The Parcel constructor must read in the same order that
 * writeToParcel writes. The nested VoteModel, AVUser and ForumModel values are written into the
 * same parcel, so a parcelled post is self-contained.
 */
package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.Date;

/**
 * 帖子
 */
public class PostModel implements Parcelable {
    public String objectId;
    public String title;
    public String content;
    public boolean anonymous;
    public boolean canReply;
    public int replyCount;
    public boolean hasVote;
    /**
     * DataParser.parsePost never fills this list, so it stays null after parsing.
     */
    public ArrayList<VoteModel> vote;
    public AVUser user;
    public ForumModel forum;
    public int delete;
    public int reportCount;
    public int like;
    public long lastUpdateTime;
    public long lastReplyTime;
    public String tag;
    public int status;
    public String version;
    public String package_name;
    public Date createdAt;

    public PostModel() {
    }

    protected PostModel(Parcel in) {
        objectId = in.readString();
        title = in.readString();
        content = in.readString();
        anonymous = in.readByte() != 0;
        canReply = in.readByte() != 0;
        replyCount = in.readInt();
        hasVote = in.readByte() != 0;
        // Paired with writeTypedList: a null list on the write side comes back as null here, not
        // as an empty list. VoteModel.CREATOR is required because a typed list stores no class
        // names.
        vote = in.createTypedArrayList(VoteModel.CREATOR);
        user = in.readParcelable(AVUser.class.getClassLoader());
        forum = in.readParcelable(ForumModel.class.getClassLoader());
        delete = in.readInt();
        reportCount = in.readInt();
        like = in.readInt();
        lastUpdateTime = in.readLong();
        lastReplyTime = in.readLong();
        tag = in.readString();
        status = in.readInt();
        version = in.readString();
        package_name = in.readString();
        long created = in.readLong();
        // -1 marks a null createdAt, matching the write side.
        createdAt = created == -1 ? null : new Date(created);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeByte((byte) (anonymous ? 1 : 0));
        dest.writeByte((byte) (canReply ? 1 : 0));
        dest.writeInt(replyCount);
        dest.writeByte((byte) (hasVote ? 1 : 0));
        dest.writeTypedList(vote);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(forum, flags);
        dest.writeInt(delete);
        dest.writeInt(reportCount);
        dest.writeInt(like);
        dest.writeLong(lastUpdateTime);
        dest.writeLong(lastReplyTime);
        dest.writeString(tag);
        dest.writeInt(status);
        dest.writeString(version);
        dest.writeString(package_name);
        // Written last, so the constructor reads it last; a null date goes out as -1.
        dest.writeLong(createdAt == null ? -1 : createdAt.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PostModel> CREATOR = new Creator<PostModel>() {
        @Override
        public PostModel createFromParcel(Parcel in) {
            return new PostModel(in);
        }

        @Override
        public PostModel[] newArray(int size) {
            return new PostModel[size];
        }
    };
}
