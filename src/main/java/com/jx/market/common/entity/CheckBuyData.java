/*
 * Carries an activate code and a result code from a purchase-status check, bound by fastjson from
 * the JSON keys activate and result, and passed between components as a Parcelable. Both fields
 * are ints, so only the order matters. writeToParcel writes activate and then result, and the
 * Parcel constructor reads them in that same order; swapping either order would silently exchange
 * the two values.
 */
package com.jx.market.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * CheckBuyData
 * 检查应用购买状态的信息
 */
public class CheckBuyData implements Parcelable{

    @JSONField(name = "activate")
    private int activate;
    @JSONField(name = "result")
    private int result;

    public int getActivate() {
        return activate;
    }

    public void setActivate(int activate) {
        this.activate = activate;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public CheckBuyData() {}

    /**
     * Reads activate first and then result, matching the write order in writeToParcel.
     */
    protected CheckBuyData(Parcel in) {
        activate = in.readInt();
        result = in.readInt();
    }

    /**
     *  Flattens this object in to a Parcel.
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(activate);
        dest.writeInt(result);
    }

    /**
     * Android looks up this static CREATOR field by name when it unparcels single objects or
     * arrays.
     */
    public static final Creator<CheckBuyData> CREATOR = new Creator<CheckBuyData>() {
        @Override
        public CheckBuyData createFromParcel(Parcel in) {
            return new CheckBuyData(in);
        }

        @Override
        public CheckBuyData[] newArray(int size) {
            return new CheckBuyData[size];
        }
    };

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation
     *
     * @return 一个标志位，表明Parcelable对象特殊对象类型的集合
     */
    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public String toString() {
        return "CheckBuyData{" +
                "result=" + result +
                ", activate=" + activate +
                '}';
    }
}
