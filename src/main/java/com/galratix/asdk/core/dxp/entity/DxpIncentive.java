/*
 * Incentive grant response. The data key holds a list of entries, and each entry pairs a user id
 * with the app id it came from. The list stays null when the key is absent.
 */
package com.galratix.asdk.core.dxp.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * インセンティブ付与情報
 */
public class DxpIncentive extends DxpApiResult {
	
	@SerializedName("data") private List<DxpIncentiveData> data;
	
	public List<DxpIncentiveData> getData(){
		return data;
	}
	
	/**
	 * インセンティブ付与結果データ
	 */
	public class DxpIncentiveData {
		@SerializedName("userId") private String userId;
		@SerializedName("fromAppId") private String fromAppId;
		
		public String getUserId(){
			return userId;
		}
		
		public String getFromAppId(){
			return fromAppId;
		}
	}
	
 }
