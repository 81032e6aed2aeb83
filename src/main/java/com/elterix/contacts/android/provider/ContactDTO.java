/*
 * Holds one contact row read from a cursor. Emails, email scores and phone numbers are kept as the
 * raw comma-separated strings, and each is parsed into a list the first time its getter is called.
 * fromCursor builds a new instance, while replaceContact reloads an existing one from another row
 * and clears the parsed lists so they are rebuilt. Both read columns by name and use a default
 * only when the column is absent. getName falls back to the first email, then the first phone
 * number, when no name is stored.
 */
package com.elterix.contacts.android.provider;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import com.elterix.contacts.android.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactDTO {
    private String mGuid;

    private String mName;
    private double mScore;
    private String mTitle;
    private String mCompany;

    private List<String> mEmails;
    /**
     * Raw CSV strings; the matching lists stay null until first access.
     */
    private String mEmailCSV;
    private String mEmailScoresCSV;

    private List<Float> mEmailScores;
    private String mPhoneNumbersCSV;
    /**
     * Each map has the keys number and type, built from consecutive pairs in mPhoneNumbersCSV.
     */
    private List<HashMap<String, String>> mPhoneNumbers;

    private String mHasPicture;
    private String mPictureUri;

    public static final String CONTACT_DESC = "contact";
    private static final String COMMA = ",";

    public CharArrayBuffer mNameBuffer = null;

    /**
     * Guid used when the cursor has no guid column.
     */
    private static String EMPTY_GUID = "empty";

    // A constructor allowing passing all data to the DTO.
    private ContactDTO(String guid, String name, double score, String title, String company, String emailCSV,
    		String emailScoresCSV, String phoneCSV, String hasPic, String pictureUri) {

    	//Conversion of the CSV strings to arrays is deffered to be done on-demand.
        mGuid = guid;

        mName = name;
        mScore = score;
        mTitle = title;
        mCompany = company;

        // The list fields are left null here so the getters parse these strings on demand.
        mEmailCSV = emailCSV;
        mEmailScoresCSV = emailScoresCSV;

        mPhoneNumbersCSV = phoneCSV;
        mHasPicture = hasPic;
        mPictureUri = pictureUri;
    }

    // TODO: Use it in fromCursor to remove the code duplication
    public void replaceContact(final Cursor contactCursor) {
        // Company is not read here and keeps its previous value.
        mName = getStringFromCursorOrDefault(contactCursor, "name", null);
        mGuid = getStringFromCursorOrDefault(contactCursor, "guid", EMPTY_GUID);
        mTitle = getStringFromCursorOrDefault(contactCursor, "title", null);
        mScore = getDoubleFromCursorOrDefault(contactCursor, "score", 0);
        mPhoneNumbersCSV = getStringFromCursorOrDefault(contactCursor, "phone", null);

        mEmailCSV = getStringFromCursorOrDefault(contactCursor, "email", null);
        mEmailScoresCSV = getStringFromCursorOrDefault(contactCursor, "email_score", null);

        mHasPicture = getStringFromCursorOrDefault(contactCursor, "haspic", null);
        mPictureUri = getStringFromCursorOrDefault(contactCursor, "icon", null);

        // The lists parsed from the previous row's CSV strings are parsed again on next access.
        mEmails = null;
        mEmailScores = null;
        mPhoneNumbers = null;
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first; no company
     * column is read and null is passed for it.
     */
    public static ContactDTO fromCursor(final Cursor contactCursor) {
        String name = getStringFromCursorOrDefault(contactCursor, "name", null);
        String guid = getStringFromCursorOrDefault(contactCursor, "guid", EMPTY_GUID);
        String title = getStringFromCursorOrDefault(contactCursor, "title", null);
        double score = getDoubleFromCursorOrDefault(contactCursor, "score", 0);
        String phoneCSV = getStringFromCursorOrDefault(contactCursor,"phone",null);
        String emailCSV = getStringFromCursorOrDefault(contactCursor, "email", null);
        String emailScoreCSV = getStringFromCursorOrDefault(contactCursor, "email_score", null);

        String hasPicture = getStringFromCursorOrDefault(contactCursor, "haspic", null);
        String pictureUri = getStringFromCursorOrDefault(contactCursor, "icon", null);

        // Return populated contact object
        return new ContactDTO(guid, name, score, title, null, emailCSV, emailScoreCSV, phoneCSV,hasPicture,pictureUri);
    }

    private static String getStringFromCursorOrDefault(Cursor cursor, String columnName, String defaultVal) {
        String result = defaultVal;
        int columnIndex = cursor.getColumnIndex(columnName);
        // getColumnIndex returns -1 for a column the cursor lacks, which is the only case where
        // the default is used.
        if (columnIndex > -1) {
            result = cursor.getString(columnIndex);
        }

        return result;
    }

    private static double getDoubleFromCursorOrDefault(Cursor cursor, String columnName, double defaultVal) {
        double result = defaultVal;
        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex > -1) {
            result = cursor.getDouble(columnIndex);
        }

        return result;
    }

    public List<HashMap<String,String>> getPhoneNumbers(){

    	if(mPhoneNumbers == null){

    		mPhoneNumbers = new ArrayList<HashMap<String,String>>();

    		if(mPhoneNumbersCSV != null && mPhoneNumbersCSV.length() > 0){
    			String[] phoneNumberData = mPhoneNumbersCSV.split(COMMA);
    			HashMap<String, String> phoneNumber;

    			// Entries alternate number and type, and a trailing number without a type is
    			// dropped; for example "5551234,mobile,5559876" gives one map, {number=5551234,
    			// type=mobile}.
    			for(int i = 0 ; i +1 < phoneNumberData.length; i += 2){
    				phoneNumber = new HashMap<String, String>();
    				phoneNumber.put("number", phoneNumberData[i]);
    				phoneNumber.put("type", phoneNumberData[i + 1]);
    				mPhoneNumbers.add(phoneNumber);
    			}
    		}
    	}
    	return mPhoneNumbers;
    }

    public List<String> getEmails() {
        if (mEmails == null) {
            mEmails = new ArrayList<String>();
            if (mEmailCSV != null && mEmailCSV.length() > 0) {
                String[] emailsArray = mEmailCSV.split(COMMA);
                for (String email : emailsArray) {
                    mEmails.add(email);
                }
            }
        }

        return mEmails;
    }

    public List<Float> getEmailScores() {
        if (mEmailScores == null) {
            mEmailScores = new ArrayList<Float>();
            // There is no length check here, unlike getEmails, so an empty string splits into one
            // empty piece that fails to parse and is stored as 0.0.
            if(mEmailScoresCSV != null) {
                String[] scoresStringArray = mEmailScoresCSV.split(COMMA);
                for (String scoreString: scoresStringArray) {
                    float score;
                    try {
                        score = Float.parseFloat(scoreString);
                    } catch (NumberFormatException e) {
                        LogUtil.logMessage(LocalDataHelper.class, "Exception parsing email score to a float.  String value is: " + scoreString);
                        // An unparseable score is logged and kept as 0.0, so the list keeps one
                        // entry per CSV piece.
                        score = 0.0f;
                    }
                    mEmailScores.add(score);
                }
            }
        }

        return mEmailScores;
    }

    public String getName(){
        // The fallback is worked out on each call and not stored in mName; null is returned when
        // there is no name, email or phone number.
        if(mName == null){
            List<String> emails = getEmails();
            if(emails != null && emails.size() > 0){
                return emails.get(0);
            } else {
                List<HashMap<String,String>> phoneNumbers = getPhoneNumbers();
                if(phoneNumbers != null && phoneNumbers.size() > 0){
                    return phoneNumbers.get(0).get("number");
                }
            }
        }

        return mName;
    }

    public double getScore() {
        return mScore;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCompany() {
        return mCompany;
    }

    public String getGuid() {
        return mGuid;
    }

    public boolean getHasPicture() {
        // Matches only the three-character value with literal double quotes around 1; a bare 1
        // gives false.
        return mHasPicture != null && mHasPicture.equals("\"1\"");
    }

    public String getPictureUri() {
        return mPictureUri;
    }
}
