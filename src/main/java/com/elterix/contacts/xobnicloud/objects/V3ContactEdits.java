/*
 * Wraps an array of contact edits under the JSON key "user_edits"; the argument constructor stores
 * the given array through the setter, and the empty one serves Jackson.
 */
package com.elterix.contacts.xobnicloud.objects;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 
 * Collection of user-edits for the ElterixCloud service.
 */
public class V3ContactEdits {
	public V3ContactEdits(V3ContactEdit[] userEdits) {
    	this.setUserEdits(userEdits);
    }
    
    public V3ContactEdits() { }

	private V3ContactEdit[] mUserEdits;
	
	@JsonProperty("user_edits")
	public void setUserEdits(V3ContactEdit[] userEdits) {
    	this.mUserEdits = userEdits;
    }
	
	@JsonProperty("user_edits")
	public V3ContactEdit[] getUserEdits() {
		return this.mUserEdits;
	}
}
