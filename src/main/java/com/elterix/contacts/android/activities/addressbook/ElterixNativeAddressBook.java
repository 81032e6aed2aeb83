/*
 * Collects contacts into one JSON document, a native_address_book object holding source and a
 * contacts array. addContact appends each contact's own JSON object, so later edits to that
 * contact still show, and getContactBlob serializes the whole tree with two-space indentation.
 */
package com.elterix.contacts.android.activities.addressbook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ElterixNativeAddressBook
{
	JSONArray contactArray				= null;
	JSONObject nativeAddressBookBlob	= null;
	JSONObject nativeAddressBookElements= null;

	public ElterixNativeAddressBook(String source)
	{
		contactArray 					= new JSONArray();
		nativeAddressBookBlob 			= new JSONObject();
		nativeAddressBookElements 		= new JSONObject();
		try
		{		
			nativeAddressBookBlob.put("native_address_book",nativeAddressBookElements);
			nativeAddressBookElements.put("source",source);
		
			nativeAddressBookElements.put("contacts",contactArray);
		} catch ( JSONException e)
		{
			e.printStackTrace();
		}

	}

	public void addContact(ElterixContact contact) throws JSONException
	{
		contactArray.put(contact.getData());
	}

	public String getContactBlob() throws JSONException
	{
		return nativeAddressBookBlob.toString(2);
	}
	
}
