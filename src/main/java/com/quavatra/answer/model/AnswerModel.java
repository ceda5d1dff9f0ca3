/*
 * Answer record that adds the answered question, like count, version and creation time to
 * BaseModel's shared fields, and keeps them Parcelable. Parent fields are written and read first,
 * then the subclass fields in the same order.
 */
package com.quavatra.answer.model;

import android.os.Parcel;

/**
 * 回答，replyTo 为所回答的问题
 */
public class AnswerModel extends BaseModel {

    public QuestionModel replyTo;
    public int likeCount;
    public int version;
    public long createTime;

    public AnswerModel() {
    }

    protected AnswerModel(Parcel in) {
        super(in);
        // replyTo may be null; writeParcelable and readParcelable handle a null entry, and the
        // QuestionModel class loader lets its CREATOR be found.
        replyTo = in.readParcelable(QuestionModel.class.getClassLoader());
        likeCount = in.readInt();
        version = in.readInt();
        createTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(replyTo, flags);
        dest.writeInt(likeCount);
        dest.writeInt(version);
        dest.writeLong(createTime);
    }

    public static final Creator<AnswerModel> CREATOR = new Creator<AnswerModel>() {
        @Override
        public AnswerModel createFromParcel(Parcel in) {
            return new AnswerModel(in);
        }

        @Override
        public AnswerModel[] newArray(int size) {
            return new AnswerModel[size];
        }
    };
}
