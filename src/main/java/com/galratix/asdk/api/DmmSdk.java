package com.galratix.asdk.api;

import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.DmmSdkSettings;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * アプリから使用するSDKの入口
 */
public final class DmmSdk {

    private static HttpClient sHttpClient;

    private DmmSdk() {
    }

    /**
     * @return {@link DmmSdkCore#getSettings()} と同じ設定
     */
    public static DmmSdkSettings getSettings() {
        return DmmSdkCore.getSettings();
    }

    /**
     * @return SDK内で共有するHttpClient
     */
    public static synchronized HttpClient getDefaultHttpClient() {
        if (sHttpClient == null) {
            sHttpClient = HttpClientBuilder.create().useSystemProperties().build();
        }
        return sHttpClient;
    }
}
