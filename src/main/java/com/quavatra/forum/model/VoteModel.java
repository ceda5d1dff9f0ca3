/*
 * One vote option with its text and count, parcelled so that a PostModel can carry its vote list.
 * Read and write order must stay objectId, content, value.
 */
package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 投票选项，value为票数
 */
public class VoteModel implements Parcelable {
    public String objectId;
    public String content;
    public int value;

    public VoteModel() {
    }

    protected VoteModel(Parcel in) {
        objectId = in.readString();
        content = in.readString();
        value = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(content);
        dest.writeInt(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * PostModel's createTypedArrayList uses this to rebuild each option, because typed lists store
     * no class name.
     */
    public static final Creator<VoteModel> CREATOR = new Creator<VoteModel>() {
        @Override
        public VoteModel createFromParcel(Parcel in) {
            return new VoteModel(in);
        }

        @Override
        public VoteModel[] newArray(int size) {
            return new VoteModel[size];
        }
    };
}
