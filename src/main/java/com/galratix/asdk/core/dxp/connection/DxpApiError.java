/*
 * Wraps a numeric DXP error code together with a readable message. Both constructors store the
 * code first and then call checkError, which fills in a message only when isEmpty reports the
 * current one empty. The generated text pairs the code with a category label chosen by its code
 * group. Codes are not checked against the constants, and any code with no case, such as 500,
 * still gets the generic "System Error." label.
 */
package com.galratix.asdk.core.dxp.connection;

import com.galratix.asdk.core.sandbox.util.DmmCommonUtil;

/**
 * DXP通信のエラークラス.
 * 
 * @category DXPライブラリ
 */
public class DxpApiError {

	// Internal Error
	public static final int ERROR_INTERNAL = 100;
	
	// Volley Error
	public static final int ERROR_VOLLEY = 101;
	
	// Banner Error
	public static final int ERROR_901001 = 901001;
	public static final int ERROR_901002 = 901002;
	public static final int ERROR_901003 = 901003;
	public static final int ERROR_901004 = 901004;
	public static final int ERROR_901005 = 901005;
	public static final int ERROR_901006 = 901006;
	public static final int ERROR_901007 = 901007;
	
	
	// WallConversion Error
	public static final int ERROR_903001 = 903001;
	public static final int ERROR_903002 = 903002;
	
	// IncentiveConversion Error
	public static final int ERROR_904001 = 904001;
	public static final int ERROR_904002 = 904002;
	
	// Incentive Error
	public static final int ERROR_905001 = 905001;
	public static final int ERROR_905002 = 905002;
	public static final int ERROR_905003 = 905003;
	public static final int ERROR_905004 = 905004;
	
	// Conversion Error
	public static final int ERROR_906001 = 906001;
	public static final int ERROR_906002 = 906002;
	public static final int ERROR_906003 = 906003;
	
	// DXP Common Error
	public static final int ERROR_999999 = 999999;
	
	private int mErrorCode;
	private String mErrorMessage;
	
	/**
	 * Filled with the code and then the category label, so code 905003 produces a message ending
	 * in "Incentive Error.".
	 */
	private static final String ERROR_MESSAGE_FORMAT = "errorCode：%d, message : %s";
	
	/**
	 * 標準コンストラクタ.<br/>
	 * エラーコードからエラーメッセージを自動生成する場合に使用する<br/>
	 * @param errorCode
	 */
	public DxpApiError(int errorCode){
		// The code must be stored before checkError runs, because the formatted message reads
		// mErrorCode rather than the argument.
		mErrorCode = errorCode;
		checkError(mErrorCode);
	}
	
	/**
	 * 拡張コンストラクタ<br/>
	 * エラーメッセージを任意に設定したい場合（空の場合は自動生成）
	 * @param errorCode
	 * @param errorMsg
	 */
	public DxpApiError(int errorCode, String errorMsg){
		mErrorCode = errorCode;
		// Set before checkError so a caller's message is kept; only an empty one is replaced by
		// the generated text.
		mErrorMessage = errorMsg;
		checkError(mErrorCode);
	}
	
	/**
	 * エラーコードの取得
	 * @return エラーコード. 
	 */
	public int getErrorCode(){
		return mErrorCode;
	}

	/**
	 * エラーメッセージの取得<br/>
	 * @return エラーメッセージ. 
	 */
	public String getErrorMessage(){
		return mErrorMessage;
	}

	/**
	 * エラーチェック<br/>
	 * エラーメッセージが空の場合、エラーコードに対するメッセージを設定する
	 */
	private void checkError(int errorCode) {

		if (DmmCommonUtil.isEmpty(mErrorMessage)) {
			// This starting value covers every code that has no case below.
			String defaultErrorMessage = "System Error.";
			switch (errorCode) {
			case ERROR_INTERNAL:
				defaultErrorMessage = "System Error.";
				break;
			case ERROR_VOLLEY:
				defaultErrorMessage = "Volley Error.";
				break;
			// Each group of codes falls through to a single assignment, so all seven banner codes
			// share one label.
			case ERROR_901001:
			case ERROR_901002:
			case ERROR_901003:
			case ERROR_901004:
			case ERROR_901005:
			case ERROR_901006:
			case ERROR_901007:
				defaultErrorMessage = "Banner Error.";
				break;
			case ERROR_903001:
			case ERROR_903002:
				defaultErrorMessage = "WallConversion Error.";
				break;
			case ERROR_904001:
			case ERROR_904002:
				defaultErrorMessage = "IncentiveConversion Error.";
				break;
			case ERROR_905001:
			case ERROR_905002:
			case ERROR_905003:
			case ERROR_905004:
				defaultErrorMessage = "Incentive Error.";
				break;
			case ERROR_906001:
			case ERROR_906002:
			case ERROR_906003:
				defaultErrorMessage = "Conversion Error.";
				break;
			case ERROR_999999:
				defaultErrorMessage = "DXP Common Error.";
				break;
			}

			// For example, new DxpApiError(101) yields a message holding 101 and "Volley Error.".
			mErrorMessage = String.format(ERROR_MESSAGE_FORMAT, this.mErrorCode,
					defaultErrorMessage);
		}
	}
}
