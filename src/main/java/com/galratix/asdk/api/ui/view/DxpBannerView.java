/*
 * Shows a rotating banner: each cycle fades the current image out, fetches new banner info through
 * DxpUtil, loads its image by URL with Volley, fades it in, then waits for the interval the server
 * returned before starting again. All timing runs through one Handler whose pending callbacks
 * stopBannerTimer clears, so window focus pauses and resumes the cycle. The isAnimation flag
 * blocks clicks from fade-out until fade-in ends or a fetch fails. Closing, by the close button or
 * by detaching, sets isShowBanner false for good, since only initialize sets it true.
 */
package com.galratix.asdk.api.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.dxp.connection.DxpApiError;
import com.galratix.asdk.core.dxp.connection.DxpListener;
import com.galratix.asdk.core.dxp.connection.DxpRequestHolder;
import com.galratix.asdk.core.dxp.entity.DxpApiResult;
import com.galratix.asdk.core.dxp.entity.DxpBannerInfo;
import com.galratix.asdk.core.dxp.util.DxpUtil;

/**
 * DxpBannerView.<br/>
 * 
 */
public class DxpBannerView extends LinearLayout implements View.OnClickListener {

    // ---------------------------
    // 定数
    // ---------------------------
    /** ログ用のタグ */
    private static final String TAG = "com.galratix.asdk.api.ui.view";

    /** アニメーション時間 */
    private static final int ANIMATION_DURATION = 500;

    /** バナー再取得インターバル(msec) */
    private static final int BANNER_RETRY_INTERVAL = 5000;

    // ---------------------------
    // フィールド
    // ---------------------------

    /** バナー画像 */
    private NetworkImageView mBannerImage;

    /** バナーアニメーション */
    private int mAnimationDuration;

    /** バナーインターバル */
    private int mBannerInterval;

    /** エラートースト */
    private Toast mErrorToast;

    /** エラートースト表示フラグ */
    private boolean isShowToastFlg = false;

    /** バナー表示フラグ */
    private boolean isShowBanner = true;

    /** アニメーション中フラグ */
    private boolean isAnimation = false;

    /** 現在のバナー情報 */
    private DxpBannerInfo mCurrentBannerInfo;

    /** Handler */
    private Handler mHandler;

    /** コンテキスト */
    private Context mContext;

    // ---------------------------
    // コンストラクタ
    // ---------------------------
    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     */
    public DxpBannerView(Context context) {
        super(context);
        initialize(context, null);
    }

    /**
     * Used when the view is inflated from XML; it runs the same initialize as the one-argument
     * constructor.
     */
    public DxpBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    // ---------------------------
    // public
    // ---------------------------

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Once the banner is closed, focus changes do nothing; losing focus cancels every pending
        // step, and regaining it posts a fresh nextBanner after the current mBannerInterval.
        if (isShowBanner) {
            if (hasWindowFocus) {
                startBannerTimer();
            } else {
                stopBannerTimer();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        Log.d(TAG, "#### onDetachedFromWindow");
        // Detaching closes the banner permanently: isShowBanner stays false and mHandler becomes
        // null, so reattaching the same view does not resume rotation.
        onBannerClose();
    }

    /**
     * イベントハンドラ
     * 
     * @param view クリックされたView
     */
    @Override
    public void onClick(View view) {
        // isAnimation is true from nextBanner's fade-out until loadBannerInfo's post-fade step or
        // retryBanner clears it, so clicks during a change of banner are dropped; the close button
        // is told apart by its id, resolved by name as in initialize.
        if (isAnimation) {
              // アニメーション中はクリック無効
            Log.d(TAG, "#### アニメーション中のためクリック無効");
        } else if (view.getId() == getContext().getResources().getIdentifier("closeBtn", "id", 
                            getContext().getPackageName())) {
                // ×ボタン
            onBannerClose();
        } else {
                // バナー
            Log.d(TAG, "#### DmmBannerButton onClick(Banner)");

            // A click needs loaded banner info and no error toast on screen; isShowingErrorToast
            // also refreshes isShowToastFlg here, which showErrorToast then reads if the request
            // fails.
            if (mCurrentBannerInfo != null && !isShowingErrorToast()) {
            final DxpBannerInfo clickedBannerInfo = mCurrentBannerInfo;
            // The redirect happens only after the click API succeeds; an API error and a network
            // error both just show the toast and open nothing.
            DxpUtil.runBannerClick(
                mContext,
                mCurrentBannerInfo.getClickApiUrl(),
                new DxpListener<DxpApiResult>() {
                    @Override
                    public void onResponse(DxpApiResult response) {
                        Log.d(TAG, "#### バナークリック送信成功");
                        // Forwards to the banner that was clicked, even if it was rotated or closed
                        // since.
                        DxpUtil.forwardBannerItem(mContext, clickedBannerInfo.getRedirectUrl());
                    }

                    @Override
                    public void onErrorResponse(DxpApiError error) {
                        // DxP APIエラー
                        Log.d(TAG, "#### DxP APIエラー");
                        showErrorToast();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // 通信エラー
                        error.printStackTrace();
                        Log.d(TAG, "#### 通信エラー : " + error.getMessage());
                        showErrorToast();
                    }
                });
                }
            }
    }

    /**
     * バナーを進める.<br/>
     */
    public void nextBanner() {
        Log.d(TAG, "#### DmmBannerButton nextBanner()");
        if (isShowBanner) {
            // Set before the fade-out starts and cleared only in loadBannerInfo's delayed step or
            // in retryBanner.
            isAnimation = true;
            // hiddenAnimation sets mAnimationDuration, which times the fetch below: 0 ms when the
            // banner is not visible, as on the first cycle, otherwise 500 ms so the fetch waits
            // for the fade-out to finish.
            hiddenAnimation();

            // 効果時間経過後、バナー情報の取得、表示
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecked because the banner may have been closed between posting and
                    // running.
                    if (isShowBanner) {
                        // The view stays INVISIBLE while the request is in flight; if it fails,
                        // the view stays hidden and the next hiddenAnimation uses a 0 ms delay.
                        setVisibility(View.INVISIBLE);
                        DxpUtil.runGetBannerInfo(
                            mContext,
                            new DxpListener<DxpBannerInfo>() {
                                @Override
                                public void onResponse(DxpBannerInfo response) {
                                    Log.d(TAG, "#### bannerUrl : " + response.getBannerUrl());
                                    Log.d(TAG, "#### clickApiUrl : " + response.getClickApiUrl());
                                    Log.d(TAG, "#### redirectUrl : " + response.getRedirectUrl());
                                    Log.d(TAG, "#### bannerInterval : " + response.getBannerInterval());
                                    mCurrentBannerInfo = response;
                                    // loadBannerInfo shows the new image and schedules the next
                                    // rotation from this response's bannerInterval.
                                    loadBannerInfo();
                                }

                                @Override
                                public void onErrorResponse(DxpApiError error) {
                                    // DxP APIエラー
                                    Log.d(TAG, "#### DxP APIエラー");
                                    // Both error kinds retry after BANNER_RETRY_INTERVAL (5000 ms)
                                    // instead of a server interval.
                                    retryBanner();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // 通信エラー
                                    error.printStackTrace();
                                    Log.d(TAG, "#### 通信エラー : " + error.getMessage());
                                    retryBanner();
                                }
                            });
                    }
                }
            }, mAnimationDuration);
        }
    }

    /**
     * バナーをクリアする。.<br/>
     */
    public void clearBanner() {
        // With no banner info, onClick ignores taps on the image until a new banner is fetched.
        mCurrentBannerInfo = null;
        if (mBannerImage != null) {
            mBannerImage.setImageDrawable(null);
        }
    }

    /**
     * バナータイマーを開始する。.<br/>
     */
    public void startBannerTimer() {
        Log.d(TAG, "#### DmmBannerButton startBannerTimer() mBannerInterval : " + mBannerInterval);
        // Cancelling first means repeated calls, such as several focus gains, never stack more
        // than the one rotation posted below.
        stopBannerTimer();
        if (isShowBanner) {
            try {
                // Handlerが存在しない場合は生成
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                // The delay is in milliseconds; after the first cycle it comes from the fetched
                // bannerInterval or from the 5000 ms retry value.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isShowBanner) {
                            nextBanner();
                        }
                    }
                }, mBannerInterval);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * バナータイマーを破棄する。.<br/>
     */
    public void stopBannerTimer() {
        Log.d(TAG, "#### DmmBannerButton stopBannerTimer()");
        if (mHandler != null) {
            // Passing null removes all callbacks and messages on this Handler, not just the timer,
            // so a fetch posted by nextBanner and the end-of-fade step posted by loadBannerInfo
            // are cancelled too.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    // /////////////////////////
    // private
    // /////////////////////////
    /**
     * 初期化処理
     * 
     * @param context コンテキスト
     */
    private void initialize(Context context, AttributeSet attr) {
        // ハンドラ
        mContext = context;
        // The no-argument Handler binds to the constructing thread's looper, so every rotation
        // step runs on that thread.
        mHandler = new Handler();

        // レイアウトViewの生成
        LayoutInflater layoutInflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Resources are found by name at runtime, so the host app must package a layout named
        // banner_view holding views with ids bannerImg and closeBtn.
        View layoutView = layoutInflater.inflate(context.getResources().getIdentifier("banner_view", "layout", 
                            context.getPackageName()), this);

        mBannerImage =
            layoutView.findViewById(context.getResources().getIdentifier("bannerImg", "id", 
                            context.getPackageName()));
        mBannerImage.setOnClickListener(this);

        ImageButton closeBtn =
            layoutView.findViewById(context.getResources().getIdentifier("closeBtn", "id", 
                            context.getPackageName()));
        // Both views share this listener; onClick compares the clicked view's id against closeBtn.
        closeBtn.setOnClickListener(this);

        // 初期値を設定
        setVisibility(View.INVISIBLE);
        // An interval of 0 makes the first startBannerTimer call fetch a banner at once.
        mBannerInterval = 0;
        isShowBanner = true;
    }

    /**
     * アニメーション
     */
    private void showAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(ANIMATION_DURATION);
        startAnimation(alphaAnimation);
    }

    /**
     * アニメーション
     */
    private void hiddenAnimation() {
        // A banner that is not on screen has nothing to fade, so nextBanner's delay drops to 0 ms.
        if (getVisibility() != View.VISIBLE) {
            mAnimationDuration = 0;
        } else {
            mAnimationDuration = ANIMATION_DURATION;
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(ANIMATION_DURATION);
            startAnimation(alphaAnimation);
        }
    }
    
        /**
         * LruCacheクラス
         *
         */
    public class LruCacheManager implements ImageLoader.ImageCache {
        private LruCache<String, Bitmap> mMemoryCache;
        
        LruCacheManager() {
            // Sizes are kept in kilobytes: with a 64 MB heap limit, maxMemory is 65536 KB and the
            // cache holds 8192 KB.
            final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
            // use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                // A 320x50 ARGB_8888 bitmap has 1280 row bytes, so it counts 1280 * 50 / 1024 = 62
                // KB after integer division; bitmaps under 1 KB count as 0.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                        // The cache size will be measured in kilobytes rather than number of items.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
        } 
        
        @Override
        public Bitmap getBitmap(String url) {
            return mMemoryCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            mMemoryCache.put(url, bitmap);
        }
    }    

    /**
     * アニメーション中フラグをオフにし、次のバナーリクエストをセット。
     */
    private void loadBannerInfo()
    {
        // A close that happened while the fetch was pending lands here; the view is hidden and no
        // timer is scheduled.
        if (!isShowBanner) {
        setVisibility(View.GONE);
        } else {
        // バナー画像を設定
        ImageLoader loader = new ImageLoader(DxpRequestHolder.newRequestQueue(mContext), new LruCacheManager());
        // A fresh LruCacheManager is built for every load, so cached bitmaps do not carry over
        // between cycles.
        mBannerImage.setImageUrl(mCurrentBannerInfo.getBannerUrl(), loader);
        setVisibility(View.VISIBLE);
        showAnimation();

        // The fade-in lasts ANIMATION_DURATION (500 ms); only after it ends are clicks accepted
        // again and the wait for the server's bannerInterval started.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isAnimation = false;
                mBannerInterval = mCurrentBannerInfo.getBannerInterval();
                startBannerTimer();
            }
        }, ANIMATION_DURATION);
        }
    }

    /**
     * アニメーション中フラグをオフにし、次のバナーリクエストをセット。
     */
    private void retryBanner()
    {
        // Clears the flag set by nextBanner so a failed fetch does not leave clicks blocked; the
        // 5000 ms interval stays in mBannerInterval until a successful load replaces it.
        isAnimation = false;
        mBannerInterval = BANNER_RETRY_INTERVAL;
        startBannerTimer();
    }

    /**
     * エラーToastを表示しているかを判断する.
     *
     * @return true:トースト表示中、false:表示していない
     */
    private boolean isShowingErrorToast() {
        if (mErrorToast != null) {
            // A toast hides itself without a callback, so its window visibility, where it has a
            // view, refreshes the flag that showErrorToast relies on. A text toast has no view
            // from Android 11 on and counts as not showing.
            isShowToastFlg = (mErrorToast.getView() != null
                    && mErrorToast.getView().getWindowVisibility() == View.VISIBLE);
        } else {
            isShowToastFlg = false;
        }

        return isShowToastFlg;
    }

    /**
     * エラー発生を知らせる為のToastを出力します。
     */
    private void showErrorToast()
    {
        // The flag is not refreshed here; it is current only after isShowingErrorToast, which
        // onClick calls before sending the request. The toast is created once and shown again on
        // later errors.
        if (!isShowToastFlg) {
            if (mErrorToast == null) {
                mErrorToast = Toast.makeText(mContext, "通信が不安定です。しばらく経ってから再度試して下さい。", Toast.LENGTH_LONG);
            }
            mErrorToast.show();
            isShowToastFlg = true;
        }
    }

    /**
     * バナーで閉じるボタンが押下された場合の処理<br>
     */
    private void onBannerClose()
    {
        // mHandler is nulled last because stopBannerTimer needs it to cancel pending steps;
        // afterwards the isShowBanner checks in nextBanner, loadBannerInfo and startBannerTimer
        // keep them from reaching it.
        isShowBanner = false;
        setVisibility(View.GONE);
        clearBanner();
        stopBannerTimer();
        mHandler = null;
    }
}
