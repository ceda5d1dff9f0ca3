/*
 * Shared base for questions and answers that holds the id, content, author and counters, and
 * writes them to a Parcel in a fixed order. Subclasses call super first in both directions and
 * then append their own fields, so this base order must not change.
 */
package com.quavatra.answer.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

/**
 * 问答的公共字段：问题与回答都有内容、作者、浏览数和回复数
 */
public class BaseModel implements Parcelable {

    public String objectId;
    public String content;
    /**
     * Written with writeParcelable and read back with AVUser's class loader, so it can be null.
     */
    public AVUser user;
    public int viewerCount;
    public int replyCount;

    public BaseModel() {
    }

    protected BaseModel(Parcel in) {
        objectId = in.readString();
        content = in.readString();
        user = in.readParcelable(AVUser.class.getClassLoader());
        viewerCount = in.readInt();
        replyCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(content);
        dest.writeParcelable(user, flags);
        dest.writeInt(viewerCount);
        dest.writeInt(replyCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This CREATOR rebuilds a plain BaseModel; subclasses declare their own so that reading a
     * parcel recreates the right type.
     */
    public static final Creator<BaseModel> CREATOR = new Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel in) {
            return new BaseModel(in);
        }

        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };
}
