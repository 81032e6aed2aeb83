/*
 * Holds one job record as Jackson 1.x reads and writes it: each annotated getter and setter pair
 * binds one JSON key to one private String field, so serialization and deserialization use the
 * same names. Every value, including the times and progress, stays as the raw string from the
 * JSON, with no parsing or checks.
 */
package com.elterix.contacts.xobnicloud.objects;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 
 * This class represents a job tracked by ElterixCloud.
 */
public class Job 
{
	private String mId;
	private String mName;
	private String mStatus;
	/**
	 * Kept as the raw "updated" string; no date format is applied or checked here.
	 */
	private String mUpdatedTime;
	private String mProgress;
	private String mScheduledTime;
	private String mParentJobId;

	@JsonProperty("id")
    public String getId() 
    {
        return mId;
    }

    @JsonProperty("name")
    public String getName() 
    {
    	return mName;
    }

    @JsonProperty("status")
    public String getStatus() 
    {
        return mStatus;
    }
    
    @JsonProperty("updated")
    public String getUpdatedTime() 
    {
        return mUpdatedTime;
    }
    
    @JsonProperty("progress")
    public String getProgress() 
    {
        return mProgress;
    }
    
    @JsonProperty("scheduled")
    public String getScheduledTime() 
    {
        return mScheduledTime;
    }
    
    /**
     * The key is hyphenated, unlike the snake_case keys in the contact classes, so this annotation
     * is what lets it bind to the getter and setter.
     */
    @JsonProperty("parent-job-id")
    public String getParentJobId() 
    {
        return mParentJobId;
    }
    
    @JsonProperty("id")
    public void setId(String id) 
    {
        this.mId = id;
    }

    @JsonProperty("name")
    public void setName(String name) 
    {
    	this.mName = name;
    }
    
    @JsonProperty("status")
    public void setStatus(String status) 
    {
    	this.mStatus = status;
    }

    @JsonProperty("updated")
    public void setUpdatedTime(String updated)
    {
    	this.mUpdatedTime = updated;
    }
        
    @JsonProperty("progress")
    public void setProgress(String progress)
    {
    	this.mProgress = progress;
    }
        
    @JsonProperty("scheduled")
    public void setScheduledTime(String scheduled)
    {
    	this.mScheduledTime = scheduled;
    }
        
    @JsonProperty("parent-job-id")
    public void setParentJobId(String parentJobId)
    {
    	this.mParentJobId = parentJobId;
    }
    
}
