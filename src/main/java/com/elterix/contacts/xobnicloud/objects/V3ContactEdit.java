/*
 * Describes one user edit to a contact for sending to the cloud service, with each annotated
 * accessor binding a snake_case JSON key. An edit names the contact by id, can set attributes as a
 * key-to-value map, can add endpoints as id and type pairs, and can exclude endpoints given only
 * as strings.
 */
package com.elterix.contacts.xobnicloud.objects;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class V3ContactEdit 
{
	private String mId;
	/**
	 * Map keys are unique, so one edit can carry at most one value per attribute key.
	 */
	private Map<String, String> mAttributes;
	private IncludeEndpoint[] mIncludeEndpoints; 
	private String[] mExcludeEndpoints; 

    public static class IncludeEndpoint
    {
    	private String mId;
    	private String mType;
    	
    	/**
    	 * The no-argument constructor lets Jackson create the object before it calls the setters
    	 * when reading JSON.
    	 */
    	public IncludeEndpoint()
    	{
    		
    	}
    	
		/**
		 * Routes through the setters, so both fields take exactly the given values, nulls
		 * included.
		 */
		public IncludeEndpoint(String id, String type)
    	{
    		this.setId(id);
    		this.setType(type);
    	}
    	
        @JsonProperty("id")
        public String getId() 
        {
        	return mId;
        }
        
        @JsonProperty("id")
        public void setId(String id)
        {
            this.mId = id;
        }
        
        @JsonProperty("type")
        public String getType() 
        {
        	return mType;
        }
        
        @JsonProperty("type")
        public void setType(String type) 
        {
    		this.mType = type;
        }
    }

    @JsonProperty("id")
    public String getId() 
    {
    	return mId;
    }

    @JsonProperty("attributes")
    public Map<String, String> getAttributes()
    {
    	return mAttributes;
    }

    @JsonProperty("include_endpoints")
    public IncludeEndpoint[] getIncludeEndpoints()
    {
    	return mIncludeEndpoints;
    }

    @JsonProperty("exclude_endpoints")
    public String[] getExcludeEndpoints()
    {
    	return mExcludeEndpoints;
    }

    @JsonProperty("id")
    public void setId(String id) 
    {
    	this.mId = id;
    }

    @JsonProperty("attributes")
    public void setAttributes(Map<String, String> attributes)
    {
    	this.mAttributes = attributes;
    }
    
    @JsonProperty("include_endpoints")
    public void setIncludeEndpoints(IncludeEndpoint[] includeEndpoints)
    {
    	this.mIncludeEndpoints = includeEndpoints;
    }

    @JsonProperty("exclude_endpoints")
    public void setExcludeEndpoints(String[] excludeEndpoints)
    {
    	this.mExcludeEndpoints = excludeEndpoints;
    }
}
