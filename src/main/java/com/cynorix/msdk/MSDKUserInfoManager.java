/*
 * Holds the player fields set by the game and the client version in a lazily created singleton,
 * and turns the player fields into a JSON object for reports.
 */
package com.cynorix.msdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's info the game last set, and its client version; both go out with reports and the
 * callback info.
 */
public class MSDKUserInfoManager {
    /**
     * All fields start as empty strings, so the JSON has every key even before the game sets
     * anything.
     */
    private String accountId = "";
    private String roleId = "";
    private String zoneId = "";
    private String level = "";
    private String userCreateTime = "";
    private String currentDiamond = "";
    private String gameLanguage = "";
    private String userCreateCountry = "";
    private String clientVersion = "";

    private static class SingletonHolder {
        private static final MSDKUserInfoManager INSTANCE = new MSDKUserInfoManager();
    }

    public static MSDKUserInfoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Synchronized with getUserInfoJson, so one JSON never mixes fields from two calls; all eight
     * fields are replaced together.
     */
    public synchronized void setUserInfo2(String accountId, String roleId, String zoneId, String level, String userCreateTime,
                                          String currentDiamond, String gameLanguage, String userCreateCountry) {
        this.accountId = accountId;
        this.roleId = roleId;
        this.zoneId = zoneId;
        this.level = level;
        this.userCreateTime = userCreateTime;
        this.currentDiamond = currentDiamond;
        this.gameLanguage = gameLanguage;
        this.userCreateCountry = userCreateCountry;
    }

    /**
     * Set on its own and not included in getUserInfoJson.
     */
    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getGameLanguage() {
        return gameLanguage;
    }

    /**
     * The user info as the event report's "user" object.
     */
    public synchronized JSONObject getUserInfoJson() throws JSONException {
        // Builds a new object on every call, so callers may change it freely.
        JSONObject json = new JSONObject();
        json.put("account_id", accountId);
        json.put("role_id", roleId);
        json.put("zone_id", zoneId);
        json.put("level", level);
        json.put("user_create_time", userCreateTime);
        json.put("current_diamond", currentDiamond);
        json.put("game_language", gameLanguage);
        json.put("user_create_country", userCreateCountry);
        return json;
    }
}
