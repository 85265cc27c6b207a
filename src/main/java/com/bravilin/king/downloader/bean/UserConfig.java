package com.bravilin.king.downloader.bean;

import java.util.List;
import java.util.Map;

/**
 * The data of /king/api/getUserConfig: the VIP plans on sale and the remote settings (key to
 * text), such as the tips of the analysis screens.
 */
public class UserConfig {
    private List<VipGoods> vipGoodsList;
    private Map<String, String> config;

    public List<VipGoods> getVipGoodsList() {
        return vipGoodsList;
    }

    public Map<String, String> getConfig() {
        return config;
    }
}
