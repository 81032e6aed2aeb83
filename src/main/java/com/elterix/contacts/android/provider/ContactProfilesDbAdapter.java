package com.elterix.contacts.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.HashMap;

/**
 * Wraps the "contacts" database. Guid is not unique in either table, so every create inserts a new
 * row and every update by guid touches all matching rows.
 */
public class ContactProfilesDbAdapter {
    public static final String KEY_GUID = "guid";
    public static final String KEY_CONTACT = "contact";
    public static final String KEY_PROFILE = "profile";
    public static final String KEY_NETWORK = "network";
    public static final String KEY_MESSAGES = "messages";
    public  static final String KEY_PROFILE_TYPE = "type";
    public static final String KEY_TIMESTAMP = "timestamp";

    /**
     * Projection map for fetchContacts: SQLiteQueryBuilder accepts only columns listed here and
     * throws IllegalArgumentException for others; null columns select all mapped ones.
     */
    private static final HashMap<String, String> mColumnMap = buildColumnMap();

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * Raising this runs onUpgrade on existing installs when the helper opens the database.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Database creation sql statement
     */
    private static final String DATABASE_TABLE = "contactprofile";

    private static final String DATABASE_CREATE =   "create table " + DATABASE_TABLE +
                                                    " (_id integer primary key autoincrement,"
                                                    + " guid text," 
                                                    + " contact text," 
                                                    + " timestamp Integer"
                                                    + ");";

    // Local database to cache entire profiles
    private static final String DATABASE_TABLE_PROFILE = "profile";
    private static final String DATABASE_INDEX = "contactprofileidx";

    private static final String DATABASE_CREATE_PROFILE = "create table " + DATABASE_TABLE_PROFILE +
    " (_id integer primary key autoincrement,"
    + " guid text,"
    + " type text," 
    + " profile text," 
    + " timestamp Integer"
    + ");";

    /**
     * Index on profile.guid, since fetchProfile and updateProfileWithGuid filter by guid.
     */
    private static final String INDEX_CREATE = "create index " + DATABASE_INDEX + " on " + DATABASE_TABLE_PROFILE + "(guid)";

    private static final String DATABASE_NAME = "contacts";

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE_PROFILE);
            // Must run after the profile table is created, since the index is built on it.
            db.execSQL(INDEX_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("Elterix", "Upgrading database from version " + oldVersion 
                    + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_PROFILE);
            onCreate(db);
        }

    }

    private static HashMap<String, String> buildColumnMap(){
        HashMap<String, String> map = new HashMap<String, String>();

        map.put(KEY_CONTACT, KEY_CONTACT);
        map.put(KEY_GUID, KEY_GUID);

        // Exposes rowid as _id, which cursor adapters require; with an integer primary key it
        // equals the stored _id.
        map.put("_id", "rowid AS " + "_id");

        return map;
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public ContactProfilesDbAdapter(Context ctx) {
        this.mCtx = ctx;
        mDbHelper = new DatabaseHelper(mCtx);
        // Opens the writable database immediately, which runs onCreate or onUpgrade on first use.
        mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Open the contacts database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public ContactProfilesDbAdapter open() throws SQLException {
        // Replaces the helper and database handle the constructor created.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Begin a transaction.
     */
    public void beginTransaction(){
        // Pair with endTransaction in a finally block; changes commit only if
        // setTransactionSuccessful was called first, otherwise they roll back.
        mDb.beginTransaction();
    }

    /**
     * Set transaction to successful
     */
    public void setTransactionSuccessful(){
        mDb.setTransactionSuccessful();
    }

    /**
     * End a transaction.
     */
    public void endTransaction(){
        mDb.endTransaction();
    }

    /**
     * Create a new contact using the guid and contact data provided. If the contact is
     * successfully created return the new rowId, otherwise return
     * a -1 to indicate failure.
     * 
     * @param guid the guid of the contact
     * @param contact the contact data
     * @param profile not stored
     * @return rowId or -1 if failed
     */
    public long createContact(String guid, String contact, String profile) {
        // The profile argument is ignored, and no timestamp is set, so it stays null until the
        // first update.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_GUID, guid);
        initialValues.put(KEY_CONTACT, contact);

        return createContact(initialValues);

    }

    public long createContact(ContentValues initialValues){
        // SQLiteDatabase.insert returns -1 on failure instead of throwing.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public long createProfile(String guid, String type, String profile) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_GUID, guid);
        initialValues.put(KEY_PROFILE_TYPE, type);
        // No timestamp is set here; only updateProfile stamps one.
        initialValues.put(KEY_PROFILE, profile);

        return createProfile(initialValues);

    }

    public long createProfile(ContentValues initialValues){
        return mDb.insert(DATABASE_TABLE_PROFILE, null, initialValues);
    }

    /**
     * Delete the contact with the given guid
     * 
     * @param guid guid of the contact to delete
     * @return the number of rows deleted
     */
    public int deleteContact(String guid) {
        // The guid is bound as an argument; String.valueOf(null) gives the text "null", matching
        // only a guid stored as that text.
        return deleteContact(KEY_GUID + "=?", new String[] {String.valueOf(guid)});
    }

    public int deleteContact(String where, String[] whereArgs) {
        return mDb.delete(DATABASE_TABLE, where, whereArgs);
    }

    /**
     * Return a Cursor over the list of all contacts in the database
     * 
     * @return Cursor over all contacts
     */
    public Cursor fetchAllContacts() {

        return mDb.query(DATABASE_TABLE, new String[] {KEY_GUID, KEY_CONTACT, KEY_TIMESTAMP}, null, null, null, null, null);
    }

    public Cursor fetchContacts(String selection, String[] selectionArgs, String[] columns, String limit){

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(DATABASE_TABLE);

        queryBuilder.setProjectionMap(mColumnMap);

        // Reads through the helper's readable database, not mDb.
        SQLiteDatabase database = this.mDbHelper.getReadableDatabase();

        Cursor cursor = queryBuilder.query(database,columns ,
                selection,
                selectionArgs, null, null,null,limit);
        // An empty result is closed and returned as null, so a non-null cursor is already on its
        // first row.
        if ((cursor != null) && !cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }    

        return cursor; 
    }

    /**
     * Return a Cursor positioned at the contact that matches the given guid
     * 
     * @param guid guid of the contact to retrieve
     * @return Cursor positioned to matching contact, if found
     * @throws SQLException
     */
    public Cursor fetchContact(String guid) throws SQLException {

        // Distinct query; the cursor is moved to the first row, and with no match it is left past
        // the end, so callers must check its count.
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {KEY_GUID, KEY_CONTACT, KEY_TIMESTAMP}, KEY_GUID + "=?",
                new String[] {String.valueOf(guid)},
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }

    public Cursor fetchProfile(String guid) throws SQLException {

        // One row per stored profile type for this guid, positioned like fetchContact.
        Cursor mCursor = mDb.query(true, DATABASE_TABLE_PROFILE, new String[] {KEY_GUID, KEY_PROFILE_TYPE, KEY_PROFILE}, KEY_GUID + "=?",
                new String[] {String.valueOf(guid)},
                null, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;

    }

    /**
     * Update the contact with the given guid using the details provided.
     * 
     * @param guid guid of the contact to update
     * @param contact contact data
     * @param profiles not stored
     * @param network not stored
     * @param messages not stored
     * @return the number of rows updated
     */
    public int updateContact(String guid, String contact, String profiles, String network, String messages) {
        // The contact table has no profile, network or messages column, so only the contact is
        // written.
        ContentValues args = new ContentValues();
        args.put(KEY_CONTACT, contact);

        return updateContact(guid, args);
    }

    public int updateContact(String guid, ContentValues args){
        return updateContact("guid=?",new String[] {String.valueOf(guid)},args);
    }

    public int updateContact(String where, String[] selection, ContentValues args){

        // Every contact update stamps the current time in millis, and this writes into the
        // caller's ContentValues.
        args.put(KEY_TIMESTAMP, System.currentTimeMillis());

        return mDb.update(DATABASE_TABLE, args, where, selection);
    }

    public int updateProfileWithGuid(String guid, ContentValues contentValues){

        return updateProfile("guid=?",new String[] {String.valueOf(guid)},contentValues);
    }


    public int updateProfile(String where, String[] selection, ContentValues contentValues){

        // Every profile update stamps the current time in millis, and this writes into the
        // caller's ContentValues.
        contentValues.put(KEY_TIMESTAMP, System.currentTimeMillis());

        return mDb.update(DATABASE_TABLE_PROFILE, contentValues, where, selection);
    }
}
