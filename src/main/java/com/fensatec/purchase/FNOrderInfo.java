/*
 * Describes one purchase as a Serializable object: product ids, title, price, description, extra
 * parameters, attribution scene and delivery URL, plus optional activity bonus display data. Each
 * constructor that takes an amount copies that single argument into both Amount and AmountUsd. The
 * activity fields start out unset, as -1 or null. They change only through the two setActEnabled
 * overloads and the two tag setters, and are read back through plain getters.
 */
package com.fensatec.purchase;

import java.io.Serializable;

public class FNOrderInfo implements Serializable {

    public String Pid;
    public String StorePid;//商品id
    public String Title;//标题
    /**
     * The constructors fill this field with the same AmountUsd argument as the next field, so both
     * start out holding the same number.
     */
    public int Amount;//人民币
    public int AmountUsd;//美金(分)
    public String Desc;//描述
    public String Params;//额外的参数
    public String MoldelId;//模型id
    public String ContentType;//扩展字段
    public String Scene;//支付归因
    public String notiUrl;//发货url地址

    //活动信息------>start
    private int actStatus = ActStatus.NOT_SET;  // 活动状态: -1未设置, 0未开启, 1开启
    /**
     * A value of -1 means no ratio was ever given. Once setActEnabled(boolean, int) runs, the
     * value is 0 or more.
     */
    private int bonusRatio = -1;   // 钻石加成倍率
    private String bonusText = null;// 角标
    private String bonusIcon = null;// 角标icon
    private String bonusTag = null; // 折扣角标
    private String firstBonusTagText = null;//首充角标
    //活动信息------<end

    public FNOrderInfo() {
        // Starts as "" rather than null. This constructor never sets StorePid, so it stays null.
        this.notiUrl = "";
    }

    /**
     * StorePid is left null by this overload. Use the nine-argument form when a store product id
     * is needed.
     */
    public FNOrderInfo(String Pid, String Scene, int AmountUsd, String Params, String Title, String Desc, String ContentType, String notiUrl) {
        this.Pid = Pid;
        this.Amount = AmountUsd;
        this.AmountUsd = AmountUsd;
        this.Params = Params;
        this.Title = Title;
        this.Desc = Desc;
        this.ContentType = ContentType;
        this.Scene = Scene;
        this.notiUrl = notiUrl;
    }

    /**
     * This is the fullest overload, setting every public field except MoldelId, which no
     * constructor here assigns.
     */
    public FNOrderInfo(String Pid, String StorePid, String Scene, int AmountUsd, String Params, String Title, String Desc, String ContentType, String notiUrl) {
        this.Pid = Pid;
        this.Amount = AmountUsd;
        this.AmountUsd = AmountUsd;
        this.Params = Params;
        this.Title = Title;
        this.Desc = Desc;
        this.StorePid = StorePid;
        this.ContentType = ContentType;
        this.Scene = Scene;
        this.notiUrl = notiUrl;
    }

    /**
     * This is the same as the nine-argument form, but notiUrl becomes "" instead of taking a
     * value.
     */
    public FNOrderInfo(String Pid, String StorePid, String Scene, int AmountUsd, String Params, String Title, String Desc, String ContentType) {
        this.Pid = Pid;
        this.Amount = AmountUsd;
        this.AmountUsd = AmountUsd;
        this.Params = Params;
        this.Title = Title;
        this.Desc = Desc;
        this.StorePid = StorePid;
        this.ContentType = ContentType;
        this.Scene = Scene;
        this.notiUrl = "";
    }

    /**
     * Clamps negative ratios to zero, so setActEnabled(true, -3) stores status 1 and ratio 0.
     * bonusText and bonusIcon are left as they were.
     */
    public void setActEnabled(boolean enabled, int ratio) {
        this.actStatus = enabled ? ActStatus.ENABLED : ActStatus.NOT_ENABLED;
        this.bonusRatio = Math.max(ratio,0);
    }

    /**
     * This overload touches only the status and the two strings. An earlier bonusRatio survives.
     */
    public void setActEnabled(boolean enabled, String bonusText, String bonusIcon) {
        this.actStatus = enabled ? ActStatus.ENABLED : ActStatus.NOT_ENABLED;
        this.bonusText = bonusText;
        this.bonusIcon = bonusIcon;
    }

    public void setActBonusTag(String bonusTag) {
        this.bonusTag = bonusTag;
    }

    public void setFirstBonusTagText(String firstBonusTag) {
        this.firstBonusTagText = firstBonusTag;
    }

    public int getActStatus() {
        return actStatus;
    }

    public int getBonusRatio() {
        return bonusRatio;
    }

    public String getBonusText() {
        return bonusText;
    }

    public String getBonusIcon() {
        return bonusIcon;
    }

    public String getBonusTag() {
        return bonusTag;
    }

    public String getFirstBonusTagText() {
        return firstBonusTagText;
    }

    /**
     * The three activity states held in actStatus. Interface fields are implicitly public static
     * final int constants.
     */
    public interface ActStatus {
        int NOT_SET = -1;
        int NOT_ENABLED = 0;
        int ENABLED = 1;
    }

    /**
     * Null fields print as the text null inside the quotes, for example StorePid='null' after the
     * eight-argument Pid/Scene constructor.
     */
    @Override
    public String toString() {
        return "FNOrderInfo{" +
                "Pid='" + Pid + '\'' +
                ", StorePid='" + StorePid + '\'' +
                ", Title='" + Title + '\'' +
                ", Amount=" + Amount +
                ", AmountUsd=" + AmountUsd +
                ", Desc='" + Desc + '\'' +
                ", Params='" + Params + '\'' +
                ", MoldelId='" + MoldelId + '\'' +
                ", ContentType='" + ContentType + '\'' +
                ", Scene='" + Scene + '\'' +
                ", notiUrl='" + notiUrl + '\'' +
                ", actStatus=" + actStatus +
                ", bonusRatio=" + bonusRatio +
                ", bonusText='" + bonusText + '\'' +
                ", bonusIcon='" + bonusIcon + '\'' +
                ", bonusTag='" + bonusTag + '\'' +
                ", firstBonusTagText='" + firstBonusTagText + '\'' +
                '}';
    }

    /**
     * Returns this same object with no copy and no checks, so later setter calls still change what
     * the caller holds.
     */
    public FNOrderInfo build() {
        return this;
    }
}
