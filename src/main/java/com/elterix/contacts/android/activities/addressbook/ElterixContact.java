/*
 * Builds one contact as a JSON object: simple fields go under fixed keys, and emails and phones
 * are appended as endpoint objects to an array the constructor already stored under "endpoints".
 * Because of that, later additions appear in getData's result without re-attaching the array.
 * Setting a field twice replaces the earlier value.
 */
package com.elterix.contacts.android.activities.addressbook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ElterixContact
{
    JSONObject contactObject=null;
    JSONArray   endPointArray=null;

    public ElterixContact() throws JSONException
    {
        contactObject = new JSONObject();
        endPointArray = new JSONArray();

        contactObject.put("endpoints",endPointArray);

    }

    public JSONObject getData()
    {
        return contactObject;
    }

    public void setName(String name) throws JSONException
    {
        this.contactObject.put("name",name);
    }

    public void setCompany(String company) throws JSONException
    {
        this.contactObject.put("company",company);
    }

    public void setPosition(String position) throws JSONException
    {
        this.contactObject.put("position",position);
    }

    public void setLocalId(String local_id) throws JSONException
    {
        this.contactObject.put("local_id", local_id);
    }

    public void AddEmail(String email,String type) throws JSONException
    {
        JSONObject tempEndpoint = new JSONObject();

        if ( email != null ){
            tempEndpoint.put("id", "smtp:"+email);

            if ( type != null )
               tempEndpoint.put("type",type);

            endPointArray.put(tempEndpoint);
        }
    }

    /**
     * Works like AddEmail but with a "tel:" prefix, so "555" becomes "tel:555".
     */
    public void AddPhone(String phone,String type) throws JSONException
    {
        JSONObject tempEndpoint = new JSONObject();

        if ( phone != null ){
            tempEndpoint.put("id", "tel:"+phone);

            if ( type != null )
               tempEndpoint.put("type",type);

            endPointArray.put(tempEndpoint);
        }
    }

    public void setLocalUpdate(String local_update)  throws JSONException
    {
        contactObject.put("local_update",local_update);
    }

}
