/*
 * An immutable plan record filled through its constructors; the four-argument form passes a null
 * tag to the full one.
 */
package com.bravilin.king.downloader.bean;

import java.math.BigDecimal;

/**
 * A VIP plan. The id is the plan's length in days; 0 means permanent.
 */
public class VipGoods {
    private int id;
    private String name;
    /**
     * BigDecimal keeps a price such as 9.90 exact, without binary rounding.
     */
    private BigDecimal price;
    private String promotionText;
    private String tag;

    public VipGoods(int id, String name, BigDecimal price, String promotionText, String tag) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.promotionText = promotionText;
        this.tag = tag;
    }

    public VipGoods(int id, String name, BigDecimal price, String promotionText) {
        this(id, name, price, promotionText, null);
    }

    /**
     * Also the plan length: 30 would mean 30 days and 0 permanent.
     */
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getPromotionText() {
        return promotionText;
    }

    public String getTag() {
        return tag;
    }
}
