package com.elterix.contacts.android.provider;

/**
 * Plain holder for a linked profile. Every field is public and starts out null.
 */
public final class Profile
{
    /**
     * This is the unique identifier of the profile.
     */
    public String id = null;

    /**
     * This is the link to the person's profile
     */
    public String profile = null;
    
    /**
     * This is the name of the network to which the profile is linked.
     */
    public String network = null;
    
    /**
     * OPTIONAL: If available, this field contains one email.
     */
    public String email = null;
    
	public Profile(String profileId)
	{
		this.id = profileId;
	}
	
	public Profile()
	{
	}
	
	/**
	 * This is null for a Profile made with the no-argument constructor.
	 */
	@Override
	public String toString()
	{
		return this.id;
	}
}
