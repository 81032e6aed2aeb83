package com.elterix.contacts.android.activities.addressbook;

/**
 * One phone number or email address of a device contact, with the label resources of its type
 * and of its kind.
 */
public class ListViewEntry {
	private final String data;
	private final int typeLabelResource;
	private final int kindLabelResource;

	public ListViewEntry(String data, int typeLabelResource, int kindLabelResource) {
		this.data = data;
		this.typeLabelResource = typeLabelResource;
		this.kindLabelResource = kindLabelResource;
	}
}
