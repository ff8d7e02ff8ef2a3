/*
 * Banner response that holds the image URL, the click-report URL, the redirect target and the
 * display time, on top of the inherited status and error.
 */
package com.galratix.asdk.core.dxp.entity;

import com.google.gson.annotations.SerializedName;

/**
 * バナー情報
 */
public class DxpBannerInfo extends DxpApiResult {

	private static final int DEFAULT_BANNER_INTERVAL = 10 * 1000;
	
	@SerializedName("banner_url") private String bannerUrl;
	@SerializedName("click_api_url") private String clickApiUrl;
	@SerializedName("redirect_url") private String redirectUrl;
	@SerializedName("banner_show_time") private int bannerInterval;
	
	public String getBannerUrl(){
		return bannerUrl;
	}
	
	public String getClickApiUrl(){
		return clickApiUrl;
	}
	
	public String getRedirectUrl(){
		return redirectUrl;
	}
	
	/**
	 * The API sends whole seconds and this returns milliseconds, so 5 becomes 5000. A missing or
	 * zero value falls back to 10000 ms.
	 */
	public int getBannerInterval() {
		return bannerInterval == 0 ? DEFAULT_BANNER_INTERVAL : bannerInterval * 1000;
	}
	

}
