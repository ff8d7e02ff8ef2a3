/*
 * Response that holds the conversion_id value plus the inherited status and error.
 */
package com.galratix.asdk.core.dxp.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Conversion情報
 */
public class DxpConversion extends DxpApiResult {

	@SerializedName("conversion_id") private String conversionId;
	
	public String getConversionId(){
		return conversionId;
	}
}
