/*
 * Holds one recipient for composing: a contact, the email address chosen for it, and a To, Cc or
 * Bcc type that starts as To. AddresseeDialog changes the address and type in place.
 */
package com.elterix.contacts.android.activities.multicompose;

import com.elterix.contacts.android.provider.ContactDTO;

public class Addressee
{
    public enum Type
    {
        TO,
        CC,
        BCC
    }

    public Addressee(ContactDTO contact, String smtpAddress)
    {
        mContact = contact;
        mSmtpAddress = smtpAddress;
        mAddresseeType = Type.TO;
    }

    public void setSmtpAddress(String smtpAddress)
    {
        mSmtpAddress = smtpAddress;
    }

    public String getSmtpAddress()
    {
        return mSmtpAddress;
    }

    public ContactDTO getContact()
    {
        return mContact;
    }

    /**
     * Reads the guid from the contact, so a null contact here throws NullPointerException.
     */
    public String getContactGuid()
    {
        return mContact.getGuid();
    }

    public void setAddresseeType(Type addresseeType)
    {
        mAddresseeType = addresseeType;
    }

    public Type getAddresseeType()
    {
        return mAddresseeType;
    }


    private final ContactDTO mContact;
    private Type mAddresseeType;
    private String mSmtpAddress;
}
