/*
 * Holds one period record as public fields and makes it Parcelable, so it can travel in Intents or
 * Bundles. The parcel constructor reads fields in exactly the order writeToParcel writes them, and
 * CREATOR is what Android uses to rebuild it.
 */
package com.quavatra.anquanqi.analyz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一次经期：开始、结束时间戳，记录天数，到下次经期的周期天数
 */
public class MenstruationBean implements Parcelable {
    /**
     * Epoch milliseconds; HistogramView formats it through DateChange for the date label.
     */
    public long beginTime;
    public long endTime;
    public int durationDay;
    public int cycle;

    public MenstruationBean() {
    }

    /**
     * Read order must stay begin, end, duration, cycle to mirror writeToParcel; a new field has to
     * be added to both methods at the same position.
     */
    protected MenstruationBean(Parcel in) {
        beginTime = in.readLong();
        endTime = in.readLong();
        durationDay = in.readInt();
        cycle = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(beginTime);
        dest.writeLong(endTime);
        dest.writeInt(durationDay);
        dest.writeInt(cycle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MenstruationBean> CREATOR = new Creator<MenstruationBean>() {
        @Override
        public MenstruationBean createFromParcel(Parcel in) {
            return new MenstruationBean(in);
        }

        @Override
        public MenstruationBean[] newArray(int size) {
            return new MenstruationBean[size];
        }
    };
}
