package com.bravilin.king.downloader.bean;

/**
 * The login session that the login endpoints return as their data (kept by KingApp): the user id,
 * the session token and the VIP expiry (epoch ms, null when the user never had VIP).
 */
public class AuthContext {
    private String uid;
    private String token;
    private Long vipExpireTime;

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public Long getVipExpireTime() {
        return vipExpireTime;
    }

    public void setVipExpireTime(long vipExpireTime) {
        this.vipExpireTime = vipExpireTime;
    }
}
