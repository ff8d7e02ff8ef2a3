/*
 * A mutable holder of the app's SDK settings, with no validation or locking: every string is
 * stored as given. DmmSdkCore reads the fields at the moment it builds a host, URL or consumer.
 * Mode and environment start null, which gives https and hosts with no prefix. The four AI AD
 * event ID lists start empty and are returned and replaced by reference, so editing a returned
 * list edits the settings.
 */
package com.galratix.asdk.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SDKの設定値. アプリが設定し、SDK内の各クラスが参照する.<br>
 * 開発モード: "release", "sandbox", "guest_release", "guest_sandbox"<br>
 * 環境: "prod", "stg", "dev"
 */
public class DmmSdkSettings {
    private String appId;
    private String userId;
    /**
     * Only sandbox and guest_sandbox change behavior in DmmSdkCore and DmmRequest: they force http
     * and the sbx- host prefix, overriding the environment.
     */
    private String developmentMode;
    private String environment;
    private boolean adult;
    /**
     * Starts empty; a setter replaces the list object rather than copying into it.
     */
    private List<Long> firstBootEventIds = new ArrayList<Long>();
    private List<Long> bootEventIds = new ArrayList<Long>();
    private List<Long> signUpEventIds = new ArrayList<Long>();
    private List<Long> spendEventIds = new ArrayList<Long>();
    /**
     * DmmSdkCore.getConsumer compares these with its cached consumer on every call, so changing
     * either one makes it build a new consumer.
     */
    private String consumerKey;
    private String consumerSecret;
    /**
     * WebViewActivity.isAutoLogin treats this pair as a saved login only when both values are
     * non-empty.
     */
    private String uniqueId;
    private String secureId;
    private String st;
    /** 初回のmakeRequestで必ずSTを取得するよう、エポックから開始する */
    private Date stUpdateTime = new Date(0);

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDevelopmentMode() {
        return developmentMode;
    }

    public void setDevelopmentMode(String developmentMode) {
        this.developmentMode = developmentMode;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public boolean isAdult() {
        return adult;
    }

    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public List<Long> getFirstBootEventIds() {
        return firstBootEventIds;
    }

    public void setFirstBootEventIds(List<Long> firstBootEventIds) {
        this.firstBootEventIds = firstBootEventIds;
    }

    public List<Long> getBootEventIds() {
        return bootEventIds;
    }

    public void setBootEventIds(List<Long> bootEventIds) {
        this.bootEventIds = bootEventIds;
    }

    public List<Long> getSignUpEventIds() {
        return signUpEventIds;
    }

    public void setSignUpEventIds(List<Long> signUpEventIds) {
        this.signUpEventIds = signUpEventIds;
    }

    public List<Long> getSpendEventIds() {
        return spendEventIds;
    }

    public void setSpendEventIds(List<Long> spendEventIds) {
        this.spendEventIds = spendEventIds;
    }

    /**
     * @return AI ADのイベントIDが一つでも設定されている場合：true
     */
    public boolean isSetAiadEventId() {
        // True if any one of the four lists has an entry; for example, a single spend event ID
        // still gives true.
        return !firstBootEventIds.isEmpty() || !bootEventIds.isEmpty()
                || !signUpEventIds.isEmpty() || !spendEventIds.isEmpty();
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getSecureId() {
        return secureId;
    }

    public void setSecureId(String secureId) {
        this.secureId = secureId;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public Date getStUpdateTime() {
        return stUpdateTime;
    }

    public void setStUpdateTime(Date stUpdateTime) {
        this.stUpdateTime = stUpdateTime;
    }
}
