/*
 * An immutable value object for one SMS, filled from a cursor row by one of two factories.
 * fromCursor reads the app database's column names, while fromDeviceCursor reads the device SMS
 * provider's column names and converts its type codes to TYPE_SENT and TYPE_RECEIVED. Getters
 * expose the stored fields.
 */
package com.elterix.contacts.android.provider;

import android.database.Cursor;

import com.elterix.contacts.android.provider.device.DeviceSmsProvider;
import com.elterix.contacts.android.util.CursorUtils;

public class SmsDTO {
	/**
	 * TYPE_RECEIVED is also the fallback passed when the type column cannot be read.
	 */
	public static final int TYPE_RECEIVED = 0;
	public static final int TYPE_SENT = 1;
	
	private final String mId;
	private final String mThreadId;
	/**
	 * Holds the phone column from fromCursor or the address column from fromDeviceCursor;
	 * getAddress returns it.
	 */
	private final String mPhoneNumber;
	private final long mDate;
	private final int mType;
	private final String mBody;
	
	private SmsDTO(
			String id,
			String threadId,
			String phoneNumber,
			long date,
			int type,
			String body) {
		mId = id;
		mThreadId = threadId;
		mPhoneNumber = phoneNumber;
		mDate = date;
		mType = type;
		mBody = body;
	}
	
	/**
	 * Reads the app database columns _id, conversation_id, phone, date, type and body. Each read
	 * passes a fallback: an empty string, 0, or TYPE_RECEIVED.
	 */
	public static SmsDTO fromCursor(Cursor smsCursor) {
		String id = CursorUtils.getStringFromCursorOrDefault(
				smsCursor, "_id", "");
		String threadId = CursorUtils.getStringFromCursorOrDefault(
				smsCursor, "conversation_id", "");
		String phoneNumber = CursorUtils.getStringFromCursorOrDefault(
				smsCursor, "phone", "");
		long date = CursorUtils.getLongFromCursorOrDefault(
				smsCursor, "date", 0);
		int type = CursorUtils.getIntFromCursorOrDefault(
				smsCursor, "type", TYPE_RECEIVED);
		String body = CursorUtils.getStringFromCursorOrDefault(
				smsCursor, "body", "");
		
		SmsDTO dto = new SmsDTO(
				id,
				threadId,
				phoneNumber,
				date,
				type,
				body
				);
		
		return dto;
	}
	
	/**
	 * Returns an {@link SmsDTO} from a {@link Cursor} obtained from the
	 * device's SMS content provider, mapping the device's message types
	 * to {@link #TYPE_RECEIVED} and {@link #TYPE_SENT}.
	 * 
	 * @param deviceSmsCursor Expects a Cursor set to the position of the
	 * 		SMS of interest.
	 * @return A new {@link SmsDTO}.
	 */
	public static SmsDTO fromDeviceCursor(Cursor deviceSmsCursor) {
		String id = CursorUtils.getStringFromCursorOrDefault(
				deviceSmsCursor, "_id", "");
		String threadId = CursorUtils.getStringFromCursorOrDefault(
				deviceSmsCursor, "thread_id", "");
		String phoneNumber = CursorUtils.getStringFromCursorOrDefault(
				deviceSmsCursor, "address", "");
		long date = CursorUtils.getLongFromCursorOrDefault(
				deviceSmsCursor, "date", 0);
		int type = CursorUtils.getIntFromCursorOrDefault(
				deviceSmsCursor, "type", TYPE_RECEIVED);
		// Device type codes other than sent and received are not matched by either case and are
		// stored unchanged, so getType can return values besides 0 and 1.
		switch (type) {
		case DeviceSmsProvider.MESSAGE_TYPE_SENT:
			type = TYPE_SENT;
			break;
		case DeviceSmsProvider.MESSAGE_TYPE_RECEIVED:
			type = TYPE_RECEIVED;
			break;
		}
		String body = CursorUtils.getStringFromCursorOrDefault(
				deviceSmsCursor, "body", "");
		
		SmsDTO dto = new SmsDTO(
				id,
				threadId,
				phoneNumber,
				date,
				type,
				body
				);
		
		return dto;
	}

	public String getId() {
		return mId;
	}

	public String getThreadId() {
		return mThreadId;
	}

	public String getAddress() {
		return mPhoneNumber;
	}

	public long getDate() {
		return mDate;
	}
	
	public int getType() {
		return mType;
	}

	public String getBody() {
		return mBody;
	}
}
