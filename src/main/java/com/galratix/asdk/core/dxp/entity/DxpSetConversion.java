/*
 * Result of setting a conversion: one isConfigured flag, which is false when the key is absent.
 */
package com.galratix.asdk.core.dxp.entity;

import com.google.gson.annotations.SerializedName;

/**
 * コンバージョン設定結果
 */
public class DxpSetConversion extends DxpApiResult {
	

	@SerializedName("isConfigured") private boolean isConfigured;

	public boolean isConfigured() {
		return isConfigured;
	}

}
