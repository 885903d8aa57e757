/*
 * Plain record of one download option, holding an id, a price and cost, a name, a channel, several
 * int settings, payment texts, charge and activate URLs, and begin and end times. Each field is
 * bound by fastjson to the JSON key named in its annotation. The class only stores values through
 * getters and setters; Libao keeps a list of these and chooses among them by comparing getChannel
 * against a requested channel, with "our" as the fallback.
 */
package com.jx.market.common.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class LibaoDownload implements Serializable {
    /**
     * Libao is Serializable and holds a list of these, so this class must be serializable too; the
     * fixed ID keeps stored forms readable after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    @JSONField(name = "id")
    private String id;

    @JSONField(name = "price")
    private int price;

    @JSONField(name = "cost")
    private int cost;

    @JSONField(name = "name")
    private String name;

    /**
     * Compared with equals in Libao.getDownLoad, so a null channel here would fail there; the
     * value "our" marks the fallback entry.
     */
    @JSONField(name = "channel")
    private String channel;

    @JSONField(name = "home")
    private int home;

    @JSONField(name = "cate")
    private int cate;

    @JSONField(name = "click")
    private int click;

    @JSONField(name = "paytip")
    private String paytip;

    @JSONField(name = "paytitle")
    private String paytitle;

    @JSONField(name = "paydesc")
    private String paydesc;

    @JSONField(name = "paybg")
    private String paybg;

    @JSONField(name = "chargeurl")
    private String chargeurl;

    @JSONField(name = "activeurl")
    private String activeurl;

    @JSONField(name = "readtime")
    private int readtime;

    @JSONField(name = "broadcast")
    private int broadcast;

    /**
     * The field name matches its JSON key, underscore included, so renaming the field does not
     * change the binding while the annotation stays.
     */
    @JSONField(name = "broadcast_ex")
    private int broadcast_ex;

    @JSONField(name = "sound")
    private int sound;
    /**
     * begintime and endtime are plain ints with no checks, so nothing here guarantees that
     * begintime is before endtime.
     */
    @JSONField(name = "begintime")
    private int begintime;
    @JSONField(name = "endtime")
    private int endtime;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getPrice() {
        return this.price;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Libao.getDownLoad reads this value in both of its passes.
     */
    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public int getHome() {
        return this.home;
    }

    public void setHome(int home) {
        this.home = home;
    }

    public int getCate() {
        return this.cate;
    }

    public void setCate(int cate) {
        this.cate = cate;
    }

    public int getClick() {
        return this.click;
    }

    public void setClick(int click) {
        this.click = click;
    }

    public int getCost() {
        return this.cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public String getPaytip() {
        return paytip;
    }

    public void setPaytip(String paytip) {
        this.paytip = paytip;
    }

    public String getPaytitle() {
        return paytitle;
    }

    public void setPaytitle(String paytitle) {
        this.paytitle = paytitle;
    }

    public String getPaydesc() {
        return paydesc;
    }

    public void setPaydesc(String paydesc) {
        this.paydesc = paydesc;
    }

    public String getPaybg() {
        return paybg;
    }

    public void setPaybg(String paybg) {
        this.paybg = paybg;
    }

    public String getChargeurl() {
        return chargeurl;
    }

    public void setChargeurl(String chargeurl) {
        this.chargeurl = chargeurl;
    }

    public String getActiveurl() {
        return activeurl;
    }

    public void setActiveurl(String activeurl) {
        this.activeurl = activeurl;
    }

    public int getReadtime() {
        return readtime;
    }

    public void setReadtime(int readtime) {
        this.readtime = readtime;
    }

    public int getBroadcast() {
        return this.broadcast;
    }

    public int getBroadcast_ex() {
        return broadcast_ex;
    }

    public void setBroadcast_ex(int broadcast_ex) {
        this.broadcast_ex = broadcast_ex;
    }

    public void setBroadcast(int broadcast) {
        this.broadcast = broadcast;
    }

    public int getSound() {
        return sound;
    }

    public void setSound(int sound) {
        this.sound = sound;
    }

    public int getBegintime() {
        return this.begintime;
    }

    public void setBegintime(int begintime) {
        this.begintime = begintime;
    }

    public int getEndtime() {
        return this.endtime;
    }

    public void setEndtime(int endtime) {
        this.endtime = endtime;
    }

    /**
     * Lists the fields up to sound but leaves out broadcast_ex, begintime and endtime, so those
     * values do not appear in the entry logs that getDownLoad writes.
     */
    @Override
    public String toString() {
        return "LibaoDownload{" +
                "id='" + id + '\'' +
                ", price=" + price +
                ", cost=" + cost +
                ", name='" + name + '\'' +
                ", channel='" + channel + '\'' +
                ", home=" + home +
                ", cate=" + cate +
                ", click=" + click +
                ", paytip='" + paytip + '\'' +
                ", paytitle='" + paytitle + '\'' +
                ", paydesc='" + paydesc + '\'' +
                ", paybg='" + paybg + '\'' +
                ", chargeurl='" + chargeurl + '\'' +
                ", activeurl='" + activeurl + '\'' +
                ", readtime=" + readtime +
                ", broadcast=" + broadcast +
                ", sound=" + sound +
                '}';
    }
}
