/*
 * Turns one call log row into a value object whose fields are fixed at construction. fromCursor
 * reads each Calls column from the cursor's current row through CursorUtils with a fallback value.
 * It then converts the millisecond date to a Date and the integer type to CallType before handing
 * everything to the private constructor.
 */
package com.elterix.contacts.android.provider;

import android.database.Cursor;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import com.elterix.contacts.android.util.CursorUtils;

import java.util.Date;

public class CallDTO {
    private final String mName;
    private final String mNumberLabel;
    private final String mNumberType;
    private final Date mDate;
    private final long mDuration;
    private final boolean mNewCall;
    private final String mNumber;
    private final CallType mCallType;

    /**
     * Platform call kinds reduced to three, with UNKNOWN as the catch-all.
     */
    public enum CallType {
        INCOMING, OUTGOING, MISSED, UNKNOWN;
    }

    private CallDTO(String name, String numberLabel, String numberType, Date date, long duration, boolean newCall, String number, CallType callType) {
        mName = name;
        mNumberLabel = numberLabel;
        mNumberType = numberType;
        mDate = date;
        mDuration = duration;
        mNewCall = newCall;
        mNumber = number;
        mCallType = callType;
    }

    public static CallDTO fromCursor(Cursor cursor){
        String name = CursorUtils.getStringFromCursorOrDefault(cursor, CallLog.Calls.CACHED_NAME, null);
        String numberLabel = CursorUtils.getStringFromCursorOrDefault(cursor, CallLog.Calls.CACHED_NUMBER_LABEL, null);
        String numberType = CursorUtils.getStringFromCursorOrDefault(cursor, CallLog.Calls.CACHED_NUMBER_TYPE, null);
        // A fallback of 0 milliseconds gives a Date at the Unix epoch rather than null.
        Date date = new Date(CursorUtils.getLongFromCursorOrDefault(cursor, Calls.DATE, 0));
        long duration = CursorUtils.getLongFromCursorOrDefault(cursor, Calls.DURATION, 0);
        boolean newCall = CursorUtils.getBooleanFromCursorOrDefault(cursor, Calls.NEW, false);
        String number = CursorUtils.getStringFromCursorOrDefault(cursor, Calls.NUMBER, null);
        // The fallback 0 matches none of the incoming, outgoing or missed constants, so it maps to
        // UNKNOWN.
        CallType type = getCallTypeFromInt(CursorUtils.getIntFromCursorOrDefault(cursor, Calls.TYPE, 0));

        return new CallDTO(name, numberLabel, numberType, date, duration, newCall, number, type);
    }
    
    public String getName() {
        return mName;
    }

    public String getNumberLabel() {
        return mNumberLabel;
    }

    public String getNumberType() {
        return mNumberType;
    }

    public Date getDate() {
        return mDate;
    }

    public long getDuration() {
        return mDuration;
    }

    public boolean isNewCall() {
        return mNewCall;
    }

    public String getNumber() {
        return mNumber;
    }

    public CallType getCallType() {
        return mCallType;
    }

    /**
     * Any int other than the incoming, outgoing and missed constants falls through the switch and
     * keeps UNKNOWN.
     */
    private static CallType getCallTypeFromInt(int type) {
        CallType callType = CallType.UNKNOWN;
        switch (type) {
        case Calls.INCOMING_TYPE:
            callType = CallType.INCOMING;
            break;
        case Calls.OUTGOING_TYPE:
            callType = CallType.OUTGOING;
            break;
        case Calls.MISSED_TYPE:
            callType = CallType.MISSED;
            break;
        }

        return callType;
    }
}
