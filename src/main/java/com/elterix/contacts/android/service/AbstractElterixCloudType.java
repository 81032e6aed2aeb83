package com.elterix.contacts.android.service;

/**
 * Base of the cloud types that belong to one contact.
 */
public abstract class AbstractElterixCloudType implements ElterixCloudType {
	protected final String mGuid;

	protected AbstractElterixCloudType(String guid) {
		mGuid = guid;
	}
}
