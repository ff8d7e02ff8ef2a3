/*
 * Holds the single DmmSdkSettings instance and derives from it the OAuth consumer, the social API
 * host, and the web page URLs and titles. Every host goes through getHost at call time, so a
 * change of mode or environment affects the next call but not objects already built.
 * getWebViewEndpoints and getWebViewTitleConfig fill the same six-slot WebViewPages in the same
 * order, so one getter gives a page's URL from the first and its title from the second.
 */
package com.galratix.asdk.core;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * SDK内部で使用する設定、OAuthコンシューマ、接続先を提供する
 */
public final class DmmSdkCore {

    private static final DmmSdkSettings SETTINGS = new DmmSdkSettings();

    private static final String SOCIAL_API_HOST = "social-api.example";
    private static final String WEB_VIEW_HOST = "sp.service.example";
    private static final String WEB_VIEW_URL_FORMAT = "https://%1$s/netgame/app/%2$s";

    private static CommonsHttpOAuthConsumer sConsumer;

    private DmmSdkCore() {
    }

    public static DmmSdkSettings getSettings() {
        return SETTINGS;
    }

    /**
     * 設定のコンシューマキーとシークレットから作成したコンシューマ.<br>
     * ログインで得たトークンは setTokenWithSecret で設定する.
     */
    public static synchronized CommonsHttpOAuthConsumer getConsumer() {
        String key = SETTINGS.getConsumerKey();
        String secret = SETTINGS.getConsumerSecret();
        // The cached consumer is replaced whenever the key or secret in the settings differs from
        // its own. A token set on the old consumer then has to be set again on the new one.
        if (sConsumer == null || !String.valueOf(key).equals(sConsumer.getConsumerKey())
                || !String.valueOf(secret).equals(sConsumer.getConsumerSecret())) {
            sConsumer = new CommonsHttpOAuthConsumer(key, secret);
        }
        return sConsumer;
    }

    public static SocialApiEndpoints getSocialApiEndpoints() {
        return new SocialApiEndpoints(getHost(SOCIAL_API_HOST));
    }

    /**
     * @return WebView画面のホスト(Cookieもこのホストに設定する)
     */
    public static String getWebViewHost() {
        return getHost(WEB_VIEW_HOST);
    }

    public static WebViewPages getWebViewEndpoints() {
        String host = getWebViewHost();
        // Each URL is the format filled with the host and the page name. For example, mode release
        // with environment stg gives the stg- prefixed host followed by /netgame/app/profile.
        return new WebViewPages(
                String.format(WEB_VIEW_URL_FORMAT, host, "profile"),
                String.format(WEB_VIEW_URL_FORMAT, host, "support"),
                String.format(WEB_VIEW_URL_FORMAT, host, "inquiry"),
                String.format(WEB_VIEW_URL_FORMAT, host, "setting"),
                String.format(WEB_VIEW_URL_FORMAT, host, "invite"),
                String.format(WEB_VIEW_URL_FORMAT, host, "point"));
    }

    public static WebViewPages getWebViewTitleConfig() {
        return new WebViewPages("プロフィール", "サポート", "お問い合わせ", "設定", "招待", "ポイント");
    }

    /**
     * サンドボックスモードを環境より優先してホストを選ぶ
     */
    private static String getHost(String host) {
        // Mode is checked before environment. Sandbox with environment dev gives the sbx- prefix,
        // release with dev gives dev-, and prod, null or any other environment leaves the host
        // unchanged.
        String mode = SETTINGS.getDevelopmentMode();
        if ("sandbox".equals(mode) || "guest_sandbox".equals(mode)) {
            return "sbx-" + host;
        } else if ("dev".equals(SETTINGS.getEnvironment())) {
            return "dev-" + host;
        } else if ("stg".equals(SETTINGS.getEnvironment())) {
            return "stg-" + host;
        }
        return host;
    }

    /**
     * ソーシャルAPIの接続先
     */
    public static final class SocialApiEndpoints {
        private final String host;

        SocialApiEndpoints(String host) {
            this.host = host;
        }

        public String getHost() {
            return host;
        }
    }

    /**
     * WebView画面ごとの値(URLまたはタイトル)
     */
    public static final class WebViewPages {
        private final String profile;
        private final String support;
        private final String inquiry;
        private final String setting;
        private final String invite;
        private final String point;

        /**
         * The argument order decides which value each getter returns; both factories above rely on
         * it.
         */
        WebViewPages(String profile, String support, String inquiry, String setting, String invite, String point) {
            this.profile = profile;
            this.support = support;
            this.inquiry = inquiry;
            this.setting = setting;
            this.invite = invite;
            this.point = point;
        }

        public String getProfile() {
            return profile;
        }

        public String getSupport() {
            return support;
        }

        public String getInquiry() {
            return inquiry;
        }

        public String getSetting() {
            return setting;
        }

        public String getInvite() {
            return invite;
        }

        public String getPoint() {
            return point;
        }
    }
}
