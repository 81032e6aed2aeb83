package com.elterix.contacts.android.service;

/**
 *	Provides the unique interface type for classes who want
 *	to be a cloud type using generics.
 */
public interface ElterixCloudType {
}
