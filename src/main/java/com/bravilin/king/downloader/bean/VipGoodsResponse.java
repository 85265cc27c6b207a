/*
 * Holds a membership goods payload made of a remaining-time value and two separate goods lists,
 * with plain getters and setters that store references directly and perform no checks.
 */
package com.bravilin.king.downloader.bean;

import java.util.List;

public class VipGoodsResponse {

    /**
     * A boxed Long, so unlike a primitive it can be null when no value was set.
     */
    public Long remainTime;

    public List<VipGoods> svipGoods;

    public List<VipGoods> vipGoods;

    public Long getRemainTime() {
        return remainTime;
    }

    public List<VipGoods> getSvipGoods() {
        return svipGoods;
    }

    public List<VipGoods> getVipGoods() {
        return vipGoods;
    }

    public void setRemainTime(Long remainTime) {
        this.remainTime = remainTime;
    }

    public void setSvipGoods(List<VipGoods> svipGoods) {
        this.svipGoods = svipGoods;
    }

    public void setVipGoods(List<VipGoods> vipGoods) {
        this.vipGoods = vipGoods;
    }
}
