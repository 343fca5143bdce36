/*
 * A content provider over two SQLite tables: user_history, reached through "user" URIs with an
 * optional since filter, and story_history, reached per story through story/# URIs. onCreate opens
 * the database helper and registers the URIs in the static matcher. query builds a
 * SQLiteQueryBuilder whose own WHERE arguments are merged ahead of the caller's. update and story
 * deletes build their table and where clause through getTableAndWhere into the shared
 * DatabaseClient.sGetTableAndWhereParam object, and they lock that object while using it. Deletes
 * and updates that change rows notify observers of the URI unless a transaction is open.
 */
package com.torravio.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the content provider query uri.
 */
public class HistoryProvider extends ContentProvider {
    static final private String TAG = "History Provider";

    /**
     * URIs that match nothing get NO_MATCH. The matcher is static and is filled in onCreate.
     */
    static public final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private DatabaseOpenHelper mOpenHelper;
    /**
     * Assigned by insert and query; delete and update use their own local variable instead.
     */
    private SQLiteDatabase db;

	/**
	 * Places the arguments from the path or query parameters ahead of the caller's, matching the
	 * order of their placeholders in the query. Example: ["42"] plus ["x"] gives ["42","x"]. An
	 * empty prepend list returns the caller's array as it is, which may be null.
	 */
	private String[] combine(List<String> prepend, String[] usersArgs) {
		int presize = prepend.size();
		if (presize == 0) {
			return usersArgs;
		}
		
		int usersize = (usersArgs != null) ? usersArgs.length : 0;
		String[] outputs = new String[presize + usersize];    		
		for (int i = 0; i < presize; i++) {
			outputs[i] = prepend.get(i);
		}
		for (int i = 0; i < usersize; i++) {
			outputs[presize + i] = usersArgs[i];
		}
		
		return outputs;
	}
	
    /**
     * Handles delete requests that match the URIs.
     */
    @Override
    public int delete(Uri uri, String userWhere, String[] whereArgs) {
    	int count = 0;
        int match = URI_MATCHER.match(uri);
 
        if (mOpenHelper == null) {
        	throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
    	SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // The shared out-parameter is locked so that concurrent calls cannot overwrite each
        // other's table and where clause.
        synchronized(DatabaseClient.sGetTableAndWhereParam) {
            switch (match) {
            	// User URIs delete from story_history using only the caller's where clause.
            	case HISTORY_MATCH: {
            		String table = "story_history";
            		count = db.delete(table, userWhere, whereArgs);
            		break;
            	}
            	// Unmatched URIs skip both cases, so count stays 0 and nothing is deleted.
            	case STORY_MATCH: {
            		getTableAndWhere(uri, match, userWhere, DatabaseClient.sGetTableAndWhereParam);
            		count = db.delete(DatabaseClient.sGetTableAndWhereParam.table, DatabaseClient.sGetTableAndWhereParam.where, whereArgs);
            		break;
            	}
            }
        }

        // Notify any observers of the change in the data set unless we are
        // inside a transaction.
        if (count > 0 && !db.inTransaction()
                && match != DEBUG_TRANSACTIONS_URI_MATCH
                && match != FAST_DELETE_ALL_URI_MATCH) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
    
    static final String SERIES_TABLE = "user_history";
    static final String STORY_TABLE = "story_history";
    
    static final int HISTORY_MATCH = 1;
    static final int STORY_MATCH = 2;

    static final int DEBUG_TRANSACTIONS_URI_MATCH = 4;

    static final int FAST_DELETE_ALL_URI_MATCH = 11;

    /**
     * Fills out.table and out.where for story URIs only; every other match throws, so an update on
     * a user or unmatched URI fails here.
     */
    private void getTableAndWhere(Uri uri, int matchType, String userWhere,
            DatabaseClient.GetTableAndWhereOutParameter out) {
        String table, where;
        switch (matchType) {
            case STORY_MATCH:
            	table = STORY_TABLE;
            	where = "story_id=" + uri.getPathSegments().get(1);
            	if (!TextUtils.isEmpty(userWhere)) {
                    if (!TextUtils.isEmpty(where)) {
    	            	where = where + " AND (" + userWhere + ")";
                    } else {
                    	where = userWhere;
                    }
                }
                out.table = table;
                out.where = where;
                return;
            default: {
                throw new UnsupportedOperationException("Unknown or unsupported URL: "
                        + uri.toString());
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // MIME types are not provided.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri result = null;
        // Unlike delete and update, there is no null check on mOpenHelper here.
        db = mOpenHelper.getWritableDatabase();

        int match = URI_MATCHER.match(uri);

        synchronized(DatabaseClient.sGetTableAndWhereParam) {
            String table = null;
            String nullColumnHack = null;
            long rowID = 0;
            switch (match) {
            	case STORY_MATCH: {
            		table = STORY_TABLE;
            		// db.insert returns -1 on failure, which leaves result null. Non-story URIs
            		// also return null.
            		rowID = db.insert(table, nullColumnHack, initialValues);
            		if (rowID > 0) {
                        result = ContentUris.withAppendedId(uri, rowID);
                    }
            		break;
            	}            
            }
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseOpenHelper(getContext());
        // Both user paths map to HISTORY_MATCH, and both story paths map to STORY_MATCH, with the
        // id always in path segment 1.
        URI_MATCHER.addURI("com.torravio.history", "user", HISTORY_MATCH);
        URI_MATCHER.addURI("com.torravio.history", "usersearch_suggest_query", HISTORY_MATCH);
        
        URI_MATCHER.addURI("com.torravio.history", "story/#", STORY_MATCH);
        URI_MATCHER.addURI("com.torravio.history", "story/#/search_suggest_query", STORY_MATCH);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        db = mOpenHelper.getReadableDatabase();

        int match = URI_MATCHER.match(uri);

        List<String> prependArgs = new ArrayList<String>();
        String groupBy = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
  		
        // The limit query parameter, if present, is passed straight through as the LIMIT clause.
        String limit = uri.getQueryParameter("limit");
        // Only the presence of the distinct parameter matters; its value is ignored.
        if (uri.getQueryParameter("distinct") != null) {
            qb.setDistinct(true);
        }
        switch (match) {
            case HISTORY_MATCH:
                qb.setTables(SERIES_TABLE);
                if (uri.getQueryParameter("distinct") != null) {
                    qb.setDistinct(true);
                }
                if (uri.getQueryParameter("since") != null) {
                    // since is bound as an argument and compared against last_read; the history
                    // sync passes it in seconds.
                    qb.appendWhere("last_read>?");
                    prependArgs.add(uri.getQueryParameter("since"));
                }
                break;
            case STORY_MATCH:
                qb.setTables(STORY_TABLE);
                qb.appendWhere("story_id=?");
                // The story id is bound as an argument rather than concatenated into the clause.
                prependArgs.add(uri.getPathSegments().get(1));
                break;
        }

        qb.buildQuery(projection, selection, combine(prependArgs, selectionArgs),
                groupBy, null, sortOrder, limit);

        Cursor c = qb.query(db, projection, selection, combine(prependArgs, selectionArgs), groupBy, null,
                sortOrder, limit);
        if (c != null) {
            // Tell the cursor what uri to watch, so it knows when its source
            // data changes
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }
    
    /**
     * Handles update requests that match the URIs.
     */
    @Override
    public int update(Uri uri, ContentValues values, String userWhere, String[] whereArgs) {
        int count;
        int match = URI_MATCHER.match(uri);
        if (mOpenHelper == null) {
        	throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        synchronized(DatabaseClient.sGetTableAndWhereParam) {
            // The throw from getTableAndWhere happens inside the lock, which is released as the
            // exception leaves the block.
            getTableAndWhere(uri, match, userWhere,
                    DatabaseClient.sGetTableAndWhereParam);
            count = db.update(DatabaseClient.sGetTableAndWhereParam.table, values,
                    DatabaseClient.sGetTableAndWhereParam.where, whereArgs);
        }

        // Notify any observers of the change in the data set unless we are
        // inside a transaction.
        if (count > 0 && !db.inTransaction()
                && match != DEBUG_TRANSACTIONS_URI_MATCH
                && match != FAST_DELETE_ALL_URI_MATCH) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

}
