/*
 * Holds a contact's email items together with description, origin and date metadata. Each
 * EmailItem carries one message: its sender, its To and Cc recipients as name/SMTP pairs, and its
 * guid, title, description, origin and date. Items are appended through the package-private
 * addItem into a Vector. getTitle derives a count label from the list size.
 */
package com.elterix.contacts.android.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class ElterixCloudEmail extends AbstractElterixCloudType {
	
	private String description = null;
	private String origin = null;
	private Date mDate = null;
	/**
	 * Starts with capacity 0 and grows on each add. getList returns this list itself, so changes
	 * made by callers show up here.
	 */
	private List<EmailItem> itemList = new Vector<EmailItem>(0);

    public static class NameAndSmtp {
        private final String mName;
        private final String mSmtp;
        public NameAndSmtp(String name, String smtp) {
            mName = name;
            mSmtp = smtp;
        }
        public String getName() { return mName; }
        public String getSmtp() { return mSmtp; }
    }

    public static class EmailItem {

        private List<NameAndSmtp> mCc;
        private List<NameAndSmtp> mTo;
        private NameAndSmtp mSender;

        private long mDateLong;

		private String guid = null;
		private String title = null;
		private String description = null;
		private String origin = null;

		private String pubdate = null;
		private Date mDate = null;

		public void setSender(NameAndSmtp sender) {
			mSender = sender;
		}

		public void setToRecipients(List<NameAndSmtp> to) {
			mTo = to;
		}

		public void setCcRecipients(List<NameAndSmtp> cc) {
			mCc = cc;
		}

		public void setGUID(String value) {
			guid = value;
		}

		public void setTitle(String value) {

			title = value;
		}

		public void setDescription(String value) {
			description = value;
		}

		public void setOrigin(String value) {
			origin = value;
		}


		/**
		 * Private, so pubdate is written only by setDate.
		 */
		private void setPubdate(String value) {
			pubdate = value;
		}

		/**
		 * Also builds the display string pubdate with the pattern "d MMM, yyyy": day without
		 * padding, abbreviated month name (default locale), a comma, then a four-digit year.
		 */
		public void setDate(Date date) {
			mDate = date;
			DateFormat df = new SimpleDateFormat("d MMM, yyyy");
			setPubdate(df.format(date));
		}

	    /**
	     * Stored separately from mDate; setting one does not update the other.
	     */
	    public void setDateLong(long dateLong) {
		    mDateLong = dateLong;
	    }

        public long getDateLong(){ return mDateLong; }

		public String getTitle(){
			return title;
		}

		public String getDescription(){
			return description;
		}

		public String getOrigin() {
			return origin;
		}
		
		public String getGUID() {
			return guid;
		}

		public Date getDate() {
			return mDate;
		}

        public NameAndSmtp getSender() {
            return mSender;
        }

        public List<NameAndSmtp> getToRecipients() { return mTo; }

        public List<NameAndSmtp> getCcRecipients() { return mCc; }

		/**
		 * Returns the title, so this is null until setTitle is called.
		 */
		@Override
		public String toString() {
			return title;
		}		
	}
	
	public ElterixCloudEmail(String guid) {
		super(guid);
	}
	
	void addItem(EmailItem item){
		itemList.add(item);
	}
	
	/**
	 * Throws IndexOutOfBoundsException unless location is between 0 and size minus 1.
	 */
	public EmailItem getItem(int location) {
		return itemList.get(location);
	}
	
	public List<EmailItem> getList() {
		return itemList;
	}
	
	public void setDescription(String value) {
		description = value;
	}

	public void setOrigin(String value) {
		origin = value;
	}

	public void setDate(Date date) {
		mDate = date;
	}
	
	/**
	 * Derived from the item count, not stored; for example, three items give "Showing 3 emails".
	 */
	public String getTitle(){
		return "Showing " + itemList.size() + " emails";
	}
	
	public String getDescription() { 
		return description;
	}
	
	public String getOrigin(){
		return origin;
	}
	
	public Date getDate() {
		return mDate;
	}

}
