package storyserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the state of the app's story server (which can't be had): users, stories,
 * chapters, drafts, comments, likes, favourites, follows, bookmarks, activity and push keys, all
 * in memory. Every answer is built from this state.
 */
class Store {

	static final int PAGE = 25;
	static final long DAY = 24L * 3600 * 1000;
	/** The app's hard-coded admins (ReaderActivity). */
	static final int ADMIN_A = 2, ADMIN_B = 976;
	/** Classic: a public story first published at least 30 days ago, with at least 3 likes. */
	static final long CLASSIC_AGE = 30 * DAY;
	static final int CLASSIC_LIKES = 3;
	/* Editors' pick: a public story one of whose chapters an admin has favourited. */

	/** An error answer: HTTP status and message. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		Fail(int status, String message) { super(message); this.status = status; }
	}

	/** A JSON object in the making; the server turns it into JSON with JSONObject.wrap. */
	static class Obj extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;
		Obj with(String key, Object value) {
			put(key, value);
			return this;
		}
	}

	/** A JSON array in the making. */
	static class Arr extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;
		Arr() {}
		Arr(List<? extends Object> items) { super(items); }
		void put(Object item) {
			add(item);
		}
	}

	/** Who asks (null when no or an unknown token) and the server's own address, for avatar URLs. */
	static class Ask {
		final User me;
		final String base;
		Ask(User me, String base) { this.me = me; this.base = base; }
	}

	static class User {
		int id;
		String userName, password, name, biog = "";
		long joined;
		byte[] avatar;
		String avatarType;
		int avatarVersion;
		String pushKey;
	}

	static class Story {
		int id, ownerId;
		String title;
		long modified, publishedAt; // publishedAt 0: never published
		boolean deleted;
	}

	static class Chapter {
		int id, storyId, ownerId, parentId, number, cat1, cat2;
		String title = "", content = "", lang = "eng";
		boolean adult, published, deleted;
		long modified, publishedAt; // publishedAt 0: never published
	}

	static class Comment {
		int chapterId, userId;
		String content;
		long time;
	}

	/** A like or a favourite. */
	static class Mark {
		int userId, chapterId;
		long time;
	}

	static class Follow {
		int followerId, followeeId;
	}

	static class Bookmark {
		int userId, storyId, lastRead, lastChapter, charPos;
		String position;
		long changed;
	}

	/** An activity entry: follow, like, comment, favourite, chapter or story. */
	static class Activity {
		String verb;
		int actorId, targetId, chapterId;
		long time;
	}

	static class Report {
		int userId, chapterId;
		String reason, description;
		long time;
	}

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, Integer> tokens = new HashMap<String, Integer>();
	final Map<Integer, Story> stories = new LinkedHashMap<Integer, Story>();
	final Map<Integer, Chapter> chapters = new LinkedHashMap<Integer, Chapter>();
	final List<Comment> comments = new ArrayList<Comment>();
	final List<Mark> likes = new ArrayList<Mark>();
	final List<Mark> favourites = new ArrayList<Mark>();
	final List<Follow> follows = new ArrayList<Follow>();
	final List<Bookmark> bookmarks = new ArrayList<Bookmark>();
	final List<Activity> activities = new ArrayList<Activity>();
	final List<Report> reports = new ArrayList<Report>();
	int nextStory = 1, nextChapter = 1;
	private final SecureRandom random = new SecureRandom();

	/** Seed users, one a line: id, user name, password, display name ('#' starts a comment). */
	void loadUsers(File file) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] f = line.split(",", 4);
				User u = new User();
				u.id = Integer.parseInt(f[0].trim());
				u.userName = f[1].trim();
				u.password = f[2].trim();
				u.name = f.length > 3 ? f[3].trim() : u.userName;
				u.joined = System.currentTimeMillis();
				users.put(u.id, u);
			}
		} finally {
			in.close();
		}
	}

	// ---- helpers ----

	static long now() {
		return System.currentTimeMillis();
	}

	static String london(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		return f.format(new Date(t));
	}

	/** The server's own zone, which is the device's when both run on this machine. */
	static String local(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	static boolean isAdmin(int userId) {
		return userId == ADMIN_A || userId == ADMIN_B;
	}

	User userFor(String token) {
		Integer id = token == null ? null : tokens.get(token);
		return id == null ? null : users.get(id);
	}

	static User need(Ask a) {
		if (a.me == null)
			throw new Fail(401, "Sign-in required");
		return a.me;
	}

	User user(int id) {
		User u = users.get(id);
		if (u == null)
			throw new Fail(404, "No user " + id);
		return u;
	}

	Story story(int id) {
		Story s = stories.get(id);
		if (s == null || s.deleted)
			throw new Fail(404, "No story " + id);
		return s;
	}

	Chapter chapter(int id) {
		Chapter c = chapters.get(id);
		if (c == null || c.deleted)
			throw new Fail(404, "No chapter " + id);
		return c;
	}

	/** A chapter anyone may read. */
	Chapter publicChapter(int id) {
		Chapter c = chapter(id);
		if (!c.published)
			throw new Fail(404, "No chapter " + id);
		return c;
	}

	/** A chapter of the given story. */
	Chapter chapterOf(int storyId, int chapterId) {
		Chapter c = chapter(chapterId);
		if (c.storyId != storyId)
			throw new Fail(404, "Chapter " + chapterId + " is not in story " + storyId);
		return c;
	}

	static boolean visible(Chapter c) {
		return c.published && !c.deleted;
	}

	/** The story's first chapter: the earliest published chapter without a parent; null = not public. */
	Chapter first(Story s) {
		if (s.deleted)
			return null;
		Chapter best = null;
		for (Chapter c : chapters.values())
			if (c.storyId == s.id && c.parentId == 0 && visible(c) && (best == null || c.publishedAt < best.publishedAt))
				best = c;
		return best;
	}

	List<Chapter> children(int chapterId) {
		List<Chapter> r = new ArrayList<Chapter>();
		for (Chapter c : chapters.values())
			if (c.parentId == chapterId && visible(c))
				r.add(c);
		return r;
	}

	static int count(List<Mark> marks, int chapterId) {
		int n = 0;
		for (Mark m : marks)
			if (m.chapterId == chapterId)
				n++;
		return n;
	}

	static Mark find(List<Mark> marks, int userId, int chapterId) {
		for (Mark m : marks)
			if (m.userId == userId && m.chapterId == chapterId)
				return m;
		return null;
	}

	/** Likes or favourites over the story's public chapters. */
	int storyCount(List<Mark> marks, Story s) {
		int n = 0;
		for (Chapter c : chapters.values())
			if (c.storyId == s.id && visible(c))
				n += count(marks, c.id);
		return n;
	}

	boolean classic(Story s) {
		return now() - s.publishedAt >= CLASSIC_AGE && storyCount(likes, s) >= CLASSIC_LIKES;
	}

	boolean editorsPick(Story s) {
		for (Mark m : favourites) {
			Chapter c = chapters.get(m.chapterId);
			if (c.storyId == s.id && visible(c) && isAdmin(m.userId))
				return true;
		}
		return false;
	}

	boolean follows(int followerId, int followeeId) {
		for (Follow f : follows)
			if (f.followerId == followerId && f.followeeId == followeeId)
				return true;
		return false;
	}

	Bookmark bookmark(int userId, int storyId) {
		for (Bookmark b : bookmarks)
			if (b.userId == userId && b.storyId == storyId)
				return b;
		return null;
	}

	void log(String verb, User actor, int targetId, Chapter c) {
		Activity e = new Activity();
		e.verb = verb;
		e.actorId = actor.id;
		e.targetId = targetId;
		e.chapterId = c == null ? 0 : c.id;
		e.time = now();
		activities.add(e);
	}

	/** Undoing a like, favourite or follow drops its entry. */
	void unlog(String verb, int actorId, int targetId, int chapterId) {
		for (Iterator<Activity> i = activities.iterator(); i.hasNext();) {
			Activity e = i.next();
			if (e.verb.equals(verb) && e.actorId == actorId && e.targetId == targetId && e.chapterId == chapterId)
				i.remove();
		}
	}

	static String opening(String content) {
		return content.length() > 200 ? content.substring(0, 200) : content;
	}

	static Obj ok() {
		return new Obj().with("success", true);
	}

	// ---- JSON shapes ----

	Obj userJson(User u, Ask a) {
		int given = 0, earned = 0, weekly = 0, followers = 0, following = 0, chaptersStarted = 0, storiesStarted = 0;
		long weekAgo = now() - 7 * DAY;
		for (Mark m : likes) {
			Chapter c = chapters.get(m.chapterId);
			if (m.userId == u.id)
				given++;
			if (c.ownerId == u.id && visible(c)) {
				earned++;
				if (m.time >= weekAgo)
					weekly++;
			}
		}
		for (Follow f : follows) {
			if (f.followeeId == u.id)
				followers++;
			if (f.followerId == u.id)
				following++;
		}
		for (Chapter c : chapters.values())
			if (c.ownerId == u.id && visible(c))
				chaptersStarted++;
		for (Story s : stories.values())
			if (s.ownerId == u.id && first(s) != null)
				storiesStarted++;
		Obj o = new Obj();
		o.put("id", u.id);
		o.put("user_id", u.id);
		o.put("username", u.userName);
		o.put("name", u.name);
		o.put("biog", u.biog);
		o.put("avatar", avatarUrl(u, a));
		o.put("likes", new Obj().with("likes", given).with("liked", earned));
		o.put("weekly_likes", weekly);
		o.put("followers", followers);
		o.put("following", following);
		o.put("joined", london(u.joined));
		o.put("chapters_started", chaptersStarted);
		o.put("stories_started", storiesStarted);
		if (a.me != null)
			o.put("am_following", follows(a.me.id, u.id));
		return o;
	}

	/** The client adds "?preset=...", so the version sits in the path: a new upload is a new URL. */
	static String avatarUrl(User u, Ask a) {
		return u.avatar == null ? "" : a.base + "avatars/" + u.id + "/" + u.avatarVersion;
	}

	static Arr genres(Chapter c, boolean both) {
		Arr g = new Arr();
		if (c.cat1 > 0)
			g.put(new Obj().with("id", c.cat1));
		if (both && c.cat2 > 0)
			g.put(new Obj().with("id", c.cat2));
		return g;
	}

	Obj bookmarkJson(Bookmark b) {
		return new Obj().with("story_id", b.storyId).with("last_read", b.lastRead).with("last_chapter", b.lastChapter)
				.with("position", b.position).with("char_pos", b.charPos);
	}

	/** A public story; first is its first chapter. */
	Obj storyJson(Story s, Chapter first, Ask a) {
		int chapterCount = 0;
		for (Chapter c : chapters.values())
			if (c.storyId == s.id && visible(c))
				chapterCount++;
		Obj o = new Obj();
		o.put("id", s.id);
		o.put("story_id", s.id);
		o.put("title", s.title);
		o.put("story_title", s.title);
		o.put("lang", first.lang);
		o.put("adult_content", first.adult);
		o.put("editors_pick", editorsPick(s));
		o.put("classic", classic(s));
		o.put("first_chapter_id", first.id);
		o.put("first_chapter_title", first.title);
		o.put("opening_lines", opening(first.content));
		o.put("cover_art", ""); // nothing in the app sets a cover
		o.put("author", userJson(user(s.ownerId), a));
		o.put("likes", storyCount(likes, s));
		o.put("favs_number", storyCount(favourites, s));
		o.put("favourite", count(favourites, first.id));
		o.put("chapter_count", chapterCount);
		o.put("genre", genres(first, true));
		o.put("date_created", london(s.publishedAt));
		Bookmark b = a.me == null ? null : bookmark(a.me.id, s.id);
		if (b != null)
			o.put("bookmark", bookmarkJson(b));
		return o;
	}

	/** The chapter fields every chapter shape shares. */
	Obj chapterBase(Chapter c, Ask a) {
		Obj o = new Obj();
		o.put("id", c.id);
		o.put("story_id", c.storyId);
		o.put("parent_id", c.parentId);
		o.put("author", userJson(user(c.ownerId), a));
		o.put("chapter_number", c.number);
		o.put("title", c.title);
		o.put("lang", c.lang);
		o.put("story_title", stories.get(c.storyId).title);
		return o;
	}

	Obj chapterListJson(Chapter c, Ask a) {
		Obj o = chapterBase(c, a);
		o.put("date_created", london(c.publishedAt));
		o.put("opening_lines", opening(c.content));
		o.put("likes", count(likes, c.id));
		o.put("cover_art", "");
		o.put("genre", genres(c, c.parentId == 0));
		return o;
	}

	Obj chapterJson(Chapter c, Ask a) {
		Obj o = chapterListJson(c, a);
		o.put("content", c.content);
		o.put("favourite", count(favourites, c.id));
		o.put("closed", false); // nothing in the app closes a chapter
		int n = 0;
		for (Comment m : comments)
			if (m.chapterId == c.id)
				n++;
		o.put("comments", n);
		o.put("adult_content", c.adult);
		o.put("unpublishable", a.me != null && a.me.id == c.ownerId && children(c.id).isEmpty());
		o.put("i_like", a.me != null && find(likes, a.me.id, c.id) != null);
		o.put("i_favourite", a.me != null && find(favourites, a.me.id, c.id) != null);
		return o;
	}

	Obj draftJson(Chapter c, Ask a) {
		Obj o = chapterBase(c, a);
		o.put("content", c.content);
		o.put("is_plus_18", c.adult);
		o.put("modified", local(c.modified));
		return o;
	}

	// ---- sign-in and push ----

	Obj signIn(String grantType, String userName, String password) {
		if (!"password".equals(grantType))
			throw new Fail(400, "Unsupported grant_type");
		for (User u : users.values()) {
			if (u.userName.equalsIgnoreCase(userName == null ? "" : userName.trim()) && u.password.equals(password)) {
				String token = new java.math.BigInteger(130, random).toString(32);
				tokens.put(token, u.id);
				return new Obj().with("access_token", token).with("token_type", "bearer").with("user_id", u.id)
						.with("username", u.userName).with("name", u.name);
			}
		}
		throw new Fail(401, "Wrong user name or password");
	}

	Obj setPushKey(Ask a, String key) {
		User me = need(a);
		if (key == null || key.length() == 0)
			throw new Fail(400, "key missing");
		me.pushKey = key;
		return ok();
	}

	// ---- story lists ----

	/** Filter, sort and page the public stories; offset < 0 = no paging. */
	Arr storyList(Ask a, boolean adult, String lang, String genres, int offset, Comparator<Story> order,
			StoryTest test) {
		Set<String> langs = split(lang), cats = split(genres);
		List<Story> picked = new ArrayList<Story>();
		Map<Story, Chapter> firsts = new HashMap<Story, Chapter>();
		for (Story s : stories.values()) {
			Chapter f = first(s);
			if (f == null || (!adult && f.adult))
				continue;
			if (langs != null && !langs.contains(f.lang))
				continue;
			if (cats != null && !cats.contains(String.valueOf(f.cat1)) && !cats.contains(String.valueOf(f.cat2)))
				continue;
			if (test != null && !test.accept(s))
				continue;
			picked.add(s);
			firsts.put(s, f);
		}
		Collections.sort(picked, order);
		Arr r = new Arr();
		int from = Math.max(offset, 0), to = offset < 0 ? picked.size() : Math.min(picked.size(), from + PAGE);
		for (int i = from; i < to; i++)
			r.put(storyJson(picked.get(i), firsts.get(picked.get(i)), a));
		return r;
	}

	interface StoryTest {
		boolean accept(Story s);
	}

	static Set<String> split(String list) {
		if (list == null || list.trim().length() == 0)
			return null;
		Set<String> r = new HashSet<String>();
		for (String p : list.split(","))
			r.add(p.trim());
		return r;
	}

	final Comparator<Story> newest = new Comparator<Story>() {
		public int compare(Story x, Story y) {
			return Long.compare(y.publishedAt, x.publishedAt);
		}
	};

	final Comparator<Story> mostLiked = new Comparator<Story>() {
		public int compare(Story x, Story y) {
			int c = storyCount(likes, y) - storyCount(likes, x);
			return c != 0 ? c : newest.compare(x, y);
		}
	};

	Arr newStories(Ask a, boolean adult, String lang, String genres, int offset) {
		return storyList(a, adult, lang, genres, offset, newest, null);
	}

	Arr popularStories(Ask a, boolean adult, String lang, String genres, int offset) {
		return storyList(a, adult, lang, genres, offset, mostLiked, null);
	}

	Arr classicStories(Ask a, boolean adult, String lang, String genres, int offset) {
		return storyList(a, adult, lang, genres, offset, mostLiked, new StoryTest() {
			public boolean accept(Story s) { return classic(s); }
		});
	}

	Arr editorsStories(Ask a, boolean adult, String lang, String genres) {
		return storyList(a, adult, lang, genres, 0, newest, new StoryTest() {
			public boolean accept(Story s) { return editorsPick(s); }
		});
	}

	/** Stories the asker has a bookmark in, last read first (the app asks for no page). */
	Arr storyHistory(final Ask a, boolean adult) {
		final User me = need(a);
		return storyList(a, adult, null, null, -1, new Comparator<Story>() {
			public int compare(Story x, Story y) {
				return bookmark(me.id, y.id).lastRead - bookmark(me.id, x.id).lastRead;
			}
		}, new StoryTest() {
			public boolean accept(Story s) { return bookmark(me.id, s.id) != null; }
		});
	}

	Arr userStories(Ask a, final int userId, boolean adult, int offset) {
		user(userId);
		return storyList(a, adult, null, null, offset, newest, new StoryTest() {
			public boolean accept(Story s) { return s.ownerId == userId; }
		});
	}

	Arr favouriteStories(Ask a) {
		final User me = need(a);
		return storyList(a, true, null, null, -1, newest, new StoryTest() {
			public boolean accept(Story s) {
				for (Mark m : favourites)
					if (m.userId == me.id && chapters.get(m.chapterId).storyId == s.id && visible(chapters.get(m.chapterId)))
						return true;
				return false;
			}
		});
	}

	Arr favouriteChapters(Ask a) {
		User me = need(a);
		Arr r = new Arr();
		for (Mark m : favourites) {
			Chapter c = chapters.get(m.chapterId);
			if (m.userId == me.id && visible(c))
				r.put(chapterListJson(c, a));
		}
		return r;
	}

	/** Stories removed, or public once and no longer (first chapter reverted). */
	Arr deletedStories() {
		Arr r = new Arr();
		for (Story s : stories.values())
			if (s.deleted || (s.publishedAt != 0 && first(s) == null))
				r.put(new Obj().with("story_id", s.id));
		return r;
	}

	Arr deletedChapters() {
		Arr r = new Arr();
		for (Chapter c : chapters.values())
			if (c.deleted && c.publishedAt != 0)
				r.put(new Obj().with("chapter_id", c.id));
		return r;
	}

	/** Published once, drafts again (unpublished and not deleted). */
	Arr revertedChapters() {
		Arr r = new Arr();
		for (Chapter c : chapters.values())
			if (c.publishedAt != 0 && !c.published && !c.deleted)
				r.put(new Obj().with("chapter_id", c.id));
		return r;
	}

	// ---- reading ----

	Obj getChapter(Ask a, int id) {
		return chapterJson(publicChapter(id), a);
	}

	/** The chapter's continuations (its children, which are each other's alternatives). */
	Arr nextChapters(Ask a, int id) {
		publicChapter(id);
		List<Chapter> next = children(id);
		Arr r = new Arr();
		for (Chapter c : next)
			r.put(chapterListJson(c, a));
		return r;
	}

	/** The chapter and its ancestors, first chapter first. */
	Arr contents(Ask a, int id) {
		List<Chapter> chain = new ArrayList<Chapter>();
		Chapter c = publicChapter(id);
		while (c != null) {
			chain.add(0, c);
			c = c.parentId == 0 ? null : chapters.get(c.parentId);
		}
		Arr r = new Arr();
		for (Chapter x : chain)
			r.put(chapterListJson(x, a));
		return r;
	}

	Arr comments(Ask a, int chapterId) {
		publicChapter(chapterId);
		Arr r = new Arr();
		for (Comment m : comments) {
			if (m.chapterId != chapterId)
				continue;
			User u = user(m.userId);
			Obj who = new Obj().with("id", u.id).with("name", u.name).with("avatar", avatarUrl(u, a));
			r.put(new Obj().with("user", who).with("content", m.content).with("date_created", local(m.time)));
		}
		return r;
	}

	Obj postComment(Ask a, int chapterId, String content) {
		User me = need(a);
		Chapter c = publicChapter(chapterId);
		if (content == null || content.trim().length() == 0)
			throw new Fail(400, "Empty comment");
		Comment m = new Comment();
		m.chapterId = c.id;
		m.userId = me.id;
		m.content = content;
		m.time = now();
		comments.add(m);
		log("comment", me, c.ownerId, c);
		return ok();
	}

	Obj mark(Ask a, int chapterId, boolean like, boolean on) {
		User me = need(a);
		Chapter c = publicChapter(chapterId);
		List<Mark> marks = like ? likes : favourites;
		String verb = like ? "like" : "favourite";
		Mark m = find(marks, me.id, c.id);
		if (on && m == null) {
			m = new Mark();
			m.userId = me.id;
			m.chapterId = c.id;
			m.time = now();
			marks.add(m);
			log(verb, me, c.ownerId, c);
		} else if (!on && m != null) {
			marks.remove(m);
			unlog(verb, me.id, c.ownerId, c.id);
		}
		return new Obj().with("likes", count(likes, c.id)).with("favourite", count(favourites, c.id))
				.with("i_like", find(likes, me.id, c.id) != null).with("i_favourite", find(favourites, me.id, c.id) != null);
	}

	Obj report(Ask a, int chapterId, String reason, String description) {
		User me = need(a);
		Report r = new Report();
		r.userId = me.id;
		r.chapterId = publicChapter(chapterId).id;
		r.reason = reason;
		r.description = description;
		r.time = now();
		reports.add(r);
		return ok().with("reports", reports.size());
	}

	// ---- moderation ----

	/** Admin: remove a chapter and everything that continues it. */
	Obj deleteChapter(Ask a, int storyId, int chapterId) {
		User me = need(a);
		if (!isAdmin(me.id))
			throw new Fail(403, "Admins only");
		Chapter c = chapterOf(storyId, chapterId);
		remove(c);
		// without a first chapter left the story goes too
		Story s = stories.get(storyId);
		if (c.parentId == 0 && first(s) == null)
			s.deleted = true;
		return ok();
	}

	private void remove(Chapter c) {
		for (Chapter child : new ArrayList<Chapter>(chapters.values()))
			if (child.parentId == c.id && !child.deleted)
				remove(child);
		c.deleted = true;
		c.published = false;
	}

	Obj markAdult(Ask a, int storyId, int chapterId) {
		User me = need(a);
		if (!isAdmin(me.id))
			throw new Fail(403, "Admins only");
		chapterOf(storyId, chapterId).adult = true;
		return ok();
	}

	/** Owner: turn a published chapter nobody has continued back into a draft. */
	Obj unpublish(Ask a, int storyId, int chapterId) {
		User me = need(a);
		Chapter c = chapterOf(storyId, chapterId);
		if (c.ownerId != me.id)
			throw new Fail(403, "Not your chapter");
		if (!c.published)
			throw new Fail(400, "Chapter is not published");
		if (!children(c.id).isEmpty())
			throw new Fail(403, "Chapter has continuations");
		c.published = false;
		c.modified = now();
		return ok();
	}

	// ---- writing ----

	Obj createStory(Ask a, String title) {
		User me = need(a);
		if (title == null || title.trim().length() == 0)
			throw new Fail(400, "Title missing");
		Story s = new Story();
		s.id = nextStory++;
		s.ownerId = me.id;
		s.title = title;
		s.modified = now();
		stories.put(s.id, s);
		return new Obj().with("story_id", s.id).with("id", s.id).with("title", s.title).with("author", userJson(me, a));
	}

	Obj renameStory(Ask a, int storyId, String title) {
		User me = need(a);
		Story s = story(storyId);
		if (s.ownerId != me.id)
			throw new Fail(403, "Not your story");
		if (title == null || title.trim().length() == 0)
			throw new Fail(400, "Title missing");
		s.title = title;
		s.modified = now();
		return ok();
	}

	/** One entry a story: the asker's stories without chapters, and stories holding the asker's drafts. */
	Arr drafts(Ask a) {
		User me = need(a);
		final Map<Obj, Long> times = new HashMap<Obj, Long>();
		List<Obj> list = new ArrayList<Obj>();
		for (Story s : stories.values()) {
			if (s.deleted)
				continue;
			Chapter latest = null;
			boolean anyChapter = false;
			for (Chapter c : chapters.values()) {
				if (c.storyId != s.id || c.deleted)
					continue;
				anyChapter = true;
				if (c.ownerId == me.id && !c.published && (latest == null || c.modified > latest.modified))
					latest = c;
			}
			if (latest == null && (anyChapter || s.ownerId != me.id))
				continue;
			long modified = latest == null ? s.modified : Math.max(s.modified, latest.modified);
			Obj o = new Obj();
			o.put("story_id", s.id);
			o.put("story_title", s.title);
			o.put("modified", local(modified));
			o.put("author", userJson(user(latest == null ? s.ownerId : latest.ownerId), a));
			// JSON null: the story has no chapter yet
			o.put("id", latest == null ? null : latest.id);
			o.put("title", latest == null ? null : latest.title);
			o.put("opening_lines", latest == null ? "" : opening(latest.content));
			times.put(o, modified);
			list.add(o);
		}
		Collections.sort(list, new Comparator<Obj>() {
			public int compare(Obj x, Obj y) {
				return Long.compare(times.get(y), times.get(x));
			}
		});
		return new Arr(list);
	}

	Chapter ownDraft(User me, int storyId, int chapterId) {
		Chapter c = chapterOf(storyId, chapterId);
		if (c.ownerId != me.id)
			throw new Fail(403, "Not your chapter");
		if (c.published)
			throw new Fail(400, "Chapter is published");
		return c;
	}

	Obj getDraft(Ask a, int storyId, int chapterId) {
		return draftJson(ownDraft(need(a), storyId, chapterId), a);
	}

	/** Create (chapterId 0) or update a draft chapter; parentId 0 = no parent. */
	Obj saveDraft(Ask a, int storyId, int chapterId, Map<String, String> f) {
		User me = need(a);
		Story s = story(storyId);
		Chapter c;
		if (chapterId == 0) {
			int parentId = num(f.get("parent_id"), 0);
			if (parentId != 0 && !visible(chapterOf(storyId, parentId)))
				throw new Fail(400, "Parent chapter is not published");
			c = new Chapter();
			c.id = nextChapter++;
			c.storyId = s.id;
			c.ownerId = me.id;
			c.parentId = parentId;
			chapters.put(c.id, c);
		} else {
			c = ownDraft(me, storyId, chapterId);
		}
		c.number = num(f.get("chapter_number"), 1);
		c.title = f.get("title") == null ? "" : f.get("title");
		c.content = f.get("content") == null ? "" : f.get("content");
		if (f.get("lang") != null && f.get("lang").length() > 0)
			c.lang = f.get("lang");
		c.adult = flag(f, "adult");
		c.modified = s.modified = now();
		return draftJson(c, a);
	}

	Obj deleteDraft(Ask a, int storyId, int chapterId) {
		Chapter c = ownDraft(need(a), storyId, chapterId);
		c.deleted = true;
		stories.get(storyId).modified = now();
		return ok();
	}

	/** Make a draft public; chapterId 0 = the asker's latest draft in the story. */
	Obj publish(Ask a, int storyId, int chapterId, Map<String, String> f) {
		User me = need(a);
		Story s = story(storyId);
		Chapter c = null;
		if (chapterId == 0) {
			for (Chapter x : chapters.values())
				if (x.storyId == s.id && x.ownerId == me.id && !x.published && !x.deleted && (c == null || x.modified > c.modified))
					c = x;
			if (c == null)
				throw new Fail(404, "No draft in story " + storyId);
		} else {
			c = ownDraft(me, storyId, chapterId);
		}
		if (c.parentId != 0 && !visible(chapters.get(c.parentId)))
			throw new Fail(400, "Parent chapter is not published");
		if (f.get("lang") != null && f.get("lang").length() > 0)
			c.lang = f.get("lang");
		c.adult = flag(f, "adult");
		c.cat1 = num(f.get("cat1"), 0);
		c.cat2 = num(f.get("cat2"), 0);
		c.published = true;
		// publishedAt and the activity entry come with the first publication only (not after a revert)
		if (c.publishedAt == 0) {
			c.publishedAt = now();
			log(s.publishedAt != 0 ? "chapter" : "story", me, 0, c);
		}
		if (s.publishedAt == 0)
			s.publishedAt = now();
		return ok().with("chapter_id", c.id);
	}

	static boolean flag(Map<String, String> f, String key) {
		return "true".equals(f.get(key));
	}

	static int num(String v, int otherwise) {
		try {
			return v == null ? otherwise : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new Fail(400, "Not a number: " + v);
		}
	}

	// ---- users ----

	Obj profile(Ask a, int userId) {
		return userJson(user(userId), a);
	}

	Obj updateProfile(Ask a, Map<String, String> f) {
		User me = need(a);
		if (f.get("name") != null && f.get("name").trim().length() > 0)
			me.name = f.get("name").trim();
		if (f.get("biog") != null)
			me.biog = f.get("biog");
		return userJson(me, a);
	}

	Obj uploadAvatar(Ask a, byte[] image, String type) {
		User me = need(a);
		if (image.length == 0)
			throw new Fail(400, "No image");
		me.avatar = image;
		me.avatarType = type == null ? "application/octet-stream" : type;
		me.avatarVersion++;
		return userJson(me, a);
	}

	Arr followers(Ask a, int userId, int offset) {
		user(userId);
		List<Follow> list = new ArrayList<Follow>();
		for (Follow f : follows)
			if (f.followeeId == userId)
				list.add(0, f); // newest first
		Arr r = new Arr();
		for (int i = offset; i < Math.min(list.size(), offset + PAGE); i++)
			r.put(userJson(users.get(list.get(i).followerId), a));
		return r;
	}

	Arr following(Ask a, int userId) {
		user(userId);
		Arr r = new Arr();
		for (int i = follows.size() - 1; i >= 0; i--)
			if (follows.get(i).followerId == userId)
				r.put(userJson(users.get(follows.get(i).followeeId), a));
		return r;
	}

	Obj follow(Ask a, int userId, boolean on) {
		User me = need(a);
		User other = user(userId);
		if (other.id == me.id)
			throw new Fail(400, "You can't follow yourself");
		boolean following = follows(me.id, other.id);
		if (on && !following) {
			Follow f = new Follow();
			f.followerId = me.id;
			f.followeeId = other.id;
			follows.add(f);
			log("follow", me, other.id, null);
		} else if (!on && following) {
			for (Iterator<Follow> i = follows.iterator(); i.hasNext();) {
				Follow f = i.next();
				if (f.followerId == me.id && f.followeeId == other.id)
					i.remove();
			}
			unlog("follow", me.id, other.id, 0);
		}
		return ok().with("am_following", on);
	}

	/** Authors with a published chapter, by likes earned (all time, or in the last 7 days). */
	Arr topAuthors(Ask a, final boolean weekly) {
		List<Obj> list = new ArrayList<Obj>();
		for (User u : users.values()) {
			Obj o = userJson(u, a);
			if (intOf(o, "chapters_started") > 0 && (!weekly || intOf(o, "weekly_likes") > 0))
				list.add(o);
		}
		Collections.sort(list, new Comparator<Obj>() {
			public int compare(Obj x, Obj y) {
				int c = weekly ? intOf(y, "weekly_likes") - intOf(x, "weekly_likes") : 0;
				return c != 0 ? c : intOf((Obj) y.get("likes"), "liked") - intOf((Obj) x.get("likes"), "liked");
			}
		});
		Arr r = new Arr();
		for (int i = 0; i < Math.min(PAGE, list.size()); i++)
			r.put(list.get(i));
		return r;
	}

	static int intOf(Obj o, String key) {
		return (Integer) o.get(key);
	}

	/** The user's activity, newest first: what they did (out) and what others did to them (in). */
	Arr activity(Ask a, int userId) {
		user(userId);
		Arr r = new Arr();
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity e = activities.get(i);
			boolean out = e.actorId == userId;
			if (!out && e.targetId != userId)
				continue;
			Obj o = new Obj();
			o.put("verb", e.verb);
			o.put("direction", out ? "out" : "in");
			o.put("created", london(e.time));
			// the other party: whom the user acted on, or who acted on the user
			User other = users.get(out ? (e.targetId != 0 ? e.targetId : e.actorId) : e.actorId);
			o.put("user", new Obj().with("id", other.id).with("name", other.name).with("avatar", avatarUrl(other, a)));
			if (e.chapterId != 0) {
				Chapter c = chapters.get(e.chapterId);
				o.put("item_story", new Obj().with("id", c.storyId).with("title", stories.get(c.storyId).title).with("cover_art", ""));
				o.put("item_chapter", new Obj().with("id", c.id).with("title", c.title).with("cover_art", ""));
			}
			r.put(o);
		}
		return r;
	}

	// ---- reading history ----

	/** Keep the newer of each sent bookmark; answer the asker's bookmarks changed since then. */
	Arr syncHistory(Ask a, JSONArray series, long since) throws JSONException {
		User me = need(a);
		long stamp = now() / 1000;
		for (int i = 0; i < series.length(); i++) {
			JSONObject in = series.getJSONObject(i);
			Bookmark b = bookmark(me.id, in.getInt("story_id"));
			if (b == null) {
				b = new Bookmark();
				b.userId = me.id;
				b.storyId = in.getInt("story_id");
				bookmarks.add(b);
			} else if (b.lastRead > in.getInt("last_read")) {
				continue;
			}
			b.lastRead = in.getInt("last_read");
			b.lastChapter = in.getInt("last_chapter");
			b.position = in.getString("position");
			b.charPos = in.getInt("char_pos");
			b.changed = stamp;
		}
		Arr r = new Arr();
		for (Bookmark b : bookmarks)
			if (b.userId == me.id && b.changed >= since)
				r.put(bookmarkJson(b));
		return r;
	}

	Obj clearHistory(Ask a) {
		User me = need(a);
		for (Iterator<Bookmark> i = bookmarks.iterator(); i.hasNext();)
			if (i.next().userId == me.id)
				i.remove();
		return ok();
	}
}
