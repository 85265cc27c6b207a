package com.bravilin.king.downloader.bean;

import king.app.core.common.util.YesNo;

/**
 * The data of /king/api/getActivationCodeInfo: the plan that a code gives, its description and
 * whether it has been used.
 */
public class KingActivationCode {
    private String goodsName;
    private String codeDesc;
    private YesNo used;

    public String getGoodsName() {
        return goodsName;
    }

    public String getCodeDesc() {
        return codeDesc;
    }

    public YesNo getUsed() {
        return used;
    }
}
