package com.elterix.contacts.android.activities;

/**
 * One entry of the login screen's server list: the label shown and the domain stored.
 */
public class DomainSelectionData {
	public final String label;
	public final String value;

	public DomainSelectionData(String label, String value) {
		this.label = label;
		this.value = value;
	}

	@Override
	public String toString() {
		return label;
	}
}
