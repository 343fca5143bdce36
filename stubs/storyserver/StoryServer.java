package storyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's story server, which can't be had: the HTTP routes NetworkUtilities
 * calls, plus sign-in, over the JDK's HttpServer on 127.0.0.1. State lives in memory (Store); the
 * users who may sign in come from a seed file, read at start from stubs/storyserver/users.txt
 * (relative to the working directory).
 *
 * Run on its own from the project root with the README's command (the android-all jar on the
 * class path gives org.json); the port is optional, default 8787.
 */
public class StoryServer {

	private static HttpServer server;
	private static Store store;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
		start(port);
		System.out.println("Story server on http://127.0.0.1:" + port + "/ with " + store.users.size() + " users");
	}

	/** Start with fresh state on the given port (tests start it in their own process). */
	public static synchronized void start(int port) throws IOException {
		stop();
		Store s = new Store();
		s.loadUsers(new File("stubs/storyserver/users.txt"));
		store = s;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				answer(ex);
			}
		});
		server.start();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private static void answer(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			Object result;
			synchronized (store) {
				result = route(new Request(ex));
			}
			if (result instanceof Store.User) {
				Store.User u = (Store.User) result;
				out = u.avatar;
				type = u.avatarType;
			} else {
				out = JSONObject.wrap(result).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Store.Fail f) {
			status = f.status;
			out = error(f.getMessage());
		} catch (JSONException e) {
			status = 400;
			out = error("Bad JSON: " + e.getMessage());
		} catch (NumberFormatException e) {
			status = 400;
			out = error("Not a number: " + e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			out = error(e.toString());
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static byte[] error(String message) {
		Store.Obj o = new Store.Obj().with("error", message);
		return JSONObject.wrap(o).toString().getBytes(StandardCharsets.UTF_8);
	}

	/** One request: method, path, query and form fields, the body and the asker. */
	static class Request {
		final String method, path;
		final Map<String, String> params = new HashMap<String, String>();
		final byte[] body;
		final String contentType;
		final Store.Ask ask;
		final List<Integer> ids = new ArrayList<Integer>();

		Request(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			String p = ex.getRequestURI().getPath();
			path = p.replaceAll("^/+|/+$", "");
			body = ex.getRequestBody().readAllBytes();
			contentType = ex.getRequestHeaders().getFirst("Content-Type");
			decode(ex.getRequestURI().getRawQuery());
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
				decode(new String(body, StandardCharsets.UTF_8));
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = "127.0.0.1:" + ex.getLocalAddress().getPort();
			ask = new Store.Ask(store.userFor(token), "http://" + host + "/");
		}

		private void decode(String form) {
			if (form == null || form.length() == 0)
				return;
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}

		/** Does "METHOD a/#/b" fit? Each # takes a number, kept in ids. */
		boolean is(String method, String pattern) {
			if (!this.method.equals(method))
				return false;
			String[] want = pattern.split("/"), got = path.split("/");
			if (want.length != got.length)
				return false;
			ids.clear();
			for (int i = 0; i < want.length; i++) {
				if (want[i].equals("#")) {
					if (!got[i].matches("-?\\d{1,9}"))
						return false;
					ids.add(Integer.valueOf(got[i]));
				} else if (!want[i].equals(got[i])) {
					return false;
				}
			}
			return true;
		}

		int id(int i) {
			return ids.get(i);
		}

		String get(String key) {
			return params.get(key);
		}

		boolean flag(String key) {
			return Store.flag(params, key);
		}

		int offset() {
			int o = Store.num(params.get("offset"), 0);
			if (o < 0)
				throw new Store.Fail(400, "Negative offset");
			return o;
		}
	}

	private static Object route(Request r) throws JSONException {
		Store s = store;
		Store.Ask a = r.ask;
		// sign-in and push
		if (r.is("POST", "oauth/token"))
			return s.signIn(r.get("grant_type"), r.get("username"), r.get("password"));
		if (r.is("POST", "push"))
			return s.setPushKey(a, r.get("key"));
		// story lists
		if (r.is("GET", "stories/new"))
			return s.newStories(a, r.flag("adult"), r.get("lang"), r.get("genres"), r.offset());
		if (r.is("GET", "stories/popular"))
			return s.popularStories(a, r.flag("adult"), r.get("lang"), r.get("genres"), r.offset());
		if (r.is("GET", "stories/classic"))
			return s.classicStories(a, r.flag("adult"), r.get("lang"), r.get("genres"), r.offset());
		if (r.is("GET", "stories/picks"))
			return s.editorsStories(a, r.flag("adult"), r.get("lang"), r.get("genres"));
		if (r.is("GET", "stories/history"))
			return s.storyHistory(a, r.flag("adult"));
		if (r.is("GET", "stories/deleted"))
			return s.deletedStories();
		if (r.is("GET", "users/#/stories"))
			return s.userStories(a, r.id(0), r.flag("adult"), r.offset());
		if (r.is("GET", "favourites/stories"))
			return s.favouriteStories(a);
		if (r.is("GET", "favourites/chapters"))
			return s.favouriteChapters(a);
		// chapters
		if (r.is("GET", "chapters/deleted"))
			return s.deletedChapters();
		if (r.is("GET", "chapters/reverted"))
			return s.revertedChapters();
		if (r.is("GET", "chapters/#"))
			return s.getChapter(a, r.id(0));
		if (r.is("GET", "chapters/#/next"))
			return s.nextChapters(a, r.id(0));
		if (r.is("GET", "chapters/#/contents"))
			return s.contents(a, r.id(0));
		if (r.is("GET", "chapters/#/comments"))
			return s.comments(a, r.id(0));
		if (r.is("POST", "chapters/#/comments"))
			return s.postComment(a, r.id(0), r.get("content"));
		if (r.is("POST", "chapters/#/like"))
			return s.mark(a, r.id(0), true, true);
		if (r.is("DELETE", "chapters/#/like"))
			return s.mark(a, r.id(0), true, false);
		if (r.is("POST", "chapters/#/favourite"))
			return s.mark(a, r.id(0), false, true);
		if (r.is("DELETE", "chapters/#/favourite"))
			return s.mark(a, r.id(0), false, false);
		if (r.is("POST", "chapters/#/report"))
			return s.report(a, r.id(0), r.get("reason"), r.get("description"));
		// moderation
		if (r.is("DELETE", "stories/#/chapters/#"))
			return s.deleteChapter(a, r.id(0), r.id(1));
		if (r.is("POST", "stories/#/chapters/#/adult"))
			return s.markAdult(a, r.id(0), r.id(1));
		if (r.is("POST", "stories/#/chapters/#/unpublish"))
			return s.unpublish(a, r.id(0), r.id(1));
		// writing
		if (r.is("POST", "stories"))
			return s.createStory(a, r.get("title"));
		if (r.is("POST", "stories/#"))
			return s.renameStory(a, r.id(0), r.get("title"));
		if (r.is("GET", "drafts"))
			return s.drafts(a);
		if (r.is("GET", "stories/#/drafts/#"))
			return s.getDraft(a, r.id(0), r.id(1));
		if (r.is("POST", "stories/#/drafts/#"))
			return s.saveDraft(a, r.id(0), r.id(1), r.params);
		if (r.is("DELETE", "stories/#/drafts/#"))
			return s.deleteDraft(a, r.id(0), r.id(1));
		if (r.is("POST", "stories/#/drafts/#/publish"))
			return s.publish(a, r.id(0), r.id(1), r.params);
		// users
		if (r.is("GET", "users/#"))
			return s.profile(a, r.id(0));
		if (r.is("POST", "profile"))
			return s.updateProfile(a, r.params);
		if (r.is("POST", "profile/avatar"))
			return s.uploadAvatar(a, r.body, r.contentType);
		if (r.is("GET", "avatars/#/#")) {
			Store.User u = s.user(r.id(0));
			if (u.avatar == null)
				throw new Store.Fail(404, "No avatar");
			return u;
		}
		if (r.is("GET", "users/#/followers"))
			return s.followers(a, r.id(0), r.offset());
		if (r.is("GET", "users/#/following"))
			return s.following(a, r.id(0));
		if (r.is("POST", "users/#/follow"))
			return s.follow(a, r.id(0), true);
		if (r.is("DELETE", "users/#/follow"))
			return s.follow(a, r.id(0), false);
		if (r.is("GET", "authors/top"))
			return s.topAuthors(a, false);
		if (r.is("GET", "authors/weekly"))
			return s.topAuthors(a, true);
		if (r.is("GET", "timeline"))
			return s.activity(a, Store.need(a).id);
		if (r.is("GET", "users/#/feed"))
			return s.activity(a, r.id(0));
		// reading history
		if (r.is("POST", "history/sync")) {
			if (r.get("series") == null)
				throw new Store.Fail(400, "series missing");
			long since = r.get("since") == null ? 0 : Long.parseLong(r.get("since"));
			return s.syncHistory(a, new JSONArray(r.get("series")), since);
		}
		if (r.is("DELETE", "history"))
			return s.clearHistory(a);
		throw new Store.Fail(404, "No route " + r.method + " /" + r.path);
	}
}
