/*
 * Base for parsed API responses. Gson fills a status string and an optional error object from the
 * JSON keys result and error, and each subclass adds its own payload fields.
 */
package com.galratix.asdk.core.dxp.entity;

import com.google.gson.annotations.SerializedName;

public class DxpApiResult {
	
	private static final String RESULT_OK = "OK";
	
	@SerializedName("result") private String result;
	
	@SerializedName("error") private DxpError error;
	
	/**
	 * DxPProcessStatus
	 */
	public boolean isSuccess() {
		// Only the exact, case-sensitive string OK counts as success. A missing result stays null
		// and gives false without throwing, because the constant is the receiver.
		return RESULT_OK.equals(result);
	}
	
	public String getResult() {
		return result;
	}
	
	public DxpError getError(){
		return error;
	}
	
	/**
	 * DxPError
	 */
	public class DxpError{
		
		@SerializedName("error_code") private String errorCode;
		@SerializedName("error_message") private String errorMsg;
		public String getErrorCode() {
			return errorCode;
		}
		public String getErrorMsg() {
			return errorMsg;
		}
	}
}
