/*
 * Every public call builds a path below the server address, and sometimes a form body, then hands
 * them to send(), which turns the form into UTF-8 bytes and passes them to exchange() for one
 * blocking HttpURLConnection request. exchange() turns a status of 400 or more into
 * InvalidResponseException and any IOException into ConnectionException. array() and object() then
 * parse the answer text, and a parse failure also becomes InvalidResponseException. arrayOrNull()
 * and quietly() are for callers that can't take checked exceptions: they print the stack trace and
 * return null or nothing. The class keeps no state beyond its two constants, so calls can be made
 * in any order.
 */
package com.torravio.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.melrilia.writers.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's calls to the story server, over HTTP. The server's address is the string resource
 * server_url; the access token (the account's password) goes along as a bearer token when there
 * is one. Form-encoded POST bodies, JSON answers; an error status carries {"error": message}.
 */
public class NetworkUtilities {

	/**
	 * In milliseconds. It is set once for connecting and once for reading, so a single call can
	 * take longer than 15 seconds in all.
	 */
	private static final int TIMEOUT = 15000;
	/**
	 * The Content-Type of every body that goes through send(); upload_avatar() calls exchange()
	 * directly and gives the picture's own type instead.
	 */
	private static final String FORM = "application/x-www-form-urlencoded";

	// ---- account and environment ----

	/** The app's account, or null when signed out. */
	public static Account getCurrentAccount(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(Constants.ACCOUNT_TYPE);
		// If several accounts of the type exist, only the first one AccountManager returns is
		// used.
		return accounts.length > 0 ? accounts[0] : null;
	}

	public static String getCurrentAccountName(Context context) {
		Account account = getCurrentAccount(context);
		return account == null ? null : account.name;
	}

	/** The access token is kept as the account's password; null when signed out. */
	public static String getAccessToken(Context context) {
		Account account = getCurrentAccount(context);
		// getPassword() returns null for an account with no password stored, and send() then makes
		// the request without an Authorization header.
		return account == null ? null : AccountManager.get(context).getPassword(account);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The service lookup can be null, and getActiveNetworkInfo() is null when no network is
		// active; either case counts as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// ---- sign-in and push ----

	/**
	 * Password grant: answers the server's JSON, holding access_token and user_id. A wrong
	 * password or unknown user throws InvalidResponseException with the server's message.
	 */
	public static JSONObject signIn(Context context, String userName, String password)
			throws InvalidResponseException, ConnectionException {
		// No token is passed, so the request carries no Authorization header; the client id and
		// secret go in the form body with the user's credentials.
		return object(send(context, "POST", "oauth/token", null, form("grant_type", "password",
				"username", userName, "password", password,
				"client_id", Constants.CLIENT_ID, "client_secret", Constants.CLIENT_SECRET)));
	}

	/** Callers retry until true, so a refusal is thrown, never returned. */
	public static boolean setPushKey(Context context, String token, String key)
			throws InvalidResponseException, ConnectionException {
		JSONObject answer = object(send(context, "POST", "push", token, form("key", key)));
		// optBoolean() gives false when "success" is missing or isn't a boolean, so an answer
		// without the key also counts as a refusal.
		if (!answer.optBoolean("success"))
			throw new InvalidResponseException("Push key not stored");
		return true;
	}

	// ---- story lists (25 a page) ----

	private static String filters(boolean adult, String langs, String genres, int offset) {
		// For example, adult true, langs "en", genres null and offset 25 give
		// "?adult=true&lang=en&offset=25". A null list is left out, and adult and offset are
		// always present, so the query is never empty.
		return query("adult", String.valueOf(adult), "lang", langs, "genres", genres, "offset", String.valueOf(offset));
	}

	public static JSONArray getNewStories(Context context, String token, boolean adult, String langs, String genres)
			throws InvalidResponseException, ConnectionException {
		// Offset 0 asks for the first page; the plain and Offset variants share one request path.
		return getNewStoriesOffset(context, token, adult, langs, genres, 0);
	}

	public static JSONArray getNewStoriesOffset(Context context, String token, boolean adult, String langs,
			String genres, int offset) throws InvalidResponseException, ConnectionException {
		return array(send(context, "GET", "stories/new" + filters(adult, langs, genres, offset), token, null));
	}

	public static JSONArray getPopularStories(Context context, String token, boolean adult, String langs,
			String genres) throws InvalidResponseException, ConnectionException {
		return getPopularStoriesOffset(context, token, adult, langs, genres, 0);
	}

	public static JSONArray getPopularStoriesOffset(Context context, String token, boolean adult, String langs,
			String genres, int offset) throws InvalidResponseException, ConnectionException {
		return array(send(context, "GET", "stories/popular" + filters(adult, langs, genres, offset), token, null));
	}

	public static JSONArray getClassicStories(Context context, String token, boolean adult, String langs,
			String genres) throws InvalidResponseException, ConnectionException {
		return getClassicStoriesOffset(context, token, adult, langs, genres, 0);
	}

	public static JSONArray getClassicStoriesOffset(Context context, String token, boolean adult, String langs,
			String genres, int offset) throws InvalidResponseException, ConnectionException {
		return array(send(context, "GET", "stories/classic" + filters(adult, langs, genres, offset), token, null));
	}

	public static JSONArray getEditorsStories(Context context, String token, boolean adult, String langs,
			String genres) throws InvalidResponseException, ConnectionException {
		// Always offset 0: there is no paging variant for picks.
		return array(send(context, "GET", "stories/picks" + filters(adult, langs, genres, 0), token, null));
	}

	/** Stories with the user's bookmarks, all of them (no page). */
	public static JSONArray getStoryHistory(Context context, String token, boolean adult)
			throws InvalidResponseException, ConnectionException {
		// Only the adult flag is sent, e.g. "stories/history?adult=false".
		return array(send(context, "GET", "stories/history" + query("adult", String.valueOf(adult)), token, null));
	}

	/** The second context is what the callers pass; one is enough. */
	public static JSONArray getUserStories(Context context, String token, int userId, boolean adult,
			Context caller, int offset) throws InvalidResponseException, ConnectionException {
		// Languages and genres are passed as null, so only adult and offset reach the query, e.g.
		// "users/7/stories?adult=true&offset=0".
		return array(send(context, "GET", "users/" + userId + "/stories" + filters(adult, null, null, offset), token, null));
	}

	public static JSONArray getFavouriteStories(String token, Context context)
			throws InvalidResponseException, ConnectionException {
		return array(send(context, "GET", "favourites/stories", token, null));
	}

	public static JSONArray getFavouriteChapters(String token, Context context)
			throws InvalidResponseException, ConnectionException {
		return array(send(context, "GET", "favourites/chapters", token, null));
	}

	/** [{story_id}] of stories gone from the server. */
	public static JSONArray getDeletedStories(String token, Context context)
			throws InvalidResponseException, ConnectionException {
		return array(send(context, "GET", "stories/deleted", token, null));
	}

	/** [{chapter_id}] of chapters gone from the server. */
	public static JSONArray getDeletedChapters(String token, Context context)
			throws InvalidResponseException, ConnectionException {
		return array(send(context, "GET", "chapters/deleted", token, null));
	}

	/** [{chapter_id}] of chapters turned back into drafts. */
	public static JSONArray getRevertedChapters(String token, Context context)
			throws InvalidResponseException, ConnectionException {
		return array(send(context, "GET", "chapters/reverted", token, null));
	}

	// ---- reading ----

	/** The full chapter; null when the server refuses it, IOException when it can't be reached. */
	public static JSONObject getChapter(int chapterId, String token, Context context) throws IOException {
		try {
			// An answer that isn't a JSON object also lands in the InvalidResponseException
			// branch, so it returns null as well.
			return object(send(context, "GET", "chapters/" + chapterId, token, null));
		} catch (ConnectionException e) {
			// Only the message is kept; the ConnectionException itself is not attached as the
			// cause.
			throw new IOException(e.getMessage());
		} catch (InvalidResponseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The chapter's continuations; null on failure. */
	public static JSONArray getChapterList(Context context, int chapterId, String token) {
		// On failure the result is null, while a chapter with no continuations should give an
		// empty array, so callers can tell the two apart.
		return arrayOrNull(context, "chapters/" + chapterId + "/next", token);
	}

	/** The chapter and its ancestors; null on failure. */
	public static JSONArray getContents(Context context, int chapterId, String token) {
		return arrayOrNull(context, "chapters/" + chapterId + "/contents", token);
	}

	public static JSONArray getChapterComments(Context context, int chapterId, String token) {
		return arrayOrNull(context, "chapters/" + chapterId + "/comments", token);
	}

	public static void publish_comment(Context context, String token, int chapterId, String text) {
		// form() drops a null text, which leaves an empty body that is still sent with the form
		// Content-Type.
		quietly(context, "POST", "chapters/" + chapterId + "/comments", token, form("content", text));
	}

	public static void like(Context context, String token, int chapterId) {
		// With no form, send() writes no body and sets no Content-Type. unlike() uses the same
		// path with DELETE.
		quietly(context, "POST", "chapters/" + chapterId + "/like", token, null);
	}

	public static void unlike(Context context, String token, int chapterId) {
		quietly(context, "DELETE", "chapters/" + chapterId + "/like", token, null);
	}

	public static void favourite(Context context, String token, int chapterId) {
		quietly(context, "POST", "chapters/" + chapterId + "/favourite", token, null);
	}

	public static void unfavourite(Context context, String token, int chapterId) {
		quietly(context, "DELETE", "chapters/" + chapterId + "/favourite", token, null);
	}

	public static JSONObject report(Context context, String token, int chapterId, String reason, String description)
			throws InvalidResponseException, ConnectionException {
		// A null description is left out of the body, so only the reason is sent.
		return object(send(context, "POST", "chapters/" + chapterId + "/report", token,
				form("reason", reason, "description", description)));
	}

	// ---- moderation (admins) and reverting (the chapter's author) ----

	public static void deleteChapter(Context context, String token, int chapterId, int storyId)
			throws InvalidResponseException, ConnectionException {
		// The answer text is thrown away, and failures reach the caller as exceptions.
		send(context, "DELETE", "stories/" + storyId + "/chapters/" + chapterId, token, null);
	}

	public static void markChapterAdult(Context context, String token, int chapterId, int storyId)
			throws InvalidResponseException, ConnectionException {
		send(context, "POST", "stories/" + storyId + "/chapters/" + chapterId + "/adult", token, null);
	}

	public static void unpublishChapter(Context context, String token, int chapterId, int storyId)
			throws InvalidResponseException, ConnectionException {
		send(context, "POST", "stories/" + storyId + "/chapters/" + chapterId + "/unpublish", token, null);
	}

	// ---- writing ----

	/** {story_id, author, ...}; an empty object on failure, never null. */
	public static JSONObject createStory(Context context, String token, String title) {
		try {
			return object(send(context, "POST", "stories", token, form("title", title)));
		} catch (InvalidResponseException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		// Both kinds of failure end here, so a failed create gives an object with no story_id.
		return new JSONObject();
	}

	public static void renameStory(Context context, String token, String title, int storyId) {
		// A POST on the story's own path, with only the new title in the body.
		quietly(context, "POST", "stories/" + storyId, token, form("title", title));
	}

	/** One entry a draft story; both callers pass true for the flag, whose meaning the server ignores. */
	public static JSONArray getDrafts(Context context, String token, boolean all)
			throws InvalidResponseException, ConnectionException {
		return array(send(context, "GET", "drafts", token, null));
	}

	/** IOException is declared for the callers' handlers; failures come as the other two. */
	public static JSONObject getDraftChapter(Context context, int storyId, int chapterId, String token)
			throws InvalidResponseException, ConnectionException, IOException {
		return object(send(context, "GET", "stories/" + storyId + "/drafts/" + chapterId, token, null));
	}

	/**
	 * Creates (chapterId 0) or updates a draft chapter and answers it; parentId 0 = first
	 * chapter. The token names the user, so userId is not sent.
	 */
	public static JSONObject saveDraft(Context context, String token, int storyId, int chapterId, int userId,
			String title, String content, String lang, int chapterNumber, boolean adult, int parentId)
			throws InvalidResponseException, ConnectionException, UnsupportedEncodingException {
		// Calls encode() rather than form(), so UnsupportedEncodingException reaches the caller as
		// declared. For example, chapterNumber 3, adult false and parentId 0 give
		// "...&chapter_number=3&adult=false&parent_id=0". A null title or content is left out.
		String body = encode("title", title, "content", content, "lang", lang,
				"chapter_number", String.valueOf(chapterNumber), "adult", String.valueOf(adult),
				"parent_id", String.valueOf(parentId));
		// A new draft goes to ".../drafts/0", for example "stories/12/drafts/0".
		return object(send(context, "POST", "stories/" + storyId + "/drafts/" + chapterId, token, body));
	}

	public static void deleteDraftChapter(Context context, String token, int chapterId, int storyId)
			throws InvalidResponseException, ConnectionException {
		send(context, "DELETE", "stories/" + storyId + "/drafts/" + chapterId, token, null);
	}

	/** chapterId 0 publishes the user's latest draft in the story. */
	public static void publish(Context context, String token, int storyId, int chapterId, String lang,
			boolean adult, int cat1, int cat2) {
		// Sent through quietly(), so a failed publish is printed and not reported to the caller.
		quietly(context, "POST", "stories/" + storyId + "/drafts/" + chapterId + "/publish", token,
				form("lang", lang, "adult", String.valueOf(adult), "cat1", String.valueOf(cat1), "cat2", String.valueOf(cat2)));
	}

	// ---- users ----

	public static JSONObject getProfile(String token, int userId, Context context)
			throws InvalidResponseException, ConnectionException {
		return object(send(context, "GET", "users/" + userId, token, null));
	}

	public static void updateProfile(Context context, String token, String name, String biog, String dob)
			throws InvalidResponseException, ConnectionException {
		// Null fields are left out of the body, not sent empty.
		send(context, "POST", "profile", token, form("name", name, "biog", biog, "dob", dob));
	}

	/** Sends the picture's bytes as they are. */
	public static void upload_avatar(Context context, String token, Uri image) {
		try {
			// The whole picture is read into memory before the request is made. The finally block
			// closes the stream even when reading fails.
			InputStream in = context.getContentResolver().openInputStream(image);
			byte[] bytes;
			try {
				bytes = readAll(in);
			} finally {
				in.close();
			}
			// When the resolver can't give a MIME type, the bytes are labelled image/jpeg.
			String type = context.getContentResolver().getType(image);
			exchange(context, "POST", "profile/avatar", token, type == null ? "image/jpeg" : type, bytes);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidResponseException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
	}

	public static JSONArray getFollowers(Context context, String token, int userId) {
		return arrayOrNull(context, "users/" + userId + "/followers", token);
	}

	/** Never null: an empty array on failure. */
	public static JSONArray getFollowersExtend(Context context, String token, int userId, int offset) {
		// The offset goes on as a query, e.g. "users/5/followers?offset=50".
		JSONArray followers = arrayOrNull(context, "users/" + userId + "/followers"
				+ query("offset", String.valueOf(offset)), token);
		return followers == null ? new JSONArray() : followers;
	}

	public static JSONArray getFollowing(Context context, String token, int userId) {
		return arrayOrNull(context, "users/" + userId + "/following", token);
	}

	public static void followUser(Context context, String token, int userId) {
		quietly(context, "POST", "users/" + userId + "/follow", token, null);
	}

	public static void unfollowUser(Context context, String token, int userId) {
		quietly(context, "DELETE", "users/" + userId + "/follow", token, null);
	}

	/** Top authors by likes earned. */
	public static JSONArray getPopular(Context context, String token) {
		// arrayOrNull(): null on any failure, as in getPopularWeekly().
		return arrayOrNull(context, "authors/top", token);
	}

	/** Top authors by likes earned in the last 7 days. */
	public static JSONArray getPopularWeekly(Context context, String token) {
		return arrayOrNull(context, "authors/weekly", token);
	}

	/** The signed-in user's activity, newest first. */
	public static JSONArray getTimeline(Context context, String token)
			throws InvalidResponseException, ConnectionException {
		return array(send(context, "GET", "timeline", token, null));
	}

	/** Another user's activity, newest first. */
	public static JSONArray getFeed(Context context, String token, int userId)
			throws InvalidResponseException, ConnectionException {
		return array(send(context, "GET", "users/" + userId + "/feed", token, null));
	}

	// ---- reading history ----

	/** Sends the bookmarks changed locally, answers those changed on the server since then; null on failure. */
	public static JSONArray syncHistory(String token, JSONArray bookmarks, long since, Context context) {
		try {
			// The bookmarks travel as their JSON text in a single form field, and since as its
			// decimal string. A null bookmarks array throws NullPointerException, which the
			// catches below don't handle.
			return array(send(context, "POST", "history/sync", token,
					form("series", bookmarks.toString(), "since", String.valueOf(since))));
		} catch (InvalidResponseException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void clearHistory(Context context, String token) throws InvalidResponseException, ConnectionException {
		send(context, "DELETE", "history", token, null);
	}

	// ---- HTTP ----

	/** Pairs of name and value, form-encoded; null values are left out. */
	private static String encode(String... pairs) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		// The values come in name and value pairs, so the count must be even; an odd count throws
		// ArrayIndexOutOfBoundsException at pairs[i + 1]. Only values are checked for null.
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] == null)
				continue;
			// The '&' only goes between pairs that are kept, so a dropped first pair leaves no
			// leading '&'.
			if (sb.length() > 0)
				sb.append('&');
			// URLEncoder turns a space into '+', so ("title", "A b", "lang", null) gives
			// "title=A+b".
			sb.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	/** encode() for callers that may not throw; UTF-8 is always there. */
	private static String form(String... pairs) {
		try {
			return encode(pairs);
		} catch (UnsupportedEncodingException e) {
			// Reached only if the platform lacked UTF-8.
			throw new RuntimeException(e);
		}
	}

	private static String query(String... pairs) {
		String q = form(pairs);
		// An all-null query gives "", so the path never ends in a bare '?'.
		return q.length() == 0 ? "" : "?" + q;
	}

	private static String send(Context context, String method, String path, String token, String form)
			throws InvalidResponseException, ConnectionException {
		byte[] body = null;
		// A null form means no body: GET and the bodiless POSTs and DELETEs send nothing.
		if (form != null) {
			try {
				body = form.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		return exchange(context, method, path, token, FORM, body);
	}

	/** One request; an error status becomes InvalidResponseException, a failed connection ConnectionException. */
	private static String exchange(Context context, String method, String path, String token, String type, byte[] body)
			throws InvalidResponseException, ConnectionException {
		HttpURLConnection conn = null;
		try {
			// Paths have no leading slash, so server_url must end with one. A malformed URL is an
			// IOException and becomes ConnectionException.
			conn = (HttpURLConnection) new URL(context.getString(R.string.server_url) + path).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			// When the token is null, as in signIn(), the request goes without an Authorization
			// header.
			if (token != null)
				conn.setRequestProperty("Authorization", "Bearer " + token);
			if (body != null) {
				// setDoOutput() must come before getOutputStream(). The stream is closed before
				// getResponseCode() is read.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", type);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = conn.getResponseCode();
			// Codes below 400 are read from the normal stream. getErrorStream() can be null when
			// the error has no body, and the text then stays "".
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			String text = "";
			if (in != null) {
				try {
					text = new String(readAll(in), "UTF-8");
				} finally {
					in.close();
				}
			}
			if (status >= 400) {
				String message = "HTTP " + status;
				try {
					// The message is the server's "error" string. For a 401 with {"error":"Bad
					// password"} it is "Bad password"; an empty or non-JSON body, or one without
					// the key, throws JSONException and leaves "HTTP 401".
					message = new JSONObject(text).getString("error");
				} catch (JSONException e) {
				}
				throw new InvalidResponseException(message);
			}
			// A success can have an empty text. Callers that parse it then get
			// InvalidResponseException from array() or object(), while those that drop it are not
			// affected.
			return text;
		} catch (IOException e) {
			// This covers timeouts, unreachable hosts and failed reads. toString() keeps the
			// exception's class name in the message.
			throw new ConnectionException(e.toString());
		} finally {
			// Runs on every path, including the thrown errors, so each call releases its
			// connection.
			if (conn != null)
				conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		// read() returns -1 at end of stream, which ends the loop; data is copied in chunks of up
		// to 8192 bytes.
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		return buf.toByteArray();
	}

	private static JSONArray array(String text) throws InvalidResponseException {
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			// The parser's message is kept. An empty answer, or an object where an array is
			// expected, fails here.
			throw new InvalidResponseException("Not a JSON array: " + e.getMessage());
		}
	}

	private static JSONObject object(String text) throws InvalidResponseException {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new InvalidResponseException("Not a JSON object: " + e.getMessage());
		}
	}

	/**
	 * Always a GET. Callers get null for every kind of failure: a refusal, a connection failure or
	 * a bad answer.
	 */
	private static JSONArray arrayOrNull(Context context, String path, String token) {
		try {
			return array(send(context, "GET", path, token, null));
		} catch (InvalidResponseException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** For calls whose callers ignore the answer and may not be thrown at. */
	private static void quietly(Context context, String method, String path, String token, String form) {
		try {
			// The answer text is discarded even when the call succeeds.
			send(context, method, path, token, form);
		} catch (InvalidResponseException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
	}
}
