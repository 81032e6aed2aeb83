/*
 * Builds an event holder from a calendar cursor row, but the row is only written to the log and
 * the event name stays null until setmEventName is called.
 */
package com.elterix.contacts.android.provider;

import android.database.Cursor;
import android.util.Log;

public class CalendarDTO {
    private String mEventName;



    private CalendarDTO() {
    }

    public static CalendarDTO fromCursor(Cursor c){
    	CalendarDTO thisInstance = new CalendarDTO();
        
        
        for (int i = 0; i < c.getColumnCount(); i++) {
            Log.i("Elterix", c.getColumnName(i) + "=" + c.getString(i));
        }

        
        return thisInstance;
    }
    
    public String getmEventName() {
        return mEventName;
    }

    public void setmEventName(String mEventName) {
        this.mEventName = mEventName;
    }
	

}
