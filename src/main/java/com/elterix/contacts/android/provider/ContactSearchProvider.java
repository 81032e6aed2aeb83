/*
 * Exposes a contact store to other apps and to the system search framework as a content provider.
 * Each call matches its URI against a fixed path table and then hands the work to the
 * ContactDatabaseAdapter fetched in onCreate, lowercasing search text first. Suggestion, shortcut
 * and description queries use a column map that renames the search framework's columns to table
 * columns. Plain searches, browsing and lookups use the adapter's own column map. Writes go to the
 * adapter one at a time, or inside one adapter transaction for bulkInsert and applyBatch, and
 * optional limit and offset query parameters are checked before they reach the adapter.
 */
package com.elterix.contacts.android.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactSearchProvider extends ContentProvider {
    /**
     * Match codes returned by sURIMatcher, which query, getType, insert, delete and update switch
     * on.
     */
    private static final int BROWSE_CONTACTS_LOCAL = 4;
    public static final String DEFINITION_MIME_TYPE = "vnd.android.cursor.item/com.elterix.contacts.android.activities";
    private static final int GET_CONTACT_BY_GUID = 11;
    private static final int GET_CONTACTS = 1;
    private static final String LOCAL = "local";
    private static final int SEACH_CONTACTS_LOCAL = 9;
    private static final int SEARCH_CONTACTS = 0;
    private static final int SEARCH_DEFINITION = 8;
    private static final int RECENT_CONTACTS = 5;
    private static final int SEARCH_SUGGEST = 2;
    private static final int REFRESH_SHORTCUT = 3;
    public static final String WORDS_MIME_TYPE = "vnd.android.cursor.dir/com.elterix.contacts.android.activities";
    /**
     * Every content URI below and the matcher are built from this value once, at class load, so
     * assigning it later does not change them.
     */
    public static String AUTHORITY = "com.elterix.contacts.android.provider.ContactSearchProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dictionary");
    /**
     * Resolves to dictionary/local; insert appends a row id to it, which gives a URI that matches
     * GET_CONTACTS.
     */
    public static final Uri CONTENT_LOCAL_URI = CONTENT_URI.buildUpon().appendPath(LOCAL).build();
    public static String DESC = "desc";
    public static String COMMAND_BROWSE = "browse";
    public static String COMMAND_RECENT = "recent";
    /**
     * Resolve to dictionary/local/browse and dictionary/local/recent.
     */
    public static final Uri CONTENT_BROWSE_URI = CONTENT_LOCAL_URI.buildUpon().appendPath(COMMAND_BROWSE).build();
    public static final Uri CONTENT_RECENT_URI = CONTENT_LOCAL_URI.buildUpon().appendPath(COMMAND_RECENT).build();
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    /**
     * Keys are search framework column names and values are table columns; the adapter's
     * ProjectionBuilder turns this map into the projection for suggestion, shortcut and
     * description queries.
     */
    private static final Map<String, String> QsbToKeysMap = buildQsbColumnMap();
    private static final Map<String, String> QsbToLocalKeysProjection = ContactDatabaseAdapter.ProjectionBuilder(QsbToKeysMap);
    private ContactDatabaseAdapter mContactDatabaseAdapter;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, "dictionary", SEARCH_CONTACTS);
        matcher.addURI(AUTHORITY, "dictionary/" + LOCAL, SEACH_CONTACTS_LOCAL);
        matcher.addURI(AUTHORITY, "dictionary/" + LOCAL + "/#", GET_CONTACTS);
        matcher.addURI(AUTHORITY, "dictionary/" + DESC, SEARCH_DEFINITION);
        // The bare suggestion path and the one with a trailing segment both map to SEARCH_SUGGEST;
        // query reads the search text from selectionArgs, not from the path.
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, "dictionary/" + LOCAL + "/" + COMMAND_BROWSE, BROWSE_CONTACTS_LOCAL);
        // The recent path is registered under the browse code, so both paths return the same
        // result.
        matcher.addURI(AUTHORITY, "dictionary/" + LOCAL + "/" + COMMAND_RECENT, BROWSE_CONTACTS_LOCAL);
        matcher.addURI(AUTHORITY, "dictionary/*", GET_CONTACT_BY_GUID);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", REFRESH_SHORTCUT);
        return matcher;
    }

    /**
     * The intent data id and the shortcut id both come from guid, so a suggestion that is launched
     * or refreshed carries the contact's guid.
     */
    private static HashMap<String, String> buildQsbColumnMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "name");
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, "title");
        map.put(SearchManager.SUGGEST_COLUMN_ICON_1, "icon");
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "guid");
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "guid");
        map.put(BaseColumns._ID, "_id");
        return map;
    }

    @Override
    public boolean onCreate() {
        // Every other method uses this adapter, so nothing works until onCreate has run.
        mContactDatabaseAdapter = ContactDatabaseAdapter.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor resultCursor = null;
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST: {
                // Search text comes only from selectionArgs, so a null array fails at once with
                // IllegalArgumentException.
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                // limit and offset are null when absent or invalid, and the adapter receives them
                // as strings.
                final String limit = getLimit(uri);
                final String offset = getOffset(uri);
                // SEARCH_CONTACTS is 0, so this reads the first selection argument; an empty array
                // throws ArrayIndexOutOfBoundsException.
                resultCursor = getSuggestions(selectionArgs[SEARCH_CONTACTS], QsbToLocalKeysProjection, projection, limit, offset);
                break;
            }
            case REFRESH_SHORTCUT: {
                resultCursor = refreshShortcut(uri, QsbToLocalKeysProjection);
                break;
            }
            case SEARCH_CONTACTS: {
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                final String arg = selectionArgs[SEARCH_CONTACTS];
                final String limit = getLimit(uri);
                final String offset = getOffset(uri);
                // Plain searches return the adapter's own column names, not the suggestion column
                // names.
                resultCursor = search(arg, ContactDatabaseAdapter.mColumnMap, projection, limit, offset);
                break;
            }
            case SEACH_CONTACTS_LOCAL: {
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                final String arg = selectionArgs[SEARCH_CONTACTS];
                final String limit = getLimit(uri);
                final String offset = getOffset(uri);
                // The local search path behaves exactly like the plain search path.
                resultCursor = search(arg, ContactDatabaseAdapter.mColumnMap, projection, limit, offset);
                break;
            }

            case BROWSE_CONTACTS_LOCAL:
            case RECENT_CONTACTS: {
                final String limit = getLimit(uri);
                final String offset = getOffset(uri);
                // Browse and recent need no selection argument; they pass the fixed query *, which
                // the lowercasing in search leaves unchanged.
                resultCursor = search("*", ContactDatabaseAdapter.mColumnMap, projection, limit, offset);
                break;
            }
            case SEARCH_DEFINITION: {
                if (selectionArgs == null) {
                    throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
                }
                // Description search takes no limit or offset.
                resultCursor = searchDefinition(selectionArgs[SEARCH_CONTACTS], QsbToLocalKeysProjection, projection);
                break;
            }
            // Both codes take the last path segment: the guid for "dictionary/<guid>", the row id
            // for "dictionary/local/42".
            case GET_CONTACT_BY_GUID: {
                resultCursor = getContact(uri, ContactDatabaseAdapter.mColumnMap, projection);
                break;
            }
            case GET_CONTACTS: {
                // The row id is passed on as text and is not parsed here.
                resultCursor = mContactDatabaseAdapter.getContactByRowId(uri.getLastPathSegment(), ContactDatabaseAdapter.mColumnMap, projection);
                break;
            }
            default:
                // Any unmatched path throws instead of returning a null cursor.
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return resultCursor;
    }

    /**
     * Lowercases the query before the adapter sees it, so a null query throws NullPointerException
     * here; search below does the same.
     */
    private Cursor getSuggestions(String query, Map<String, String> projection, String[] columns, String limit, String offset) {
        query = query.toLowerCase();
        return mContactDatabaseAdapter.getContactMatches(query, projection, columns, limit, offset, null);
    }

    private Cursor search(String query, Map<String, String> projection, String[] columns, String limit, String offset) {
        query = query.toLowerCase();
        return mContactDatabaseAdapter.getContactMatches(query, projection, columns, limit, offset, null);
    }

    /**
     * Lowercases the query and asks for description matches with no paging.
     */
    private Cursor searchDefinition(String query, Map<String, String> projection, String[] columns) {
        query = query.toLowerCase();
        return mContactDatabaseAdapter.getDescMatches(query, projection, columns);
    }

    private Cursor getContact(Uri uri, Map<String, String> projection, String[] columns) {
        final String guid = uri.getLastPathSegment();
        Cursor c = mContactDatabaseAdapter.getContactByGuid(guid, projection, columns);
        return c;
    }

    private Cursor refreshShortcut(Uri uri, Map<String, String> projection) {
        // The last path segment is the shortcut id, which is the guid. The fixed column list names
        // the suggestion columns of the projection, including the shortcut and intent-data ids
        // that the search framework reads back.
        final String guid = uri.getLastPathSegment();
        String[] columns = new String[] {
                "_id",
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
        };
        return mContactDatabaseAdapter.getContactByGuid(guid, projection, columns);
    }

    @Override
    public String getType(Uri uri) {
        // Only four codes have a type; the local search, browse, description and guid paths throw
        // here even though query accepts them.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_CONTACTS:
                return WORDS_MIME_TYPE;
            case GET_CONTACTS:
                return DEFINITION_MIME_TYPE;
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (sURIMatcher.match(uri)) {
            case SEARCH_CONTACTS: {
                long rowId = mContactDatabaseAdapter.createContact(values);
                if (rowId > 0) {
                    Uri contactUri = ContentUris.withAppendedId(CONTENT_LOCAL_URI, rowId);
                    return contactUri;
                }
            }
            // A row id of zero or less falls through from the case above into this branch, which
            // logs and returns null; any other URI lands here directly.
            default:
                Log.e("Elterix", "Not able to insert contact");
                return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The plain dictionary URI drops the contact data and ignores selection, then falls
        // through; every path returns 0.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_CONTACTS: {
                mContactDatabaseAdapter.dropContactData();
            }
            default:
                return 0;
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int result = 0;
        // All inserts share one adapter transaction. result counts every element passed, whether
        // or not insert returned a URI, and an empty array returns 0. If an insert throws,
        // setTransactionSuccessful is skipped and endTransaction still runs in finally.
        mContactDatabaseAdapter.beginTransaction();
        try {
            for (int i = 0; i < values.length; i++) {
                insert(uri, values[i]);
                result++;
            }
            mContactDatabaseAdapter.setTransactionSuccessful();
        } finally {
            mContactDatabaseAdapter.endTransaction();
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int affectedRows = 0;
        switch (sURIMatcher.match(uri)) {
            case GET_CONTACT_BY_GUID: {
                // For dictionary/<guid>, segment 1 is the guid. When no row has that guid, the
                // guid is added to values and a new contact is created, so the call acts as an
                // upsert; a row id of 0 or more counts as one affected row.
                final String guid = uri.getPathSegments().get(1);
                affectedRows = mContactDatabaseAdapter.updateContactByGuid(guid, values);
                if (affectedRows < 1) {
                    values.put(ContactDatabaseAdapter.KEY_GUID, guid);
                    final long rowId = mContactDatabaseAdapter.createContact(values);
                    if (rowId >= 0) {
                        affectedRows = 1;
                    }
                }
                break;
            }
            // For "dictionary/local/<row id>", path segment 2 is the row id.
            case GET_CONTACTS: {
                final String rowId = uri.getPathSegments().get(2);
                // The matcher lets only digits through, but a row id past the int range makes
                // parseInt throw NumberFormatException.
                affectedRows = mContactDatabaseAdapter.updateContactByRowId(Integer.parseInt(rowId), values);
                break;
            }
            case SEARCH_SUGGEST: {
                // On the suggestion path, the caller's selection and arguments go straight to the
                // adapter.
                affectedRows = mContactDatabaseAdapter.updateContact(selection, selectionArgs, values);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported operation on  " + uri);
            }
        }
        return affectedRows;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The transaction is marked successful only after the last operation applies, so a failure
        // in any operation leaves the batch unmarked before endTransaction.
        mContactDatabaseAdapter.beginTransaction();
        try {
            int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Each operation receives the results so far and its own index, so back-references
                // can use ids produced by earlier operations.
                results[i] = operations.get(i).apply(this, results, i);
            }
            mContactDatabaseAdapter.setTransactionSuccessful();
            return results;
        } catch (Exception e) {
            Log.e("Elterix", "Batch apply failed with excetion e " + e.toString());
            // Any failure is logged and passed on to the caller after the rollback.
            throw e;
        } finally {
            mContactDatabaseAdapter.endTransaction();
        }
    }

    /**
     * Builds row values for insert or bulkInsert. A null name, title, icon or data is left out
     * rather than stored, and data goes into the email column. guid and score are always put, so a
     * null guid is stored as a null value.
     */
    public static ContentValues createContentValues(final String name, final String title,
                                                    final String icon, final String data, final String guid, final double score) {
        ContentValues values = new ContentValues();
        if (name != null) {
            values.put("name", name);
        }
        if (title != null) {
            values.put("title", title);
        }
        if (icon != null) {
            values.put("icon", icon);
        }
        if (data != null) {
            values.put("email", data);
        }
        values.put("guid", guid);
        values.put("score", score);
        return values;
    }

    /**
     * Returns the limit parameter only if it parses as a non-negative int, in normalized form:
     * limit=007 gives 7, limit=-1 or limit=ten gives null after a warning, and no parameter gives
     * null.
     */
    private String getLimit(Uri uri) {
        String limitParam = uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);
        if (limitParam == null) {
            return null;
        }
        // make sure that the limit is a non-negative integer
        try {
            int l = Integer.parseInt(limitParam);
            if (l < 0) {
                Log.w("Elterix", "Invalid limit parameter: " + limitParam);
                return null;
            }
            return String.valueOf(l);
        } catch (NumberFormatException ex) {
            Log.w("Elterix", "Invalid limit parameter: " + limitParam);
            return null;
        }
    }

    /**
     * Applies the same checks as getLimit to the offset parameter: offset=20 gives 20, and a
     * negative or non-numeric value gives null.
     */
    private String getOffset(Uri uri) {
        String offsetParam = uri.getQueryParameter("offset");
        if (offsetParam == null) {
            return null;
        }
        // make sure that the offset is a non-negative integer
        try {
            int l = Integer.parseInt(offsetParam);
            if (l < 0) {
                Log.w("Elterix", "Invalid limit parameter: " + offsetParam);
                return null;
            }
            return String.valueOf(l);
        } catch (NumberFormatException ex) {
            Log.w("Elterix", "Invalid limit parameter: " + offsetParam);
            return null;
        }
    }

}
