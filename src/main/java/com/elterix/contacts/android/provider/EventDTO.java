/*
 * Holds one calendar event read from a calendar cursor, together with its attendees keyed by email
 * address. fromCursor fills the event fields first. addAttendeesByEmails then adds one attendee
 * per distinct email and flags the organizer. updateEventWithContacts links each attendee to a
 * contact whose emails include it and flags the one matching the self contact. The getters read
 * these results back and can leave out the attendee who is both organizer and self.
 */
package com.elterix.contacts.android.provider;

import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EventDTO {
    private String mEventName;
    private long mBegin;
    private long mEnd;
    private boolean mAllDay;
    private long mEventId;
    private String mEventOrganizer;
    private String mLocation;
    private String mDescription;

    /**
     * Both collections hold the same attendee objects: the map gives lookup and duplicate checks
     * by email, and the list keeps the order of adding.
     */
    private HashMap<String,EventAttendee> emailsToEventAttendee = new HashMap<String, EventAttendee>();
    private List<EventAttendee> attendees = new LinkedList<EventAttendee>();

    private EventDTO(){};

    /**
     * Reads each field by column name from the current row, so the cursor must be on a row and
     * include every column read below; getColumnIndex gives -1 for a missing column.
     */
    public static EventDTO fromCursor(Cursor c) {
        EventDTO thisInstance = new EventDTO();
        int index = c.getColumnIndex(CalendarContract.Events.TITLE);
        thisInstance.setmEventName(c.getString(index));

        index = c.getColumnIndex(CalendarContract.Instances.BEGIN);
        thisInstance.setmBegin(c.getLong(index));

        index = c.getColumnIndex(CalendarContract.Instances.END);
        thisInstance.setmEnd(c.getLong(index));

        index = c.getColumnIndex(CalendarContract.Instances.ALL_DAY);
        // Any text other than 0 counts as all-day: 1 gives true and 0 gives false, while a null
        // value makes equals throw NullPointerException.
        thisInstance.setmAllDay(!c.getString(index).equals("0"));

        index = c.getColumnIndex(CalendarContract.Instances.EVENT_ID);
        thisInstance.setmEventId(c.getLong(index));

        index = c.getColumnIndex(CalendarContract.Events.ORGANIZER);
        // The organizer must be set before addAttendeesByEmails, because that method compares each
        // email against it.
        thisInstance.setmEventOrganizer(c.getString(index));

        index = c.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
        thisInstance.setmLocation(c.getString(index));

        index = c.getColumnIndex(CalendarContract.Events.DESCRIPTION);
        thisInstance.setmDescription(c.getString(index));


        return thisInstance;
    }

    public long getmBegin() {
        return mBegin;
    }

    public void setmBegin(long mBegin) {
        this.mBegin = mBegin;
    }

    public long getmEnd() {
        return mEnd;
    }

    public void setmEnd(long mEnd) {
        this.mEnd = mEnd;
    }

    public String getmEventName() {
        return mEventName;
    }

    public void setmEventName(String mEventName) {
        this.mEventName = mEventName;
    }

    public boolean ismAllDay() {
        return mAllDay;
    }

    public long getmEventId() {
        return mEventId;
    }

    public void setmEventId(long mEventId) {
        this.mEventId = mEventId;
    }

    public void setmAllDay(boolean mAllDay) {
        this.mAllDay = mAllDay;
    }


    /**
     * Only the outer class sets these fields: the email and organizer flag when an attendee is
     * added, and the contact and self flag during contact matching.
     */
    static public final class EventAttendee {
        String emailAddress;
        ContactDTO theContact;
        boolean isOrganizer;
        boolean isSelf;

        public String getEmailAddress() {
            return emailAddress;
        }

        public ContactDTO getContact() {
            return theContact;
        }

        public boolean getIsOrganizer() {
            return isOrganizer;
        }

        public boolean getIsSelf() {
            return isSelf;
        }
    }

    /**
     * Emails already present are skipped, so adding [a, b] and then [b, c] gives attendees a, b,
     * c. The organizer flag uses exact, case-sensitive equality with the organizer.
     */
    public void addAttendeesByEmails(List<String> emails) {
        for (String email : emails) {
            if (!emailsToEventAttendee.containsKey(email)) {
                EventAttendee oneAttendee = new EventAttendee();
                oneAttendee.emailAddress = email;
                if (email.equals(mEventOrganizer)) {
                    oneAttendee.isOrganizer = true;
                } else {
                    oneAttendee.isOrganizer = false;
                }
                attendees.add(oneAttendee);
                emailsToEventAttendee.put(oneAttendee.emailAddress, oneAttendee);
            }
        }
    }

    public List<EventAttendee> getAttendees() {
        return attendees;
    }

    public String getmEventOrganizer() {
        return mEventOrganizer;
    }

    public void setmEventOrganizer(String mEventOrganizer) {
        this.mEventOrganizer = mEventOrganizer;
    }

    public String getmLocation() {
        return mLocation;
    }

    public void setmLocation(String mLocation) {
        this.mLocation = mLocation;
    }

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    /**
     * For each email of each contact that matches an attendee, the attendee takes that contact, so
     * if several contacts share an email the last one in the list wins. isSelf is set by guid
     * equality with selfContact and stays unchanged when selfContact is null.
     */
    public void updateEventWithContacts(List<ContactDTO> contactList, ContactDTO selfContact) {
        for (ContactDTO oneContact : contactList) {
            for (String emailAddress : oneContact.getEmails()) {
                if (emailsToEventAttendee.containsKey(emailAddress)) {
                    EventAttendee theAttendee = emailsToEventAttendee.get(emailAddress);
                    theAttendee.theContact = oneContact;

                    if (selfContact != null) {
                        if (oneContact.getGuid().equals(selfContact.getGuid())) {
                            theAttendee.isSelf = true;
                        } else {
                            theAttendee.isSelf = false;
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns a new list of the emails in the order the attendees were added.
     */
    public List<String> getAttendeesEmail() {
        List<String> allEmails = new LinkedList<String>();

        for (EventAttendee oneAttendee : attendees) {
            allEmails.add(oneAttendee.emailAddress);
        }
        return allEmails;
    }

    /**
     * Attendees with no linked contact are always skipped. When includeSelfOrganizer is false,
     * only an attendee who is both organizer and self is dropped; a self attendee who is not the
     * organizer is kept.
     */
    public List<ContactDTO> getAttendeesContacts(boolean includeSelfOrganizer) {
        List<ContactDTO> allContacts = new LinkedList<ContactDTO>();

        for (EventAttendee oneAttendee : attendees) {
            if (oneAttendee.theContact != null) {
                if (includeSelfOrganizer == true || (!(oneAttendee.isOrganizer && oneAttendee.isSelf))) {
                    allContacts.add(oneAttendee.theContact);
                }
            }
        }
        return allContacts;
    }
}
