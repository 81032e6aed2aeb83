/*
 * Records a cloud request's outcome: success flag, message, return code and an optional Bundle.
 * onComplete copies the first three from a CloudResult and returns this, so the call can be
 * chained. The predicates classify retCode: isNetworkError also matches 100, and isCriticalError
 * also matches 2 and 5.
 */
package com.elterix.contacts.android.service;

import android.os.Bundle;

import com.elterix.contacts.xobnicloud.ElterixCloud;

public class RequestStatus {
	private boolean isSuccessful;
	private String message;
	private int retCode;
	private Bundle bundle;
	
	public boolean isSuccessful() {
		return isSuccessful;	
	}
	
	public boolean isNetworkError() {
		return ((retCode == ElterixCloud.CloudResult.NETWORK_ERROR) || (retCode == 100));
	}
	
	public boolean isServerBusyError() {
		return ((retCode == ElterixCloud.CloudResult.SERVER_BUSY));
	}
	public boolean isCriticalError() {
		return ((retCode == ElterixCloud.CloudResult.FAILURE) || 
				(retCode == 2) || 
				(retCode == 5));
	}

	public String getMessage() {
		return message;
	}
	
	public void setMessage(String msg) {
		message = msg;
	}
	
	public void setIsSuccessful(boolean success) {
		isSuccessful = success;
	}

    /**
     * Starts unsuccessful, with retCode 0 and null message and bundle, until onComplete or the
     * setters change them.
     */
    public RequestStatus() {
		isSuccessful = false;
	}

	public RequestStatus onComplete (ElterixCloud.CloudResult cr){
        retCode = cr.getRetCode();
		isSuccessful = cr.isSuccessful();
		message = cr.getMessage();
		return this;
	}

	public void setRetCode(int retCode) {
		this.retCode =  retCode;
	}

	public int getRetCode() {
		return retCode;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public Bundle getBundle() {
		return bundle;
	}
}
