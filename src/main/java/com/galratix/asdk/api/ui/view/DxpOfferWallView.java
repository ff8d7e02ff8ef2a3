package com.galratix.asdk.api.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.dxp.util.DxpUtil;
import com.galratix.asdk.core.dxp.view.DxpWebViewActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * DxpOfferWallView.<br/>
 * 
 */
public class DxpOfferWallView extends ImageButton implements View.OnClickListener {

    // ---------------------------
    // 定数
    // ---------------------------
    /** ログ用のタグ */
    private static final String TAG = "com.galratix.asdk.api.ui.view";

    /** Windowモード */
    public static final int SHOW_TYPE_WINDOW = 0;

    /** ダイアログ表示モード */
    public static final int SHOW_TYPE_DIALOG = 1;

    /** ボタンのコントロール解除までの時間(連打対応) */
    private static final int BUTTON_CONTROL_TIME = 1000;

    // ---------------------------
    // フィールド
    // ---------------------------

    /**
     * 表示モード.<br/>
     * [補足]<br/>
     * SHOW_TYPE_WINDOW or SHOW_TYPE_DIALOG のいずれか.<br/>
     */
    private int mShowType;

    /** コンテキスト */
    private Context mContext;

    /**
     * 表示モード指定用アノテーション.<br/>
     * CLASS保持のため実行時には参照されない.<br/>
     */
    @Retention(RetentionPolicy.CLASS)
    public @interface ShowType {}

    // ---------------------------
    // コンストラクタ
    // ---------------------------
    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     */
    public DxpOfferWallView(Context context) {
        // Without attributes mShowType keeps the int default 0, which is SHOW_TYPE_WINDOW.
        super(context);
        initialize(context, null);
    }

    public DxpOfferWallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public DxpOfferWallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    /**
     * 初期化処理
     * 
     * @param context コンテキスト
     * @param attrs 属性郡
     */
    private void initialize(Context context, AttributeSet attrs)
    {
        mContext = context;
        if (attrs != null) {
            // DxpOfferWallView属性を取得
            // A styleable is no resource that getIdentifier can find, so the DxpOfferWallView
            // styleable is built from its one attribute, showType, looked up by name.
            TypedArray array = context.obtainStyledAttributes(attrs, new int[] {context.getResources()
                        .getIdentifier("showType", "attr", context.getPackageName())});
            // The mode falls back to SHOW_TYPE_WINDOW when the attribute is not set. The TypedArray
            // must be recycled after reading.
            mShowType = array.getInteger(0, SHOW_TYPE_WINDOW);
            // 後始末
            array.recycle();
        }

        // クリックリスナ設定
        this.setOnClickListener(this);
    }

    // ---------------------------
    // public
    // ---------------------------

    /**
     * イベントハンドラ
     * 
     * @param view クリックされたView
     */
    @Override
    public void onClick(final View view) {
        // クリックを一時的に無効化
        view.setEnabled(false);
        // Re-enables the button 1000 ms later, so double taps within that time open only one
        // screen.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "#### DxpOfferWallView　Enable");
                view.setEnabled(true);
            }
        }, BUTTON_CONTROL_TIME);

        switch (mShowType) {
            case SHOW_TYPE_WINDOW:
                Log.d(TAG, "#### DxpOfferWallView onClick(SHOW_TYPE_WINDOW)");
                Intent intent = new Intent();
                intent.setClass(mContext, DxpWebViewActivity.class);
                // Started without FLAG_ACTIVITY_NEW_TASK, so mContext must be an Activity context.
                mContext.startActivity(intent);
                break;

            case SHOW_TYPE_DIALOG:
                Log.d(TAG, "#### DxpOfferWallView onClick(SHOW_TYPE_DIALOG)");
                DxpUtil.showOfferWallDialog(mContext);
                break;

            // Any other value does nothing, though the button is still disabled for a second.
            default:
                break;
        }
    }

    /**
     * 表示モードを設定する.
     *
     * @param showType 表示モード( SHOW_TYPE_WINDOW or SHOW_TYPE_DIALOG のいずれか).
     */
    public void setShowType(@ShowType int showType) {
        // ShowType has CLASS retention and no value check, so any int is accepted here. Values
        // other than 0 and 1 make clicks do nothing.
        this.mShowType = showType;
    }

}
