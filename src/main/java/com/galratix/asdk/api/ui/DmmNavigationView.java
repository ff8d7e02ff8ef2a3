/*
 * A plain FrameLayout subclass whose type lets the SDK find its navigation area; the AttributeSet
 * constructor lets layouts inflate it from XML.
 */
package com.galratix.asdk.api.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * SDKの画面のナビゲーション領域. {@link com.galratix.asdk.core.util.Util#getNavigationView} がビュー階層から探す.
 */
public class DmmNavigationView extends FrameLayout {

    public DmmNavigationView(Context context) {
        super(context);
    }

    public DmmNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
