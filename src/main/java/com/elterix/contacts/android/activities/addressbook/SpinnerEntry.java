/*
 * Holds what one spinner row shows for a contact: id, photo, name and summary text. All four are
 * set once in the constructor, kept in final fields and read back through plain getters.
 */
package com.elterix.contacts.android.activities.addressbook;

import android.graphics.Bitmap;

public class SpinnerEntry {

	public SpinnerEntry(int contactID, Bitmap contactPhoto, String contactName, String contactSummary)
	{
		this.contactId = contactID;
		this.contactPhoto = contactPhoto;
		this.contactName = contactName;
		this.contactSummary = contactSummary;
	}

	public int getContactId() {
		return contactId;
	}
	
	public Bitmap getContactPhoto() {
		return contactPhoto;
	}
	
	public String getContactName() {
		return contactName;
	}
	
	public String getContactSummary() {
		return contactSummary;
	}
	private final int contactId;
	private final Bitmap contactPhoto;
	private final String contactName;
	private final String contactSummary;
		

}
