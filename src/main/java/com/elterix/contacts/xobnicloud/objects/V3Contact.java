/*
 * Models one contact as the cloud service serves it, built by Jackson 1.x from JSON through its
 * bean getters and setters. Accessors without annotations take their JSON names from the accessor
 * names, so renaming a getter or setter changes the key that is expected. The top-level object
 * nests a Name and a Role, plus arrays of Attribute and Endpoint objects, and each nested piece
 * carries its own source string alongside its value. Excluded endpoints are kept only as plain
 * strings, unlike the structured Endpoint entries.
 */
package com.elterix.contacts.xobnicloud.objects;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 
 * Representation of a contact served to the client from the cloud services.
 */
public class V3Contact 
{
    private String mId;

    /**
     * A primitive int, so a response without this key leaves it at 0 rather than null; the bits
     * are not interpreted here.
     */
    private int mFlags;
    private Name mName;
    private Role mRole;
    private Attribute[] mAttributes;
    private Endpoint[] mEndpoints;
    
    /**
     * The annotation on the field, not on the accessors, is what ties this array to the snake_case
     * key "excluded_endpoints".
     */
    @JsonProperty("excluded_endpoints")
    private String[] mExcludedEndpoints; 

    /**
     * Stored as a primitive long, so an absent value reads as 0; no unit or epoch is applied in
     * this class.
     */
    private long mUpdated;

    public String getId() 
    {
        return mId;
    }
    
    public int getFlags() 
    {
    	return mFlags;
    }

    public Name getName() 
    {
        return mName;
    }

    public Role getRole() 
    {
        return mRole;
    }

    public Attribute[] getAttributes() 
    {
        return mAttributes;
    }

    public Endpoint[] getEndpoints() 
    {
        return mEndpoints;
    }
    
    public String[] getExcludedEndpoints()
    {
        return mExcludedEndpoints;
    }
    
    public long getUpdated() 
    {
    	return mUpdated;
    }

    public void setId(String id)
    {
        this.mId = id;
    }
    
    public void setFlags(int flags)
    {
        this.mFlags = flags;
    }

    public void setName(Name name)
    {
        this.mName = name;
    }
    
    public void setRole(Role role)
    {
        this.mRole = role;
    }
    
    public void setAttributes(Attribute[] attributes)
    {
    	this.mAttributes = attributes;
    }
    
    public void setEndpoints(Endpoint[] endpoints)
    {
    	this.mEndpoints = endpoints;
    }
    
    public void setExcludedEndpoints(String[] excludedEndpoints)
    {
    	this.mExcludedEndpoints = excludedEndpoints;
    }
    
    public void setUpdated(long updated)
    {
    	this.mUpdated = updated;
    }
    
    /**
     * Pairs the name string with a source string; both stay null when the JSON omits them.
     */
    public static class Name 
    {
        private String mName;
    	private String mSource;

    	public String getName() 
        {
            return mName;
        }
        
    	public String getSource() 
        {
    		return mSource;
    	}

        public void setName(String name)
        {
            this.mName = name;
        }

    	public void setSource(String source) 
        {
    		this.mSource = source;
    	}
    }
    
    public static class Role
    {
        private String mPosition;
        private String mCompany;
        private String mSource;
        
        public String getPosition()
        {
            return mPosition;
        }
        
        public void setPosition(String position)
        {
            this.mPosition = position;
        }
        
        public String getCompany()
        {
            return mCompany;
        }
        
        public void setCompany(String company)
        {
            this.mCompany = company;
        }
        
        public String getSource()
        {
            return mSource;
        }
        
        public void setSource(String source)
        {
            this.mSource = source;
        }
    }
    
    /**
     * One key/value string pair with its source; the class places no limit on which keys appear or
     * whether keys repeat across the array.
     */
    public static class Attribute 
    {
    	private String mKey;
    	private String mValue;
    	private String mSource;
        
    	public String getKey() 
    	{
            return mKey;
        }
    	
        public void setKey(String key)
        {
            this.mKey = key;
        }
        
    	public String getValue()
    	{
            return mValue;
        }
    	
    	public void setValue(String value) 
    	{
            this.mValue = value;
        }
    	
    	public String getSource() 
    	{
            return mSource;
        }
        
    	public void setSource(String source) 
    	{
            this.mSource = source;
        }
    }
    
    public static class Endpoint 
    {
        /**
         * Binds the JSON key "ep" to this field, so the endpoint text arrives under a shorter name
         * than its accessors suggest.
         */
        @JsonProperty("ep")
    	private String mEndPoint;
        
    	private String mType;
    	private String mSource;
        
    	public String getEndPoint() 
    	{
            return mEndPoint;
        }
    	
        public void setEndPoint(String endPoint)
        {
            this.mEndPoint = endPoint;
        }
        
    	public String getType()
    	{
            return mType;
        }
    	
    	public void setType(String type) 
    	{
            this.mType = type;
        }
    	
    	public String getSource() 
    	{
            return mSource;
        }
        
    	public void setSource(String source) 
    	{
            this.mSource = source;
        }
    }
}
