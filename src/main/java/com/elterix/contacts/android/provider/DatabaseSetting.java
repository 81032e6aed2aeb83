/*
 * Holds fixed names for the database file, its tables and columns, the schema version and the
 * database's absolute file path.
 */
package com.elterix.contacts.android.provider;

public class DatabaseSetting {

    public static final String DATABASE_NAME = "elterix.db";
    public static final String CONTACT_TABLE = "xobnicontacts";
    public static final String PROFILE_TABLE = "xobniprofiles";
    public static final String XOBNILOG_TABLE = "xobnilog";

    public static final String CONTACTID = "contactid";
    public static final String CONTACTDESCRIPTION = "description";

    public static final String PROFILEID = "profileid";

    public static final String LOGID = "logid";
    public static final String LOGTYPE = "logtype";
    public static final String LOGTIME = "logtime";
    public static final String GENERICPROFILE = "genericprofile";
    public static final String PROFILENETWORK = "network";
    public static final String PROFILEEMAILS = "emails";

    public static final int DATABASE_VERSION = 1;
    /**
     * Absolute path to the same file that DATABASE_NAME names, under a fixed app data directory.
     */
    public final static String DB = "/data/data/com.elterix.contacts.android.activities/databases/elterix.db";

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private DatabaseSetting(){
    }
}
