/*
 * Serves the app's SQLite data to content resolvers. A static URI matcher turns each content URI
 * into an integer code, and query, insert, update and delete each branch on that code. Queries
 * either point a SQLiteQueryBuilder at one table with id filters bound as arguments, or, for codes
 * 1, 2, 6, 7, 32 and 36, write the account, language, genre and adult filters straight into
 * SELECTs over user_history (and new_stories) and query their UNION as a derived table. Update and
 * delete share getTableAndWhere, which writes into a shared out-parameter object, so both hold
 * that object's lock while they resolve and run the statement. Every method depends on onCreate
 * having built the database helper and registered the paths.
 */
package com.torravio.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Content provider for the "com.torravio" authority, backed by the database from
 * DatabaseOpenHelper. Each URI is mapped to an integer code in onCreate, and the query, insert,
 * update and delete methods each switch on that code separately. A code handled by one method may
 * be missing from another.
 */
public class TorraVioProvider extends ContentProvider {

	private static final String TAG = "TorraVio Provider";

	/**
	 * Reassigned by insert and query on each call. Delete and update declare a local variable of
	 * the same name instead and never touch this field.
	 */
	private SQLiteDatabase db;
	/**
	 * Created only in onCreate. Delete and update check it for null and throw
	 * UnsupportedOperationException. Insert and query use it without a check.
	 */
	private DatabaseOpenHelper mOpenHelper;

	/**
	 * Static, so every instance of the provider shares one matcher. It is empty until onCreate
	 * registers the paths, and it returns NO_MATCH (-1) for any path that was never registered.
	 */
	public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Builds the bind arguments in the order SQLiteQueryBuilder places its clauses: the
	 * appendWhere placeholders come first in the WHERE, then the caller's selection. For example,
	 * prepend ["9"] and userArgs ["en"] give ["9", "en"]. With nothing to prepend, userArgs is
	 * returned as is, null included.
	 */
	private String[] combine(List<String> prepend, String[] userArgs) {
		int presize = prepend.size();
		if (presize == 0) {
			return userArgs;
		}
		// A null userArgs counts as zero entries, so the result then holds only the prepended
		// values.
		int usersize = (userArgs != null) ? userArgs.length : 0;
		String[] combined = new String[presize + usersize];
		for (int i = 0; i < presize; i++) {
			combined[i] = prepend.get(i);
		}
		for (int i = 0; i < usersize; i++) {
			combined[presize + i] = userArgs[i];
		}
		return combined;
	}

	/**
	 * Turns one genre token into an SQL literal for an IN list. A token that parses as a long is
	 * written back in plain decimal, so "007" becomes 7. Anything else is quoted by
	 * sqlEscapeString, so drama becomes 'drama'. A number too large for a long, or a token with
	 * leading spaces, also fails to parse and ends up quoted.
	 */
	private static String toGenreLiteral(String genre) {
		try {
			return Long.toString(Long.parseLong(genre));
		} catch (NumberFormatException e) {
			return DatabaseUtils.sqlEscapeString(genre);
		}
	}

	/**
	 * Deletes the rows chosen by the table and WHERE that getTableAndWhere derives from the URI,
	 * with the caller's selectionArgs bound to any placeholders in the caller's selection. Returns
	 * the number of rows deleted. Codes that getTableAndWhere does not handle, NO_MATCH included,
	 * throw UnsupportedOperationException before anything is deleted.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Handle incoming URI
		int match = URI_MATCHER.match(uri);

		int count = 0;
		DatabaseOpenHelper database = mOpenHelper;
		if (database == null) {
			throw new UnsupportedOperationException("Unknown URI: " + uri);
		}
		final SQLiteDatabase db = database.getWritableDatabase();

		// getTableAndWhere writes the table and where fields of this shared object, and the delete
		// then reads them back. Both steps must run under one lock, or another thread could
		// overwrite the fields in between and this delete would hit the wrong table.
		synchronized (DatabaseClient.sGetTableAndWhereParam)
		{
			getTableAndWhere(uri, match, selection, DatabaseClient.sGetTableAndWhereParam);
			count = db.delete(DatabaseClient.sGetTableAndWhereParam.table,
					DatabaseClient.sGetTableAndWhereParam.where, selectionArgs);
		}

		// notify all listeners of changes and return itemCount
		if(count > 0 && !db.inTransaction() && match != 4 && match != 11) {
			// Reached only when at least one row was removed, no transaction is open on this
			// database, and the code is neither 4 nor 11. Cursors that query registered on this
			// same URI are then told their data changed.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	private void getTableAndWhere(Uri uri, int match, String selection,
			DatabaseClient.GetTableAndWhereOutParameter out) {
		String where = null;
		switch (match) {
		// Code 3 matches both "users" and "users/#", but this case always reads segment 1.
		case 3:
			// A user
			out.table = "users";
			where = "id=" + uri.getPathSegments().get(1);
			break;
		case 4:
			// Query all user's following
			out.table = "user_following";
			break;
		case 13:
			// Query all user's following
			out.table = "user_following";
			break;
		case 5:
			// A story
			out.table = "stories";
			where = "_id=" + uri.getPathSegments().get(1);
			break;
		case 6:
			out.table = "chapter";
			where = "id=" + uri.getPathSegments().get(1);
			break;
		case 7:
			// Query all user's reading history
			out.table = "user_history";
			break;
		case 11:
			// Query all followers
			out.table = "user_followers";
			break;
		case 12:
			// Query all followers
			out.table = "user_followers";
			break;

		case 15:
			// Query a chapter
			out.table = "chapter";
			where = "id=" + uri.getPathSegments().get(1);
			break;

		// The fixed condition is set first so that it survives when no id segment is present. Only
		// "bookmark/#" is registered for code 16, so the try normally replaces it with the path
		// id.
		case 16:
			out.table = "story_history";
			where = "story_id=0";
			try {
				where = "story_id=" + uri.getPathSegments().get(1);
			} catch (Exception e) {
				// no id segment, keep the default
			}
			break;

		case 17:
			// Query a like
			out.table = "user_likes";
			where = "chapter_id=" + uri.getPathSegments().get(1);
			break;
		case 18:
			// Query a favourite
			out.table = "user_favs";
			where = "chapter_id=" + uri.getPathSegments().get(1);
			break;

		case 19:
			out.table = "chapter_list";
			where = "id=" + uri.getPathSegments().get(1);
			break;

		case 21:
			// Query a specific chapter
			out.table = "chapter_list";
			where = "id=" + uri.getPathSegments().get(1);
			break;

		// Codes 4, 7, 11, 12, 13, 22, 26, 33 and 35 set no fixed condition. For them only the
		// caller's selection limits the rows.
		case 22:
			out.table = "user_favs";
			break;

		case 26:
			out.table = "draft_chapter";

			break;

		case 27:
			out.table = "draft_stories";
			where = "_id=" + uri.getPathSegments().get(1);
			break;

		// Code 28 is registered both with and without an id. "serverdrafts/12" gives
		// "story_id=12", while bare "serverdrafts" keeps "story_id IS NOT NULL", because get(1)
		// throws and the catch leaves the default in place.
		case 28:
			out.table = "draft_stories";
			where = "story_id IS NOT NULL";
			try {
				where = "story_id=" + uri.getPathSegments().get(1);
			} catch (Exception e) {
				// no id segment, keep the default
			}
			break;

		case 29:
			out.table = "draft_chapter";
			where = "_id=" + uri.getPathSegments().get(1);
			break;

		case 30:
			out.table = "draft_chapter";
			where = "story_sync=" + uri.getPathSegments().get(1);
			break;

		case 33:
			out.table = "draft_stories";

			break;

		case 34:
			out.table = "stories";
			where = "first_chapter_id=" + uri.getPathSegments().get(1);
			break;

		case 35:
			out.table = "user_likes";
			break;

		default:
			throw new UnsupportedOperationException("Unknown or unsupported URL: "
					+ uri.toString());
		}
		// The caller's selection is wrapped in parentheses, so an OR inside it cannot escape the
		// fixed condition. For example, "id=5" and "a=1 OR b=2" give "id=5 AND (a=1 OR b=2)".
		if (!TextUtils.isEmpty(selection)) {
			if (!TextUtils.isEmpty(where)) {
				out.where = where + " AND (" + selection + ")";
			} else {
				out.where = selection;
			}
		} else {
			// out.where is written on every successful path, so a value left by an earlier call
			// never leaks into this one. When both parts are empty it is null, and
			// SQLiteDatabase.delete and update then apply to every row of the table.
			out.where = where;
		}
	}

	/**
	 * Returns null for every URI, so resolvers get no MIME type from this provider.
	 */
	@Override
	public String getType(Uri uri) {
		return null;

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Open Database file
		db = mOpenHelper.getWritableDatabase();
		Uri resultUri = null;
		long rowId = -1;
		String table;
		// dispatch to correct table
		int match = URI_MATCHER.match(uri);
		// No out-parameter is used here. Holding the same lock only serializes inserts with the
		// delete and update calls in this process that lock the same object.
		synchronized (DatabaseClient.sGetTableAndWhereParam)
		{
			switch (match) {
			case 3:
				table = "users";
				// SQLiteDatabase.insert returns -1 on failure. The check also treats 0 as a
				// failure, so no URI is built in either case.
				rowId = db.insert(table, null, values);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(uri, rowId);
				}
				break;
			case 4:
				table = "user_following";
				rowId = db.insert(table, null, values);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(uri, rowId);
				}
				break;
			case 5:
				table = "stories";
				rowId = db.insert(table, null, values);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(uri, rowId);
				}
				break;
			case 13:
				table = "user_following";
				rowId = db.insert(table, null, values);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(uri, rowId);
				}
				break;

			case 12:
				table = "user_followers";
				rowId = db.insert(table, null, values);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(uri, rowId);
				}
				break;
			case 15:
				table = "chapter";
				rowId = db.insert(table, null, values);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(uri, rowId);
				}
				break;

			case 17:
				table = "user_likes";
				rowId = db.insert(table, null, values);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(uri, rowId);
				}
				break;

			case 18:
				table = "user_favs";
				rowId = db.insert(table, null, values);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(uri, rowId);
				}
				break;

			case 21:
				table = "chapter_list";
				rowId = db.insert(table, null, values);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(uri, rowId);
				}
				break;

			case 28:
				table = "draft_stories";
				rowId = db.insert(table, null, values);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(uri, rowId);
				}
				break;

			case 29:
				table = "draft_chapter";
				rowId = db.insert(table, null, values);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(uri, rowId);
				}
				break;

			case 30:
				table = "draft_chapter";
				rowId = db.insert(table, null, values);
				if (rowId > 0) {
					resultUri = ContentUris.withAppendedId(uri, rowId);
				}
				break;


			// Every other code, NO_MATCH included, leaves the database untouched and returns null.
			default:
			}

		}
		return resultUri;
	}

	/**
	 * Registers every path under the "com.torravio" authority. Each path is also registered
	 * with "search_suggest_query" appended directly, with no slash, under the same code. Several
	 * list and item paths share a code, such as "users" and "users/#". Handlers that read path
	 * segment 1 for such a code need the item form.
	 */
	@Override
	public boolean onCreate() {
		// Only the helper is built here. Each query, insert, update and delete asks it for a
		// database when it runs.
		mOpenHelper = new DatabaseOpenHelper(getContext());
		URI_MATCHER.addURI("com.torravio", "stories/new", 1);
		URI_MATCHER.addURI("com.torravio", "stories/newsearch_suggest_query", 1);
		URI_MATCHER.addURI("com.torravio", "stories/popular", 2);
		URI_MATCHER.addURI("com.torravio", "stories/popularsearch_suggest_query", 2);
		URI_MATCHER.addURI("com.torravio", "users", 3);
		URI_MATCHER.addURI("com.torravio", "userssearch_suggest_query", 3);
		// The "#" wildcard in UriMatcher matches a segment made only of digits, so "users/5"
		// matches this path but "users/abc" does not.
		URI_MATCHER.addURI("com.torravio", "users/#", 3);
		URI_MATCHER.addURI("com.torravio", "users/#search_suggest_query", 3);
		URI_MATCHER.addURI("com.torravio", "users/following", 4);
		URI_MATCHER.addURI("com.torravio", "users/followingsearch_suggest_query", 4);
		URI_MATCHER.addURI("com.torravio", "stories", 5);
		URI_MATCHER.addURI("com.torravio", "storiessearch_suggest_query", 5);
		URI_MATCHER.addURI("com.torravio", "stories/#", 5);
		URI_MATCHER.addURI("com.torravio", "stories/#search_suggest_query", 5);
		URI_MATCHER.addURI("com.torravio", "stories/classic", 6);
		URI_MATCHER.addURI("com.torravio", "stories/classicsearch_suggest_query", 6);
		URI_MATCHER.addURI("com.torravio", "stories/history", 7);
		URI_MATCHER.addURI("com.torravio", "stories/historysearch_suggest_query", 7);

		URI_MATCHER.addURI("com.torravio", "followers", 12);
		URI_MATCHER.addURI("com.torravio", "followerssearch_suggest_query", 12);
		URI_MATCHER.addURI("com.torravio", "following", 13);
		URI_MATCHER.addURI("com.torravio", "followingsearch_suggest_query", 13);
		// "following/#" gets its own code, 14, apart from bare "following" (13). Query then reads
		// the path id for code 14 only.
		URI_MATCHER.addURI("com.torravio", "following/#", 14);
		URI_MATCHER.addURI("com.torravio", "following/#search_suggest_query", 14);
		URI_MATCHER.addURI("com.torravio", "chapter/#", 15);
		URI_MATCHER.addURI("com.torravio", "chapter/#search_suggest_query", 15);
		URI_MATCHER.addURI("com.torravio", "bookmark/#", 16);
		URI_MATCHER.addURI("com.torravio", "bookmark/#search_suggest_query", 16);
		URI_MATCHER.addURI("com.torravio", "like/#", 17);
		URI_MATCHER.addURI("com.torravio", "like/#search_suggest_query", 17);
		URI_MATCHER.addURI("com.torravio", "favourite/#", 18);
		URI_MATCHER.addURI("com.torravio", "favourite/#search_suggest_query", 18);
		URI_MATCHER.addURI("com.torravio", "favourites/stories", 19);
		URI_MATCHER.addURI("com.torravio", "favourites/storiessearch_suggest_query", 19);
		// This path has three segments ("favourites", "story", id), so its handler reads the id
		// from segment 2, not segment 1.
		URI_MATCHER.addURI("com.torravio", "favourites/story/#", 20);
		URI_MATCHER.addURI("com.torravio", "favourites/story/#search_suggest_query", 20);
		URI_MATCHER.addURI("com.torravio", "chapter-list/#", 21);
		URI_MATCHER.addURI("com.torravio", "chapter-list/#search_suggest_query", 21);
		URI_MATCHER.addURI("com.torravio", "favourites", 22);
		URI_MATCHER.addURI("com.torravio", "favouritessearch_suggest_query", 22);
		URI_MATCHER.addURI("com.torravio", "next/#", 23);
		URI_MATCHER.addURI("com.torravio", "next/#search_suggest_query", 23);

		URI_MATCHER.addURI("com.torravio", "contents/#", 24);
		URI_MATCHER.addURI("com.torravio", "contents/#search_suggest_query", 24);
		URI_MATCHER.addURI("com.torravio", "top-authors", 25);
		URI_MATCHER.addURI("com.torravio", "top-authorssearch_suggest_query", 25);
		URI_MATCHER.addURI("com.torravio", "drafts", 26);
		URI_MATCHER.addURI("com.torravio", "draftssearch_suggest_query", 26);
		URI_MATCHER.addURI("com.torravio", "drafts/#", 27);
		URI_MATCHER.addURI("com.torravio", "drafts/#search_suggest_query", 27);
		URI_MATCHER.addURI("com.torravio", "serverdrafts/#", 28);
		URI_MATCHER.addURI("com.torravio", "serverdrafts/#search_suggest_query", 28);
		// Registering the bare form under the same code 28 is what lets the no-id fallbacks in
		// getTableAndWhere and query run.
		URI_MATCHER.addURI("com.torravio", "serverdrafts", 28);
		URI_MATCHER.addURI("com.torravio", "serverdraftssearch_suggest_query", 28);
		URI_MATCHER.addURI("com.torravio", "chapterdrafts/#", 29);
		URI_MATCHER.addURI("com.torravio", "chapterdrafts/#search_suggest_query", 29);

		URI_MATCHER.addURI("com.torravio", "draftchapter/#", 30);
		URI_MATCHER.addURI("com.torravio", "draftchapter/#search_suggest_query", 30);
		URI_MATCHER.addURI("com.torravio", "top-authors/weekly", 31);
		URI_MATCHER.addURI("com.torravio", "top-authors/weeklysearch_suggest_query", 31);
		URI_MATCHER.addURI("com.torravio", "users/stories/#", 32);
		URI_MATCHER.addURI("com.torravio", "users/stories/#search_suggest_query", 32);
		URI_MATCHER.addURI("com.torravio", "draftstories", 33);
		URI_MATCHER.addURI("com.torravio", "draftstoriessearch_suggest_query", 33);
		URI_MATCHER.addURI("com.torravio", "reverted/#", 34);
		URI_MATCHER.addURI("com.torravio", "reverted/#search_suggest_query", 34);
		URI_MATCHER.addURI("com.torravio", "likes", 35);
		URI_MATCHER.addURI("com.torravio", "likessearch_suggest_query", 35);
		URI_MATCHER.addURI("com.torravio", "stories/picks", 36);
		URI_MATCHER.addURI("com.torravio", "stories/pickssearch_suggest_query", 36);
		URI_MATCHER.addURI("com.torravio", "localdraftstories/#", 37);
		URI_MATCHER.addURI("com.torravio", "localdraftstories/#search_suggest_query", 37);
		return true;
	}

	/**
	 * Builds the query in qb according to the code, then runs it with the caller's projection,
	 * selection, sort order and a "limit" query parameter. Query parameters "distinct", "lang",
	 * "genre", "adult", "author" and "account" adjust some branches. Any failure while running the
	 * query leaves the result null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		db = mOpenHelper.getReadableDatabase();

		int match = URI_MATCHER.match(uri);

		List<String> prependArgs = new ArrayList<String>();

		String groupBy = null;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// Only the presence of the parameter matters. "?distinct=false" still turns DISTINCT on.
		if (uri.getQueryParameter("distinct") != null) {
			qb.setDistinct(true);
		}

		// Rows the account has in user_history keep their reading progress. All other rows from
		// new_stories get NULL for the progress columns. Both SELECTs list their columns in the
		// same order, because UNION pairs columns by position, not by name.
		if(match == 1){

			// BOOKMARKED STORIES
			String sqlA = "SELECT _id, title, date_created, classic, adult_content, lang,  cover_art,first_chapter_id, first_chapter_title, chapter_count, opening_lines, author_id, genre_1, genre_2, likes, avatar, last_read, last_chapter, user_name, position, char_pos,  account FROM user_history WHERE account ?";

			// NON BOOKMARKED STORIES
			String sqlB = "SELECT _id, title, date_created, classic, adult_content, lang,  cover_art,first_chapter_id, first_chapter_title, chapter_count, opening_lines, author_id, genre_1, genre_2, likes, avatar, NULL AS last_read, NULL AS last_chapter, user_name, NULL AS 'position', NULL AS 'char_pos', NULL AS 'account' FROM new_stories WHERE _id NOT IN (SELECT _id FROM user_history WHERE account ?)";



			// The account is written into the SQL as a quoted literal rather than bound. Each
			// template holds exactly one "?", so replace changes only that one. With selectionArgs
			// {"ann"}, each becomes "account = 'ann'". With no argument it becomes "account IS
			// NULL", which matches only rows whose account is NULL.
			if(selectionArgs != null && selectionArgs[0] != null){

				sqlA = sqlA.replace("?", "= " + DatabaseUtils.sqlEscapeString(selectionArgs[0]));
				sqlB = sqlB.replace("?", "= " + DatabaseUtils.sqlEscapeString(selectionArgs[0]));

			}else{
				sqlA = sqlA.replace("?", "IS NULL");
				sqlB = sqlB.replace("?", "IS NULL");
			}

			String langs = uri.getQueryParameter("lang");


			String genreType = "";
			String genreQ = "";


			// The split also trims the spaces around commas. "en, fr" becomes ['en','fr'], which
			// gives " AND lang IN ('en','fr')".
			if(langs != null){

				String[] langArr = langs.split("\\s*,\\s*");

				String langQ = "";



				for(int i = 0; i < langArr.length; i++){
					if(i > 0){
						langQ = langQ + ",";
					}
					langQ = langQ + DatabaseUtils.sqlEscapeString(langArr[i]);
				}


				langQ = " AND lang IN ("+langQ+")";

				langs = langQ;


			}


			String genres = uri.getQueryParameter("genre");

			// "3, drama" gives " AND (genre_1 IN (3,'drama') OR genre_2 IN (3,'drama'))". A row
			// passes when either of its two genre columns is in the list.
			if (genres != null) {
				// split genres by commas and loop
				String[] genreArr = genres.split("\\s*,\\s*");




				for (int i = 0; i < genreArr.length; i++) {

					if (i > 0) {

						genreQ = genreQ + ",";

					}

					genreQ = genreQ + toGenreLiteral(genreArr[i]);

				}


				genreQ = " AND (genre_1 IN (" + genreQ + ") OR genre_2 IN ("
						+ genreQ + "))";
				genreType = genreQ;

			}


			String adults = uri.getQueryParameter("adult");

			boolean showAdultS = false;

			// Boolean.parseBoolean is true only for "true" in any letter case. "1" or "yes"
			// therefore still hide adult content, just as a missing parameter does.
			if (adults == null) {

				showAdultS = false;

			} else {

				showAdultS = Boolean.parseBoolean(adults);

			}


			// Each filter is appended after the whole of its SELECT. In sqlB that places it after
			// the closing parenthesis of the NOT IN subquery, so it narrows the new_stories rows,
			// not the user_history ids being excluded.
			if(uri.getQueryParameter("lang") != null){
				sqlA = sqlA + langs;
				sqlB = sqlB + langs;
			}

			// the full genre list means no genre filter
			if(uri.getQueryParameter("genre") != null){
				// The comparison is on the raw text, ignoring case only. The same numbers with
				// spaces or in another order do not match, so the IN filter is still added.
				if(!uri.getQueryParameter("genre").equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12")){
					sqlA = sqlA + genreType;
					sqlB = sqlB + genreType;
				}

			}

			if(!showAdultS){
				sqlA += " AND adult_content = 0";
				sqlB += " AND adult_content = 0";
			}

			// the account has been inlined, so no arguments are bound
			selectionArgs = null;

			SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();

			String storiesUnion;

			// buildUnionQuery joins the parts with UNION, which also drops rows that are identical
			// in every column. It then appends the ORDER BY given here, newest first.
			storiesUnion = sqb.buildUnionQuery(new String[]{sqlA, sqlB}, "date_created DESC", null);


			// Wrapping the union as a derived table lets the outer builder apply the caller's
			// projection, selection, sort order and limit on top of it.
			qb.setTables("("+ storiesUnion +")");

		}else if(match == 2){

			// BOOKMARKED STORIES
			String sqlA = "SELECT _id, title, date_created, classic, adult_content, lang, cover_art, first_chapter_id, first_chapter_title, opening_lines, chapter_count, author_id, genre_1, genre_2, likes, avatar, last_read, last_chapter, user_name, position, char_pos, account FROM user_history WHERE account ?";

			// NON BOOKMARKED STORIES
			String sqlB = "SELECT _id, title, date_created, classic, adult_content, lang, cover_art, first_chapter_id, first_chapter_title, opening_lines, chapter_count, author_id, genre_1, genre_2, likes, avatar, NULL AS last_read, NULL AS last_chapter, user_name, NULL AS 'position', NULL AS 'char_pos', NULL AS 'account' FROM new_stories WHERE _id NOT IN (SELECT _id FROM user_history WHERE account ?)";


			// Code 2 uses the same pattern as code 1 but ends the union with "likes DESC,
			// date_created DESC", so the most liked stories come first.
			if (selectionArgs != null && selectionArgs[0] != null) {

				sqlA = sqlA.replace("?", "= " + DatabaseUtils.sqlEscapeString(selectionArgs[0]));
				sqlB = sqlB.replace("?", "= " + DatabaseUtils.sqlEscapeString(selectionArgs[0]));

			} else {
				sqlA = sqlA.replace("?", "IS NULL");
				sqlB = sqlB.replace("?", "IS NULL");
			}


			String langs = uri.getQueryParameter("lang");


			String genreType = "";
			String genreQ = "";


			if (langs != null) {

				String[] langArr = langs.split("\\s*,\\s*");

				String langQ = "";

				for (int i = 0; i < langArr.length; i++) {
					if (i > 0) {
						langQ = langQ + ",";
					}
					langQ = langQ + DatabaseUtils.sqlEscapeString(langArr[i]);
				}

				langQ = " AND lang IN (" + langQ + ")";

				langs = langQ;

			}

			String genres = uri.getQueryParameter("genre");

			if (genres != null) {
				// split genres by commas and loop
				String[] genreArr = genres.split("\\s*,\\s*");

				for (int i = 0; i < genreArr.length; i++) {

					if (i > 0) {
						genreQ = genreQ + ",";
					}

					genreQ = genreQ + toGenreLiteral(genreArr[i]);

				}

				genreQ = " AND (genre_1 IN (" + genreQ + ") OR genre_2 IN ("
						+ genreQ + "))";
				genreType = genreQ;

			}


			String adults = uri.getQueryParameter("adult");

			boolean showAdultS = false;

			if (adults == null) {

				showAdultS = false;

			} else {

				showAdultS = Boolean.parseBoolean(adults);
			}

			if(uri.getQueryParameter("lang") != null){
				sqlA = sqlA + langs;
				sqlB = sqlB + langs;
			}


			if(uri.getQueryParameter("genre") != null){
				if(!uri.getQueryParameter("genre").equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12")){
					sqlA = sqlA + genreType;
					sqlB = sqlB + genreType;
				}

			}

			if(!showAdultS){
				sqlA += " AND adult_content = 0";
				sqlB += " AND adult_content = 0";
			}

			selectionArgs = null;

			SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();

			String storiesUnion;

			storiesUnion = sqb.buildUnionQuery(new String[]{sqlA, sqlB}, "likes DESC, date_created DESC", null);


			qb.setTables("("+ storiesUnion +")");

		}else if(match == 3){
			// The user id from path segment 1 is bound through prependArgs, ahead of any arguments
			// the caller passes with its own selection.
			qb.setTables("users");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}

			qb.appendWhere("id="+"?");

			prependArgs.add("" + uri.getPathSegments().get(1));



		}else if(match == 4){
			qb.setTables("user_following");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}




		}else if(match == 5){
			// With "?author=4" and path "stories/9", the WHERE becomes "author_id=? AND _id=?"
			// with arguments ["4", "9"]. The author is always added first, so its argument must
			// come first too.
			qb.setTables("new_stories");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}

			// all stories of one author, optionally narrowed to a single story
			if(uri.getQueryParameter("author") != null){

				qb.appendWhere("author_id="+"?");

				prependArgs.add("" + uri.getQueryParameter("author"));
			}




			// For bare "stories", get(1) throws before add runs, so neither the argument nor the
			// _id clause is added. Only the optional author filter is left.
			try {

				prependArgs.add("" + uri.getPathSegments().get(1));
				if(uri.getQueryParameter("author") != null){
					qb.appendWhere(" AND _id="+"?");
				}else{
					qb.appendWhere(" _id="+"?");
				}

			} catch (Exception e) {
				// no story id in the path
			}

		}else if(match == 6){

			// BOOKMARKED STORIES
			String sqlA = "SELECT _id, title, date_created, classic, adult_content, cover_art, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, chapter_count, genre_1, genre_2, likes, avatar, last_read, last_chapter, user_name, position, char_pos, account FROM user_history WHERE account ? AND classic = 1";

			// NON BOOKMARKED STORIES
			String sqlB = "SELECT _id, title, date_created, classic, adult_content, cover_art, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, chapter_count, genre_1, genre_2, likes, avatar, NULL AS last_read, NULL AS last_chapter, user_name, NULL AS 'position', NULL AS 'char_pos', NULL AS 'account' FROM new_stories WHERE classic = 1 AND _id NOT IN (SELECT _id FROM user_history WHERE account ?)";


			// Both SELECTs of code 6 keep only rows with classic = 1. In sqlB that condition sits
			// before the NOT IN subquery, and the shared filters are appended after it.
			if (selectionArgs != null && selectionArgs[0] != null) {

				sqlA = sqlA.replace("?", "= " + DatabaseUtils.sqlEscapeString(selectionArgs[0]));
				sqlB = sqlB.replace("?", "= " + DatabaseUtils.sqlEscapeString(selectionArgs[0]));

			} else {
				sqlA = sqlA.replace("?", "IS NULL");
				sqlB = sqlB.replace("?", "IS NULL");
			}


			String langs = uri.getQueryParameter("lang");


			String genreType = "";
			String genreQ = "";


			if (langs != null) {

				String[] langArr = langs.split("\\s*,\\s*");

				String langQ = "";

				for (int i = 0; i < langArr.length; i++) {
					if (i > 0) {
						langQ = langQ + ",";
					}
					langQ = langQ + DatabaseUtils.sqlEscapeString(langArr[i]);
				}

				langQ = " AND lang IN (" + langQ + ")";

				langs = langQ;

			}

			String genres = uri.getQueryParameter("genre");

			if (genres != null) {
				// split genres by commas and loop
				String[] genreArr = genres.split("\\s*,\\s*");

				for (int i = 0; i < genreArr.length; i++) {

					if (i > 0) {
						genreQ = genreQ + ",";
					}

					genreQ = genreQ + toGenreLiteral(genreArr[i]);

				}

				genreQ = " AND (genre_1 IN (" + genreQ + ") OR genre_2 IN ("
						+ genreQ + "))";
				genreType = genreQ;

			}


			String adults = uri.getQueryParameter("adult");

			boolean showAdultS = false;

			if (adults == null) {

				showAdultS = false;

			} else {

				showAdultS = Boolean.parseBoolean(adults);

			}

			if(uri.getQueryParameter("lang") != null){
				sqlA = sqlA + langs;
				sqlB = sqlB + langs;
			}


			if(uri.getQueryParameter("genre") != null){
				if(!uri.getQueryParameter("genre").equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12")){
					sqlA = sqlA + genreType;
					sqlB = sqlB + genreType;

				}
			}

			if(!showAdultS){
				sqlA += " AND adult_content = 0";
				sqlB += " AND adult_content = 0";
			}

			selectionArgs = null;

			SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();

			String storiesUnion;

			// "likes, date_created DESC" sorts likes in ascending order, because DESC applies only
			// to date_created.
			storiesUnion = sqb.buildUnionQuery(new String[]{sqlA, sqlB}, "likes, date_created DESC", null);


			qb.setTables("("+ storiesUnion +")");

		}else if(match == 7){

			// BOOKMARKED STORIES
			String sqlA = "SELECT _id, title, date_created, classic, adult_content, lang, cover_art, first_chapter_id, first_chapter_title, opening_lines, chapter_count, author_id, genre_1, genre_2, likes, avatar, last_read, last_chapter, user_name, position, char_pos, account FROM user_history WHERE account ?";


			// Code 7 reads only the account's user_history rows. The single-element union still
			// produces a derived table ordered by last_read DESC.
			if (selectionArgs != null && selectionArgs[0] != null) {

				sqlA = sqlA.replace("?", "= " + DatabaseUtils.sqlEscapeString(selectionArgs[0]));

			} else {
				sqlA = sqlA.replace("?", "IS NULL");
			}


			String langs = uri.getQueryParameter("lang");


			String genreType = "";
			String genreQ = "";


			if (langs != null) {

				String[] langArr = langs.split("\\s*,\\s*");

				String langQ = "";

				for (int i = 0; i < langArr.length; i++) {
					if (i > 0) {
						langQ = langQ + ",";
					}
					langQ = langQ + DatabaseUtils.sqlEscapeString(langArr[i]);
				}

				langQ = " AND lang IN (" + langQ + ")";

				langs = langQ;

			}

			String genres = uri.getQueryParameter("genre");

			if (genres != null) {
				// split genres by commas and loop
				String[] genreArr = genres.split("\\s*,\\s*");

				for (int i = 0; i < genreArr.length; i++) {

					if (i > 0) {
						genreQ = genreQ + ",";
					}

					genreQ = genreQ + toGenreLiteral(genreArr[i]);

				}

				genreQ = " AND (genre_1 IN (" + genreQ + ") OR genre_2 IN ("
						+ genreQ + "))";
				genreType = genreQ;

			}


			String adults = uri.getQueryParameter("adult");

			boolean showAdultS = false;

			if (adults == null) {

				showAdultS = false;

			} else {

				showAdultS = Boolean.parseBoolean(adults);
			}

			if(uri.getQueryParameter("lang") != null){
				sqlA = sqlA + langs;
			}


			if(uri.getQueryParameter("genre") != null){
				if(!uri.getQueryParameter("genre").equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12")){
					sqlA = sqlA + genreType;
				}

			}

			if(!showAdultS){
				sqlA += " AND adult_content = 0";
			}

			selectionArgs = null;

			SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();

			String storiesUnion;

			storiesUnion = sqb.buildUnionQuery(new String[]{sqlA}, "last_read DESC", null);


			qb.setTables("("+ storiesUnion +")");

		}
		else if(match == 12){
			// Without an "account" query parameter every row of the followers table is returned.
			// With one, it is bound as the first argument.
			qb.setTables("followers");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}
			if(uri.getQueryParameter("account") != null){
				qb.appendWhere("account="+"?");
				prependArgs.add("" + uri.getQueryParameter("account"));
			}

		}else if(match == 13){
			qb.setTables("following");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}
			if(uri.getQueryParameter("account") != null){
				qb.appendWhere("account="+"?");
				prependArgs.add("" + uri.getQueryParameter("account"));
			}

		}

		else if(match == 14){
			qb.setTables("user_following");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}
			// Selects the user_following rows whose following_id equals the id in "following/#".
			qb.appendWhere("following_id="+"?");
			prependArgs.add("" + uri.getPathSegments().get(1));

		}else if(match == 15){
			qb.setTables("chapter");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}
			qb.appendWhere("id="+"?");
			prependArgs.add("" + uri.getPathSegments().get(1));

		}else if(match == 16){
			qb.setTables("story_history");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}

			qb.appendWhere("story_id="+"?");
			prependArgs.add("" + uri.getPathSegments().get(1));

		}else if(match == 17){
			qb.setTables("user_likes");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}

			qb.appendWhere("chapter_id="+"?");
			prependArgs.add("" + uri.getPathSegments().get(1));

		}else if(match == 18){
			qb.setTables("user_favs");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}

			qb.appendWhere("chapter_id="+"?");
			prependArgs.add("" + uri.getPathSegments().get(1));

		}

		else if(match == 19){
			qb.setTables("favourite_stories");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}


		}




		else if(match == 20){
			qb.setTables("favs_list");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}

			qb.appendWhere("story_id="+"?");
			// Segment 2 holds the story id, since segments 0 and 1 are "favourites" and "story".
			prependArgs.add("" + uri.getPathSegments().get(2));



		}else if(match == 21){
			qb.setTables("chapter_list");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}
			qb.appendWhere("id="+"?");
			prependArgs.add("" + uri.getPathSegments().get(1));

		}else if(match == 23){
			qb.setTables("chapters_list");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}
			qb.appendWhere("parent_id="+"?");
			prependArgs.add("" + uri.getPathSegments().get(1));

		}else if(match == 24){
			// collect the chapter and all of its ancestors
			String currentId = uri.getPathSegments().get(1);
			String ids = currentId;

			// Walks up the chapter tree. For "contents/7": chapter-list/7 has parent_id 5, so ids
			// becomes "5, 7". Chapter-list/5 then has parent_id 0, which ends the loop. The ids
			// end up listed from the root down to the chapter asked for.
			boolean continueUp = true;
			while(continueUp){
				Uri tempQuery = Uri.parse("content://com.torravio/chapter-list/"+currentId);
				// Calls query again with a code 21 URI, which reads the chapter_list row whose id
				// is currentId.
				Cursor tempCurs = query(tempQuery, null, null, null, null);
				if(tempCurs.moveToFirst()){
					int parentId = tempCurs.getInt(tempCurs.getColumnIndex("parent_id"));

					// A parent id of zero or less, or a missing row, ends the walk.
					if(parentId > 0){
						currentId = parentId+"";
						ids = parentId+", "+ids;
					}else{
						continueUp = false;
					}
				}else{
					continueUp = false;
				}
				tempCurs.close();
			}
			qb.setTables("chapters_list");
			// The ids come from the path and from integer columns, so they are written straight
			// into the IN list and nothing is bound.
			qb.appendWhere("_id IN("+ids+")");


		}else if (match == 25) {
			qb.setTables("user_list");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}

		}

		else if (match == 26) {
			qb.setTables("drafts_list");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}

			if(uri.getQueryParameter("author") != null){
				qb.appendWhere("author_id="+"?");
				prependArgs.add("" + uri.getQueryParameter("author"));
			}


		}

		else if (match == 27) {
			qb.setTables("draft_chapter");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}

			// The id in "drafts/#" is compared with story_sync in draft_chapter.
			qb.appendWhere("story_sync="+"?");
			prependArgs.add(""+uri.getPathSegments().get(1));

		}


		else if (match == 28) {

			qb.setTables("draft_stories");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}

			// As with code 5, get(1) throws before add for bare "serverdrafts". The catch then
			// binds "0" so that the same story_id=? clause still has an argument.
			try {
				prependArgs.add(""+uri.getPathSegments().get(1));

				qb.appendWhere("story_id="+"?");
			} catch (Exception e) {
				prependArgs.add("0");

				qb.appendWhere("story_id="+"?");
			}



		}

		else if (match == 29) {
			qb.setTables("draft_chapter");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}
			qb.appendWhere("chapter_id="+"?");
			prependArgs.add(""+uri.getPathSegments().get(1));


		}

		else if (match == 30) {
			qb.setTables("draft_chapter");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}
			qb.appendWhere("_id="+"?");
			prependArgs.add(""+uri.getPathSegments().get(1));


		}

		else if (match == 31) {
			qb.setTables("user_list");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}

		}else if(match ==32){

			// stories of a single author

			// BOOKMARKED STORIES
			String sqlA = "SELECT _id, title, date_created, classic, adult_content, cover_art, lang, first_chapter_id, first_chapter_title, chapter_count, opening_lines, author_id, genre_1, genre_2, likes, avatar, last_read, last_chapter, user_name, position, char_pos, account FROM user_history WHERE account ?";

			// NON BOOKMARKED STORIES
			String sqlB = "SELECT _id, title, date_created, classic, adult_content, cover_art, lang, first_chapter_id, first_chapter_title, chapter_count, opening_lines, author_id, genre_1, genre_2, likes, avatar, NULL AS last_read, NULL AS last_chapter, user_name, NULL AS 'position', NULL AS 'char_pos', NULL AS 'account' FROM new_stories WHERE _id NOT IN (SELECT _id FROM user_history WHERE account ?)";


			// Code 32 applies the same union and filters as code 1, then limits both SELECTs to
			// the author id in path segment 2 of "users/stories/#". Segment 2 is written as plain
			// text after the other filters.
			if (selectionArgs != null && selectionArgs[0] != null) {

				sqlA = sqlA.replace("?", "= " + DatabaseUtils.sqlEscapeString(selectionArgs[0]));
				sqlB = sqlB.replace("?", "= " + DatabaseUtils.sqlEscapeString(selectionArgs[0]));

			} else {
				sqlA = sqlA.replace("?", "IS NULL");
				sqlB = sqlB.replace("?", "IS NULL");
			}


			String langs = uri.getQueryParameter("lang");


			String genreType = "";
			String genreQ = "";


			if (langs != null) {

				String[] langArr = langs.split("\\s*,\\s*");

				String langQ = "";



				for(int i = 0; i < langArr.length; i++){
					if(i > 0){
						langQ = langQ + ",";
					}
					langQ = langQ + DatabaseUtils.sqlEscapeString(langArr[i]);
				}


				langQ = " AND lang IN ("+langQ+")";

				langs = langQ;


			}


			String genres = uri.getQueryParameter("genre");

			if (genres != null) {
				// split genres by commas and loop
				String[] genreArr = genres.split("\\s*,\\s*");




				for (int i = 0; i < genreArr.length; i++) {

					if (i > 0) {

						genreQ = genreQ + ",";

					}

					genreQ = genreQ + toGenreLiteral(genreArr[i]);

				}


				genreQ = " AND (genre_1 IN (" + genreQ + ") OR genre_2 IN ("
						+ genreQ + "))";
				genreType = genreQ;

			} 


			String adults = uri.getQueryParameter("adult");

			boolean showAdultS = false;

			if (adults == null) {

				showAdultS = false;

			} else {

				showAdultS = Boolean.parseBoolean(adults);

			}


			if(uri.getQueryParameter("lang") != null){
				sqlA = sqlA + langs;
				sqlB = sqlB + langs;
			}

			if(uri.getQueryParameter("genre") != null){
				if(!uri.getQueryParameter("genre").equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12")){
					sqlA = sqlA + genreType;
					sqlB = sqlB + genreType;
				}

			}

			if(!showAdultS){
				sqlA += " AND adult_content = 0";
				sqlB += " AND adult_content = 0";
			}

			//filter by author
			sqlA += " AND author_id = "+uri.getPathSegments().get(2);
			sqlB += " AND author_id = "+uri.getPathSegments().get(2);

			selectionArgs = null;

			SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();

			String storiesUnion;

			storiesUnion = sqb.buildUnionQuery(new String[]{sqlA, sqlB}, "date_created DESC", null);


			qb.setTables("("+ storiesUnion +")");

		}
		else if (match == 33) {
			qb.setTables("draft_stories");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}



		}

		else if (match == 35) {
			qb.setTables("user_likes");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}

		}

		else if (match == 36) {

			String sqla = "SELECT _id, title, date_created, classic, adult_content, lang, cover_art, first_chapter_id, first_chapter_title, opening_lines, chapter_count, author_id, genre_1, genre_2, likes, avatar, last_read, last_chapter, user_name, position, char_pos, account FROM user_history WHERE account ?";

			String sqlb = "SELECT _id, title, date_created, classic, adult_content, lang, cover_art, first_chapter_id, first_chapter_title, opening_lines, chapter_count, author_id, genre_1, genre_2, likes, avatar, NULL AS last_read, NULL AS last_chapter, user_name, NULL AS 'position', NULL AS 'char_pos', NULL AS 'account' FROM new_stories WHERE _id NOT IN (SELECT _id FROM user_history WHERE account ?)";


			// Code 36 matches code 1 in its account, language, genre and adult handling, adds
			// editors_pick = 1 to both SELECTs, and sorts with likes ascending, then date
			// descending.
			if (selectionArgs != null && selectionArgs[0] != null) {

				sqla = sqla.replace("?", "= " + DatabaseUtils.sqlEscapeString(selectionArgs[0]));
				sqlb = sqlb.replace("?", "= " + DatabaseUtils.sqlEscapeString(selectionArgs[0]));

			} else {
				sqla = sqla.replace("?", "IS NULL");
				sqlb = sqlb.replace("?", "IS NULL");
			}


			String langs = uri.getQueryParameter("lang");


			String genreType = "";
			String genreQ = "";


			if(langs != null){

				String[] langArr = langs.split("\\s*,\\s*");

				String langQ = "";



				for(int i = 0; i < langArr.length; i++){
					if(i > 0){
						langQ = langQ + ",";
					}
					langQ = langQ + DatabaseUtils.sqlEscapeString(langArr[i]);
				}


				langQ = " AND lang IN ("+langQ+")";

				langs = langQ;


			}


			String genres = uri.getQueryParameter("genre");

			if (genres != null) {
				// split genres by commas and loop
				String[] genreArr = genres.split("\\s*,\\s*");




				for (int i = 0; i < genreArr.length; i++) {

					if (i > 0) {

						genreQ = genreQ + ",";

					}

					genreQ = genreQ + toGenreLiteral(genreArr[i]);

				}


				genreQ = " AND (genre_1 IN (" + genreQ + ") OR genre_2 IN ("
						+ genreQ + "))";
				genreType = genreQ;

			} 





			String adults = uri.getQueryParameter("adult");

			boolean showAdultS = false;

			if (adults == null) {

				showAdultS = false;

			} else {

				showAdultS = Boolean.parseBoolean(adults);

			}


			if(uri.getQueryParameter("lang") != null){
				sqla = sqla + langs;
				sqlb = sqlb + langs;
			}

			if(uri.getQueryParameter("genre") != null){
				if(!uri.getQueryParameter("genre").equalsIgnoreCase("1,2,3,4,5,6,7,8,9,10,11,12")){
					sqla = sqla + genreType;
					sqlb = sqlb + genreType;
				}

			}

			if(!showAdultS){
				sqla += " AND adult_content = "+0;
				sqlb += " AND adult_content = "+0;
			}

			//add filtering for editors pick (picks are flagged with 1)
			sqla = sqla + " AND editors_pick = 1";
			sqlb = sqlb + " AND editors_pick = 1";

			selectionArgs = null;

			SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();

			String storiesUnion = sqb.buildUnionQuery(new String[]{sqla, sqlb}, "likes, date_created DESC", null);

			qb.setTables("("+ storiesUnion +")");

		}

		else if (match == 37) {

			// Like code 28, but it matches the draft's _id. A path with no id segment binds "0".
			qb.setTables("draft_stories");
			if (uri.getQueryParameter("distinct") != null) {
				qb.setDistinct(true);
			}

			try {
				prependArgs.add(""+uri.getPathSegments().get(1));

				qb.appendWhere("_id="+"?");
			} catch (Exception e) {
				prependArgs.add("0");

				qb.appendWhere("_id="+"?");
			}



		}


		// Passed as text to SQLite's LIMIT clause. A null value means no limit.
		String limit = uri.getQueryParameter("limit");

		qb.buildQuery(projection, selection, combine(prependArgs, selectionArgs), groupBy, null,
				sortOrder, limit);
		Cursor c = null;
		// An error while compiling or running the query is printed and swallowed, so the caller
		// gets null instead of an exception.
		try {
			c = qb.query(db, projection, selection, combine(prependArgs, selectionArgs), groupBy,
					null, sortOrder, limit);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Registers the cursor for change notifications on this URI, the same kind delete and
		// update send with notifyChange.
		if (c != null) {
			// Tell the cursor what URI to watch, so it knows when its source
			// data changes
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	/**
	 * Updates the rows chosen by getTableAndWhere with values and returns the number of rows
	 * changed. The lock and the unknown-code exception work as in delete.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		// Handle incoming URI
		int match = URI_MATCHER.match(uri);

		int count = 0;
		DatabaseOpenHelper database = mOpenHelper;
		if (database == null) {
			throw new UnsupportedOperationException("Unknown URI: " + uri);
		}
		final SQLiteDatabase db = database.getWritableDatabase();

		synchronized (DatabaseClient.sGetTableAndWhereParam)
		{
			getTableAndWhere(uri, match, selection, DatabaseClient.sGetTableAndWhereParam);
			count = db.update(DatabaseClient.sGetTableAndWhereParam.table, values,
					DatabaseClient.sGetTableAndWhereParam.where, selectionArgs);
		}

		// notify all listeners of changes and return itemCount
		if(count > 0 && !db.inTransaction() && match != 4 && match != 11 && match != 15) {
			// Sent only when rows changed outside an open transaction. Updates through codes 4, 11
			// and 15 send no notification, so cursors registered on those URIs are not told.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

}
