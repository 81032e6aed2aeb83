package com.elterix.contacts.xobnicloud.objects;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 
 * This class represents the collection of jobs which ElterixCloud returns in a job status response.
 */
public class JobsStatusResponse 
{
	/**
	 * Keyed by the names inside the "jobs" object. Null when the response has no "jobs" key.
	 */
	private Map<String,Job> mJobs;
	
	@JsonProperty("jobs")
	public Map<String,Job> getJobs() 
	{
		return mJobs;
	}
	
	@JsonProperty("jobs")
	public void setJobs(Map<String,Job> jobs) 
	{
		this.mJobs = jobs;
	}
}
