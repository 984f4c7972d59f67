/*
 * Checked exception that carries a ResultAPI. Its message is the result's errorMessage. The
 * overloads build the ResultAPI from a code and a message or a cause, and getIAPResult hands it
 * back to the catcher.
 */
package com.galvivo.impl.iap;

import com.galvivo.ResultAPI;

public class IAPException extends Exception {
	
	public IAPException(ResultAPI result, Exception e) {
		super(result.errorMessage, e);
		mResult = result;
	}

	public IAPException(ResultAPI result) {
		this(result, null);
	}

	public IAPException(int resultCode, String resultMsg) {
		this(new ResultAPI(resultCode, resultMsg));
	}

	public IAPException(int resultCode, Exception e) {
		// The message is the cause's toString, so a null e throws here.
		this(new ResultAPI(resultCode, e.toString()), e);
	}

	public IAPException(int resultCode, String resultMsg, Exception e) {
		this(new ResultAPI(resultCode, resultMsg), e);
	}

	public ResultAPI getIAPResult() {
		return mResult;
	}

	ResultAPI mResult;
}
