/*
 * Forwards app-start, sign-up and purchase events to the AIADSDK library through a private
 * interface, so the static methods do not depend on which implementation is active.
 * generateInstance installs the implementation, and init creates it on demand before passing the
 * Context along; the other static methods assume it already exists. firstBoot and boot send only
 * when settings report AIAD event ids. signUp and spend send once for each event id configured in
 * settings.
 */
package com.galratix.asdk.api.dmp;

import android.content.Context;
import android.util.Log;

import com.zaltavik.AIADSDK;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.util.Util;

import java.util.List;

/**
 * A class wrapping around AI AD SDK.
 */
public final class AiadSdkWrapper {

    /**
     * Shared by all static methods. It is null until generateInstance runs and again after
     * clearInstance, so init must be called first; otherwise firstBoot, boot, signUp and spend
     * throw NullPointerException.
     */
    private static AiadSdkWrapperBase sAiadSdkWrapperInstance;

    /**
     * Fixed spend event ids that spend sends on every purchase, in addition to the per-title ids
     * from settings.
     */
    private final static long GAME_STORE_COMMON_SPEND_ID = 1474;
    private final static long BROWSER_COMMON_SPEND_ID = 984;

    /**
     * Each method mirrors one static entry point, receiving event ids that the facade has already
     * resolved.
     */
    private interface AiadSdkWrapperBase {

        void init(Context context);

        void firstBoot();

        void boot();

        void signUp(long eventId, String userId);

        void spend(long eventId, String userId, double price);
    }

    /**
     * An instance of real AiadSdkWrapper for use in production only.
     * Accesses method of real AI AD SDK and sends data to AI AD
     */
    private static class AiadSdkWrapperForProductionRelease implements AiadSdkWrapperBase {

        @Override
        public void init(Context context) {
            AIADSDK.init(context);
        }

        @Override
        public void firstBoot() {
            // First boot and ordinary boot pass different id lists from settings to the same
            // AIADSDK.boot call.
            AIADSDK.boot(DmmSdk.getSettings().getFirstBootEventIds());
        }

        @Override
        public void boot() {
            AIADSDK.boot(DmmSdk.getSettings().getBootEventIds());
        }

        @Override
        public void signUp(long eventId, String userId) {
            AIADSDK.signUp(eventId, userId);
        }

        @Override
        public void spend(long eventId, String userId, double price) {
            AIADSDK.spend(eventId, userId, price);
        }
    }

    public static void generateInstance() {
        if (Util.isProductionRelease()) {
            sAiadSdkWrapperInstance = new AiadSdkWrapperForProductionRelease();
        } else {
            sAiadSdkWrapperInstance = new AiadSdkWrapperBase() {
                @Override
                public void init(Context context) {
                    Log.d("AIADSDK", "#### AIAD init(dry run)");
                }

                @Override
                public void firstBoot() {
                    Log.d("AIADSDK", "#### AIAD (first)boot(dry run)");
                }

                @Override
                public void boot() {
                    Log.d("AIADSDK", "#### AIAD boot(dry run)");
                }

                @Override
                public void signUp(long eventId, String userId) {
                    Log.d("AIADSDK", "#### AIAD signUp(dry run), eventId=" + eventId + "memberId=" + userId);
                }

                @Override
                public void spend(long eventId, String userId, double price) {
                    Log.d("AIADSDK", "#### AIAD spend(dry run), eventId=" + eventId + " memberId=" + userId + " amount=" + price);
                }
            };
        }

        // 常に何も行わない実装で上書きする
        sAiadSdkWrapperInstance = new AiadSdkWrapperBase() {
            @Override
            public void init(Context context) {
            }

            @Override
            public void firstBoot() {
            }

            @Override
            public void boot() {
            }

            @Override
            public void signUp(long eventId, String userId) {
            }

            @Override
            public void spend(long eventId, String userId, double price) {
            }
        };
    }

    /**
     * After clearing, the next init builds a fresh instance through generateInstance.
     */
    public static void clearInstance() {
        sAiadSdkWrapperInstance = null;
    }

    public static void init(Context context) {
        // This lazy creation is the only null check in the class, which is why init has to run
        // before the event methods.
        if (sAiadSdkWrapperInstance == null) {
            generateInstance();
        }

        sAiadSdkWrapperInstance.init(context);
    }

    /**
     * アプリ初回起動時にEvent名が first_boot のイベントを流す
     * Sends "first_boot" event name
     */
    public static void firstBoot() {
        // When settings report no AIAD event id, nothing is sent.
        if (DmmSdk.getSettings().isSetAiadEventId()) {
            sAiadSdkWrapperInstance.firstBoot();
        }
    }

    /**
     * アプリ起動時、毎回、Event名が boot のイベントを流す
     * Sends "boot" event name
     */
    public static void boot() {
        if (DmmSdk.getSettings().isSetAiadEventId()) {
            sAiadSdkWrapperInstance.boot();
        }
    }

    /**
     * 会員登録完了時のイベントを流す
     *
     * @param userId アカウントID or アカウントと紐づいたID
     */
    public static void signUp(String userId) {
        // イベントを送信
        List<Long> eventIds = DmmSdk.getSettings().getSignUpEventIds();

        // Calls signUp once per configured id, always with the same userId; an empty list sends
        // nothing.
        for (Long eventId : eventIds) {
            sAiadSdkWrapperInstance.signUp(eventId, userId);
        }
    }

    /**
     * 購入が発生したタイミングで呼び出す
     *
     * @param amount 購入金額
     */
    public static void spend(double amount) {
        // The purchaser id is read from DmmSdkCore settings rather than passed in by the caller.
        String playerId = DmmSdkCore.getSettings().getUserId();
        // 各タイトル別スペントIDで AI AD 経由での購入情報を送信
        List<Long> eventIds = DmmSdk.getSettings().getSpendEventIds();
        // Example: with spend ids [10, 20] in settings, one purchase of 500.0 makes four spend
        // calls, for ids 10 and 20 and then the two common ids, all with amount 500.0.
        for (Long eventId : eventIds) {
            sAiadSdkWrapperInstance.spend(eventId, playerId, amount);
        }

        // ゲーム共通のスペントイベントも送信
        sAiadSdkWrapperInstance.spend(GAME_STORE_COMMON_SPEND_ID, playerId, amount);
        // ブラウザ系共通のスペントイベント
        sAiadSdkWrapperInstance.spend(BROWSER_COMMON_SPEND_ID, playerId, amount);
    }
}
