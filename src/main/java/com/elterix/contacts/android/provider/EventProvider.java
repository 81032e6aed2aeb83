/*
 * Declares an empty class with no fields or methods.
 */
package com.elterix.contacts.android.provider;

public class EventProvider {
}
