/*
 * Keeps calendar events in a static map keyed by event id, so every instance shares one cache;
 * lookups of unknown ids return null.
 */
package com.elterix.contacts.android.provider;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CalendarProvider {

    private static ConcurrentHashMap<Long, EventDTO> calendarCache = new ConcurrentHashMap<Long, EventDTO>();

    public void updateEvents(List<EventDTO> allEvents){
    	for(EventDTO currentEvent : allEvents){
    		calendarCache.put(currentEvent.getmEventId(), currentEvent);
    	}    	
    }
    
    public EventDTO getEventByEventId(long eventId){
    	return calendarCache.get(eventId);    	
    }
    
}
