/*
 * Declares an empty class with no fields or methods.
 */
package com.elterix.contacts.android.service;

public class ElterixCloudGenericProfile {
}
