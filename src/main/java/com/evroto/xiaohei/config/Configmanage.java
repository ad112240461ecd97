/*
 * Process-wide singleton that keeps the last SharedPreferences opened through getSharedata and
 * reads host, user id and tenant id from it. getSharedata must run before any getter, since the
 * getters read that stored field, and calling the two-argument form switches which preferences
 * file later getters read.
 */
package com.evroto.xiaohei.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置文件管理类
 */
public class Configmanage {
    public static final String CacheDir = "hzm";
    private static Configmanage cfm = null;
    private SharedPreferences sharedata;
    private String host;
    private String uid;
    private String tenantId;
    public static Configmanage getInstance() {
        // Created on first request and kept for the process, so preferences set from one screen
        // are seen by all.
        if (cfm == null) {
            cfm = new Configmanage();
        }
        return cfm;
    }

    private Configmanage() {
    }

    public SharedPreferences getSharedata(Context ctx) {
        // Opens the default file "moffice" in private mode and keeps it for the getters.
        sharedata = ctx.getSharedPreferences("moffice", Context.MODE_PRIVATE);
        return sharedata;
    }

    public SharedPreferences getSharedata(Context ctx, String flag) {
        sharedata = ctx.getSharedPreferences(flag, Context.MODE_PRIVATE);
        return sharedata;
    }

    public String getHost() {
        // Re-read on every call, so later edits to the preferences are picked up; returns null if
        // the key is absent.
        host = sharedata.getString("host", null);
        return host;
    }

    public String getUid() {
        uid = sharedata.getString("userid", null);
        return uid;
    }
    public String getTenantId(){
        // Defaults to an empty string, where host and uid default to null.
        tenantId = sharedata.getString("tenantId", "");
        return tenantId;
    }
}
