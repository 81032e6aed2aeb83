package com.elterix.contacts.android.util;

import com.elterix.contacts.android.service.RequestStatus;

/**
 * Carries a RequestStatus together with an optional payload of type T, so both come back from one
 * call.
 */
public class AsyncTaskResultHolder<T> {
	private RequestStatus mRequestStatus;
	private T payload;
	
	/**
	 * Creates the status with an individual status code
	 * @param actualStatus
	 */
	public AsyncTaskResultHolder(RequestStatus actualStatus) {
		// The payload starts as null; setPayload can add it later.
		this(actualStatus, null);
	}
	
	/**
	 * Creates the status with the payload
	 * @param actualStatus
	 * @param payload
	 */
	public AsyncTaskResultHolder(RequestStatus actualStatus, T payload){
		mRequestStatus = actualStatus;
		this.payload = payload;
	}
	
	/**
	 * Returns request status
	 * @return
	 */
	public RequestStatus getRequestStatus() {
		return mRequestStatus;
	}
	
	/**
	 * Returns payload if it is present
	 * @return
	 */
	public T getPayload() {
		return payload;
	}
	
	/**
	 * Sets the payload
	 * @param object
	 */
	public void setPayload(T object){
		
		this.payload = object;
	}
	
}
