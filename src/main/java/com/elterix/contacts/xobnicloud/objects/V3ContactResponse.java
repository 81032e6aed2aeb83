/*
 * Holds the contacts array of a response, bound by Jackson from the accessor name as "contacts".
 */
package com.elterix.contacts.xobnicloud.objects;

/**
 * 
 * Response holding V3 contacts.
 */
public class V3ContactResponse
{
    private V3Contact[] mContacts;

    public V3Contact[] getContacts()
    {
        return mContacts;
    }
    
    public void setContacts(V3Contact[] contacts)
    {
        this.mContacts = contacts;
    }
}
