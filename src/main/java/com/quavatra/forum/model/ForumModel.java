/*
 * Describes one forum board and lets it be passed between Android components as a Parcelable.
 * DataParser.parseForum fills it from a stored object, and PostModel nests it when a post is
 * parcelled.
 */
package com.quavatra.forum.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.avos.avoscloud.AVUser;

/**
 * 论坛板块
 */
public class ForumModel implements Parcelable {
    public String objectId;
    public String nameCn;
    public String nameEng;
    public String iconUrl;
    public String discription;
    public int minAge;
    public int maxAge;
    public boolean publish;
    public AVUser creator;
    public int weight;
    public String package_name;

    public ForumModel() {
    }

    /**
     * Field order here must match writeToParcel exactly, because Parcel reads are positional.
     * publish is stored as one byte, and any nonzero value means true.
     */
    protected ForumModel(Parcel in) {
        objectId = in.readString();
        nameCn = in.readString();
        nameEng = in.readString();
        iconUrl = in.readString();
        discription = in.readString();
        minAge = in.readInt();
        maxAge = in.readInt();
        publish = in.readByte() != 0;
        creator = in.readParcelable(AVUser.class.getClassLoader());
        weight = in.readInt();
        package_name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(nameCn);
        dest.writeString(nameEng);
        dest.writeString(iconUrl);
        dest.writeString(discription);
        dest.writeInt(minAge);
        dest.writeInt(maxAge);
        dest.writeByte((byte) (publish ? 1 : 0));
        // writeParcelable also writes the creator's class name, which is why the constructor needs
        // AVUser's class loader to read it back.
        dest.writeParcelable(creator, flags);
        dest.writeInt(weight);
        dest.writeString(package_name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ForumModel> CREATOR = new Creator<ForumModel>() {
        @Override
        public ForumModel createFromParcel(Parcel in) {
            return new ForumModel(in);
        }

        @Override
        public ForumModel[] newArray(int size) {
            return new ForumModel[size];
        }
    };
}
