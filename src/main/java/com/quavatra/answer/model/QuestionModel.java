/*
 * Question record that adds version, the anonymous and checked flags, and creation and update
 * times to BaseModel, all Parcelable. Booleans travel as the ints 1 or 0, and the read order
 * mirrors writeToParcel after the BaseModel part.
 */
package com.quavatra.answer.model;

import android.os.Parcel;

/**
 * 问题
 */
public class QuestionModel extends BaseModel {

    public int version;
    public boolean anonymous;
    public boolean checked;
    /**
     * Stored as a column that AnswerServer sorts question pages by, newest first.
     */
    public long createTime;
    public long updateTime;

    public QuestionModel() {
    }

    protected QuestionModel(Parcel in) {
        super(in);
        version = in.readInt();
        // Any value other than 1 reads back as false; writeToParcel writes only true as 1.
        anonymous = in.readInt() == 1;
        checked = in.readInt() == 1;
        createTime = in.readLong();
        updateTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(version);
        dest.writeInt(anonymous ? 1 : 0);
        dest.writeInt(checked ? 1 : 0);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
    }

    public static final Creator<QuestionModel> CREATOR = new Creator<QuestionModel>() {
        @Override
        public QuestionModel createFromParcel(Parcel in) {
            return new QuestionModel(in);
        }

        @Override
        public QuestionModel[] newArray(int size) {
            return new QuestionModel[size];
        }
    };
}
