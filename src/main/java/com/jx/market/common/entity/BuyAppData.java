/*
 * Carries a purchase result code and an error message, bound by fastjson from the JSON keys result
 * and err_msg, and passed between Android components as a Parcelable. writeToParcel writes the int
 * first and then the string, and the Parcel constructor must read them back in that same order, or
 * the values end up in the wrong fields.
 */
package com.jx.market.common.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * BuyAppData
 * 支付应用的结果信息
 */
public class BuyAppData implements Parcelable{

    @JSONField(name = "result")
    private int result;
    @JSONField(name = "err_msg")
    private String err_msg;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getErr_msg() {
        return err_msg;
    }

    public void setErr_msg(String err_msg) {
        this.err_msg = err_msg;
    }

    public BuyAppData() {}

    /**
     * Read order must mirror writeToParcel: result (int), then err_msg (string).
     */
    protected BuyAppData(Parcel in) {
        result = in.readInt();
        err_msg = in.readString();
    }

    /**
     *  Flattens this object in to a Parcel.
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(result);
        dest.writeString(err_msg);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Creator<BuyAppData> CREATOR = new Creator<BuyAppData>() {
        @Override
        public BuyAppData createFromParcel(Parcel in) {
            return new BuyAppData(in);
        }

        @Override
        public BuyAppData[] newArray(int size) {
            return new BuyAppData[size];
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
        // Returns 0 because neither field holds a file descriptor.
        return 0;
    }

    @Override
    public String toString() {
        return "BuyAppData{" +
                "result=" + result +
                ", err_msg='" + err_msg + '\'' +
                '}';
    }
}
