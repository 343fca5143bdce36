/*
 * Defines and migrates the SQLite schema that caches stories, chapters, users, reading bookmarks,
 * likes, favourites, follows and drafts on the device. SQLiteOpenHelper calls onCreate when the
 * database file does not exist yet, and onUpgrade when the stored schema version is below
 * DATABASE_VERSION. So a fresh install builds the current schema in one pass, while an existing
 * one runs every migration step above its old version. Tables hold the cached rows. Views join
 * them with users so list queries get author names and avatars in one select. Triggers keep child
 * rows and draft timestamps in step with their parents.
 */
package com.torravio.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * File name handed to SQLiteOpenHelper; changing it makes the helper open a different, empty
     * file and run onCreate instead of onUpgrade.
     */
    private static final String DATABASE_NAME = "crazywriters.sqlite";
    /**
     * Schema version stored in the database file; raising it makes the framework call onUpgrade
     * with the old value. A new migration block only runs on existing installs if its bound is no
     * higher than this: a step guarded by oldVersion < 56 needs this set to 56. Lowering it below
     * a stored version makes the framework call onDowngrade, which is not overridden here and
     * whose default implementation throws.
     */
    private static final int DATABASE_VERSION = 55;

    /**
     * Protected, so subclasses and classes in this package can name the tables in their queries
     * without repeating the literal; the other *_TABLE_NAME constants work the same way.
     */
    protected static final String CHAPTER_BOOKMARK_TABLE_NAME = "story_history";
    /**
     * The UNIQUE (story_id, user_name) ON CONFLICT REPLACE clause keeps one bookmark per story and
     * account. Saving progress twice for story 7 under account "a" deletes the first row and
     * leaves one row with the latest last_read, last_chapter, position and char_pos.
     */
    private static final String CHAPTER_BOOKMARK_TABLE_CREATE =
            "CREATE TABLE "+CHAPTER_BOOKMARK_TABLE_NAME +" (_id INTEGER, story_id INTEGER, user_name TEXT, last_read INTEGER, last_chapter INTEGER, position TEXT, char_pos INTEGER, UNIQUE (story_id, user_name) ON CONFLICT REPLACE);";

    protected static final String STORIES_CACHE_TABLE_NAME = "stories";
    /**
     * The classic column is not in this statement; onCreate adds it with the same ALTER statement
     * the version-5 step uses, so fresh and upgraded databases both get it that way.
     */
    private static final String STORIES_CACHE_TABLE_CREATE =
            "CREATE TABLE " + STORIES_CACHE_TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "title TEXT, " +
                    "date_created INTEGER, " +
                    "adult_content INTEGER, " +
                    "editors_pick INTEGER, " +
                    "lang TEXT, " +
                    "first_chapter_id INTEGER, " +
                    "first_chapter_title TEXT," +
                    "opening_lines TEXT, " +
                    "author_id INTEGER," +
                    "genre_1 INTEGER," +
                    "genre_2 INTEGER," +
                    "likes INTEGER, " +
                    "favs INTEGER, "+
                    "cover_art TEXT, " +
                    "chapter_count INTEGER, "+
                    "last_accessed INTEGER );";

    /**
     * Keyed by id, which the views below match against stories.author_id, chapter.owner_id,
     * chapter_list.owner_id, user_following.following_id and user_followers.follower_id.
     */
    protected static final String USERS_CACHE_TABLE_NAME = "users";
    private static final String USER_CACHE_TABLE_CREATE =
            "CREATE TABLE " + USERS_CACHE_TABLE_NAME + " (" +
                    "id INTEGER PRIMARY KEY," +
                    "user_name TEXT," +
                    "avatar TEXT, " +
                    "likes INTEGER, " +
                    "favs INTEGER, " +
                    "liked INTEGER, " +
                    "following INTEGER, " +
                    "followers INTEGER, " +
                    "chapters INTEGER, "+
                    "books INTEGER, "+
                    "joined TEXT, "+
                    "biog TEXT, "+
                    "weekly_likes INTEGER" +
                    ");";

    protected static final String CHAPTER_CACHE_TABLE_NAME = "chapter";
    /**
     * Holds full chapter text in content, and is the table the delete_chapters trigger empties
     * when its story row is deleted.
     */
    private static final String CHAPTER_CACHE_TABLE_CREATE =
            "CREATE TABLE " + CHAPTER_CACHE_TABLE_NAME + " (" +
                    "id INTEGER PRIMARY KEY," +
                    "story_id INTEGER, " +
                    "parent_id INTEGER, " +
                    "owner_id INTEGER, " +
                    "chapter_number INTEGER,"+
                    "title TEXT, " +
                    "content TEXT, " +
                    "art TEXT, " +
                    "open INTEGER DEFAULT 0, " +
                    "lang TEXT, " +
                    "adult INTEGER, " +
                    "unpublishable INTEGER DEFAULT 0, " +
                    "category INTEGER, "+
                    "likes INTEGER, "+
                    "favs INTEGER, "+
                    "comments INTEGER, "+
                    "story_title TEXT, "+
                    "last_accessed INTEGER );";

    protected static final String CHAPTER_LIST_CACHE_TABLE_NAME = "chapter_list";
    /**
     * Carries opening_lines and cover_art instead of content. likes_list, favs_list,
     * favourite_stories and chapters_list all read from this table rather than from chapter, so
     * their chapter columns come back null for a chapter cached only in chapter.
     */
    private static final String CHAPTER_LIST_CACHE_TABLE_CREATE =
            "CREATE TABLE " + CHAPTER_LIST_CACHE_TABLE_NAME + " (" +
                    "id INTEGER PRIMARY KEY," +
                    "story_id INTEGER, " +
                    "parent_id INTEGER, " +
                    "owner_id INTEGER, " +
                    "chapter_number INTEGER,"+
                    "title TEXT, " +
                    "opening_lines TEXT, " +
                    "lang TEXT, " +
                    "adult INTEGER, " +
                    "category INTEGER, "+
                    "cover_art TEXT,  "+
                    "likes INTEGER, "+
                    "favs INTEGER, "+
                    "story_title TEXT, "+
                    "last_accessed INTEGER, "+
                    "date_created INTEGER "+
                    ");";

    /**
     * Each cached chapter with its owner's user_name and avatar; the LEFT JOIN keeps chapters
     * whose owner is not cached, with those two columns null. The id column keeps its name and is
     * not renamed to _id.
     */
    private static final String CHAPTER_INFO_VIEW = "CREATE VIEW chapter_info AS SELECT c.id, story_id, parent_id, owner_id, chapter_number , title, content, lang, adult, category, c.likes, story_title, last_accessed , u.user_name, u.avatar FROM chapter c LEFT JOIN users u ON (c.owner_id = u.id)";
    /**
     * Early new_stories shape, used only by the version-2 step; later steps replace it with views
     * that add first_chapter_title, chapter_count and classic.
     */
    private static final String NEW_STORIES_VIEW = "CREATE VIEW new_stories AS SELECT s._id, title, date_created, adult_content, lang, first_chapter_id, opening_lines, author_id, genre_1, genre_2, s.likes, s.cover_art, s.editors_pick, u.user_name, u.avatar FROM stories s LEFT JOIN users u on (author_id = u.id) ORDER BY date_created DESC";
    /**
     * Current new_stories: cached stories newest-created first, with the author's name and avatar,
     * or nulls when the author is not cached. The version-53 step creates the same SELECT inline,
     * so a later change to this view reaches existing installs only through a new migration block.
     */
    private static final String NEW_STORIES_VIEW_2 = "CREATE VIEW new_stories AS SELECT s._id, title, date_created, adult_content, cover_art, editors_pick, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, u.user_name, u.avatar FROM stories s LEFT JOIN users u on (author_id = u.id) ORDER BY date_created DESC";
    /**
     * Early user_history, used only by the version-3 step: it has no filter, so every cached story
     * appears, with the bookmark columns null where no story_history row exists. It selects from
     * new_stories, which must exist before it is created.
     */
    private static final String USER_HISTORY_VIEW = "CREATE VIEW user_history AS SELECT s._id, title, date_created, adult_content, lang, first_chapter_id, opening_lines, author_id, genre_1, genre_2, s.likes, s.user_name, s.avatar, h.last_read, h.last_chapter, h.position, h.char_pos, h.user_name AS account FROM new_stories s LEFT JOIN "+CHAPTER_BOOKMARK_TABLE_NAME +" h ON (s._id = h.story_id) ORDER BY last_read DESC";
    /**
     * Current user_history. The WHERE clause drops rows with a null h.last_read, so the LEFT JOIN
     * keeps only stories that have a bookmark row: a story cached but never opened has no
     * story_history row and is excluded. Rows are ordered most recently read first, and account
     * carries the bookmark's user_name. Because bookmarks are keyed by (story_id, user_name), a
     * story read under two accounts appears twice.
     */
    private static final String USER_HISTORY_VIEW_2 = "CREATE VIEW user_history AS SELECT s._id, title, date_created, adult_content, cover_art, editors_pick, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, s.user_name, s.avatar, h.last_read, h.last_chapter, h.position, h.char_pos, h.user_name AS account FROM new_stories s LEFT JOIN "+CHAPTER_BOOKMARK_TABLE_NAME +" h ON (s._id = h.story_id) WHERE h.last_read IS NOT NULL ORDER BY last_read DESC";

    protected static final String USER_FOLLOWING_CACHE_TABLE_NAME = "user_following";
    /**
     * UNIQUE(user_account, following_id) ON CONFLICT REPLACE makes inserting an existing follow
     * replace the row instead of failing, so each account holds at most one row per followed user.
     */
    private static final String USER_FOLLOWS_CACHE_TABLE = "CREATE TABLE " + USER_FOLLOWING_CACHE_TABLE_NAME+"(" +
            "id integer PRIMARY KEY AUTOINCREMENT UNIQUE, " +
            "user_account text ," +
            "following_id integer , " +
            "UNIQUE(user_account, following_id) ON CONFLICT REPLACE)";

    /**
     * Passes null as the cursor factory, so queries return the default cursor type.
     */
    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Fresh-install path: builds the version-55 schema directly, without running onUpgrade. Every
     * object here also has to be reachable through the onUpgrade blocks, and the reverse, or fresh
     * and upgraded installs end up with different schemas. Order matters here: tables come first,
     * then the classic column, then views that select it, then views built on other views.
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL(CHAPTER_BOOKMARK_TABLE_CREATE);
        db.execSQL(STORIES_CACHE_TABLE_CREATE);
        db.execSQL(USER_CACHE_TABLE_CREATE);
        db.execSQL(CHAPTER_CACHE_TABLE_CREATE);
        db.execSQL(CHAPTER_LIST_CACHE_TABLE_CREATE);
        db.execSQL(USER_FOLLOWS_CACHE_TABLE);
        db.execSQL(CHAPTER_INFO_VIEW);
        // Must run before NEW_STORIES_VIEW_2, which selects s.classic; the DEFAULT gives 0 to rows
        // inserted without a value.
        db.execSQL("ALTER TABLE stories ADD COLUMN classic integer DEFAULT 0");

        // new_stories comes before user_history because USER_HISTORY_VIEW_2 selects from the
        // new_stories view, not from stories.
        db.execSQL(NEW_STORIES_VIEW_2);
        db.execSQL(USER_HISTORY_VIEW_2);

        // One row per liked chapter per account, with chapter_id required. Uniqueness comes from
        // the uniqie_likes index below, without ON CONFLICT REPLACE, so inserting an existing
        // (account, chapter_id) pair fails with a constraint error unless the caller picks a
        // conflict strategy.
        db.execSQL("CREATE TABLE user_likes (_id integer PRIMARY KEY AUTOINCREMENT UNIQUE," +
                "account text," +
                "chapter_id integer NOT NULL)");
        // Every join is LEFT, so a like whose chapter is missing from chapter_list still yields a
        // row, with _id and the chapter, story and owner columns null.
        db.execSQL("CREATE VIEW likes_list AS SELECT c.id AS _id, s._id AS story_id, s.title AS story_title, c.parent_id, c.chapter_number, c.title, c.opening_lines, c.lang, c.adult, c.category, c.likes, l.account, u.user_name, u.avatar FROM user_likes l LEFT JOIN chapter_list c ON (c.id = l.chapter_id) LEFT JOIN stories s ON (s._id = c.story_id) LEFT JOIN users u ON (c.owner_id = u.id)");
        // The version-10 step creates an index under this same name with IF NOT EXISTS; renaming
        // it in only one place would give fresh and upgraded installs differently named indexes.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uniqie_likes ON user_likes (account, chapter_id)");
        // Followed users for each account in user_account; id is renamed to _id, the column name
        // Android's CursorAdapter requires.
        db.execSQL("CREATE VIEW following AS SELECT u.id AS _id, u.user_name, u.avatar, u.liked, u.chapters, u.books, u.weekly_likes, f.user_account FROM user_following f LEFT JOIN users u ON (u.id = f.following_id)");
        // The reverse direction of user_following, keyed by account and follower_id, with the same
        // replace-on-duplicate rule.
        db.execSQL("CREATE TABLE user_followers (_id integer PRIMARY KEY AUTOINCREMENT UNIQUE, account text, follower_id integer NOT NULL, UNIQUE (account, follower_id) ON CONFLICT REPLACE)");
        db.execSQL("CREATE VIEW followers AS SELECT u.id AS _id, u.user_name, u.avatar, u.liked, u.chapters, u.books, u.weekly_likes, f.account FROM user_followers f LEFT JOIN users u ON (u.id = f.follower_id)");
        // chapter_list rows plus owner name and avatar, with id renamed to _id.
        db.execSQL("CREATE VIEW chapters_list AS SELECT c.id AS _id, c.story_id, c.parent_id, c.owner_id, c.chapter_number, c.title, c.opening_lines, c.cover_art, c.lang, c.adult, c.category, c.likes, c.story_title, c.last_accessed, c.date_created, u.user_name, u.avatar FROM chapter_list c LEFT JOIN users u ON (u.id = c.owner_id)");

        // _id is the local key of a draft, and story_id is a separate column; drafts_list and both
        // draft triggers match on _id.
        db.execSQL("CREATE TABLE draft_stories (_id INTEGER PRIMARY KEY," +
                " story_id INTEGER," +
                " title TEXT," +
                " date_created INTEGER," +
                " adult_content INTEGER," +
                " lang TEXT," +
                " first_chapter_id INTEGER," +
                " first_chapter_title TEXT," +
                " opening_lines TEXT," +
                " author_id INTEGER," +
                "genre_1 INTEGER," +
                "genre_2 INTEGER," +
                "likes INTEGER," +
                "last_accessed INTEGER , " +
                "classic integer DEFAULT 0)");
        // story_sync holds the owning draft_stories._id, which is what both draft triggers compare
        // against; story_id and chapter_id are separate columns that the triggers do not read.
        db.execSQL("CREATE TABLE draft_chapter (_id INTEGER PRIMARY KEY," +
                "chapter_id INTEGER, " +
                "story_id INTEGER, " +
                "story_sync INTEGER, " +
                "parent_id INTEGER, " +
                "owner_id INTEGER, " +
                "chapter_number INTEGER,"+
                "title TEXT, " +
                "content TEXT, " +
                "lang TEXT, " +
                "adult INTEGER, " +
                "category INTEGER, "+
                "likes INTEGER, "+
                "story_title TEXT, "+
                "last_accessed INTEGER )");
        // Drafts newest-created first with the author's name and avatar; _id comes straight from
        // draft_stories.
        db.execSQL("CREATE VIEW drafts_list AS SELECT s._id, story_id, title, date_created, adult_content, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, genre_1, genre_2, s.likes, s.classic, u.user_name, u.avatar FROM draft_stories s LEFT JOIN users u on (author_id = u.id) ORDER BY date_created DESC");
        // Deleting a story row first removes chapter rows whose story_id equals its _id. Rows in
        // chapter_list and bookmarks in story_history are left in place.
        db.execSQL("CREATE TRIGGER delete_chapters BEFORE DELETE ON stories BEGIN DELETE FROM chapter WHERE chapter.story_id = old._id; END");

        // No unique constraint here, unlike user_likes, so the same chapter can be stored more
        // than once for an account, and favs_list returns each such row.
        db.execSQL("CREATE TABLE user_favs (_id integer PRIMARY KEY AUTOINCREMENT UNIQUE,account text,chapter_id integer NOT NULL)");
        // Covers every account's favourites, ordered by chapter_number; the account column lets
        // callers narrow it to one account.
        db.execSQL("CREATE VIEW favs_list AS SELECT c.id AS _id, s._id AS story_id, s.title AS story_title, c.parent_id, c.chapter_number, c.title, c.opening_lines, c.lang, c.adult, c.cover_art, c.category, c.likes, l.account, u.user_name, u.avatar FROM user_favs l LEFT JOIN chapter_list c ON (c.id = l.chapter_id) LEFT JOIN stories s ON (s._id = c.story_id) LEFT JOIN users u ON (c.owner_id = u.id) ORDER BY c.chapter_number");
        // DISTINCT collapses repeats. If chapters 1 and 2 of story 9 are both favourited, both
        // join to the same stories row, and story 9 is returned once. The view has no account
        // column, so it spans the favourites of every stored account.
        db.execSQL("CREATE VIEW favourite_stories AS SELECT DISTINCT s._id, s.title, s.date_created, adult_content, s.lang, first_chapter_id, first_chapter_title, s.opening_lines, s.cover_art, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, u.user_name, u.avatar FROM user_favs f LEFT JOIN chapter_list c ON (f.chapter_id = c.id) LEFT JOIN stories s ON (c.story_id = s._id) LEFT JOIN users u on (s.author_id = u.id)");

        // Plain projection of users with id renamed to _id and no join.
        db.execSQL("CREATE VIEW user_list AS SELECT id AS _id ,user_name,avatar , likes, favs, liked,  following , followers , chapters , books , joined , biog , weekly_likes FROM users");

        // Deleting a draft story removes every draft_chapter whose story_sync matches its _id.
        db.execSQL("CREATE TRIGGER delete_draft BEFORE DELETE ON draft_stories BEGIN DELETE FROM draft_chapter WHERE draft_chapter.story_sync = old._id; END");

        // Any update of a draft_chapter row, even one that leaves last_accessed as it was, copies
        // that row's value to its draft story. Example: updating a chapter with story_sync 4 and
        // last_accessed 1000 sets draft 4 to 1000, even if another chapter of that draft holds a
        // later value.
        db.execSQL("CREATE TRIGGER update_draft_save AFTER UPDATE ON draft_chapter BEGIN UPDATE draft_stories SET last_accessed = new.last_accessed WHERE _id = new.story_sync; END");
        // Indexes the column new_stories sorts by; there is no IF NOT EXISTS, so this statement
        // raises an error if the index already exists.
        db.execSQL("CREATE INDEX story_created ON stories (date_created)");

    }

    /**
     * Cumulative ladder: blocks are tested in ascending order with no early return, so a database
     * at version k runs every block whose bound exceeds k. Example: oldVersion 40 runs 41, 43, 44,
     * 46, 47, 48, 49, 50, 52, 53, 54 and 55. Bounds 9, 20, 42, 45 and 51 have no block. newVersion
     * is not read. SQLiteOpenHelper runs this inside a transaction, so an exception from any
     * statement rolls back the whole walk and leaves the stored version unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion < 2){
            db.execSQL(NEW_STORIES_VIEW);
        }
        // Selects from new_stories, which the block above has just created for databases below
        // version 2.
        if(oldVersion < 3){
            db.execSQL(USER_HISTORY_VIEW);
        }
        if(oldVersion < 4){
            db.execSQL(CHAPTER_INFO_VIEW);
        }
        // ADD COLUMN appends classic and gives existing story rows 0 through the DEFAULT.
        if(oldVersion < 5){
            db.execSQL("ALTER TABLE stories ADD COLUMN classic integer DEFAULT 0");

            // SQLite has no ALTER VIEW, so each change to a view here is a DROP VIEW IF EXISTS
            // followed by a fresh CREATE VIEW with the new column list.
            db.execSQL("DROP VIEW IF EXISTS new_stories");
            db.execSQL(NEW_STORIES_VIEW_2);
        }
        if(oldVersion < 6){
            db.execSQL("DROP VIEW IF EXISTS user_history");
            db.execSQL(USER_HISTORY_VIEW_2);
        }
        if(oldVersion < 7){
            db.execSQL("CREATE TABLE user_likes (_id integer PRIMARY KEY AUTOINCREMENT UNIQUE," +
                    "account text," +
                    "chapter_id integer NOT NULL)");
        }
        if(oldVersion < 8){
            // This first likes_list keeps c.id unrenamed; the version-10 block replaces it.
            db.execSQL("CREATE VIEW likes_list AS SELECT c.id, s._id AS story_id, s.title AS story_title, c.parent_id, c.chapter_number, c.title, c.opening_lines, c.lang, c.adult, c.category, c.likes, l.account FROM user_likes l LEFT JOIN chapter_list c ON (c.id = l.chapter_id) LEFT JOIN stories s ON (s._id = c.story_id)");
        }
        if(oldVersion < 10){
            db.execSQL("DROP VIEW IF EXISTS likes_list");
            db.execSQL("CREATE VIEW likes_list AS SELECT c.id AS _id, s._id AS story_id, s.title AS story_title, c.parent_id, c.chapter_number, c.title, c.opening_lines, c.lang, c.adult, c.category, c.likes, l.account FROM user_likes l LEFT JOIN chapter_list c ON (c.id = l.chapter_id) LEFT JOIN stories s ON (s._id = c.story_id)");

            // Creating a unique index fails if user_likes already holds two rows with the same
            // account and chapter_id.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uniqie_likes ON user_likes (account, chapter_id)");
        }
        // Blocks 11 and 12 differ only in the _id alias, so a database below 8 runs 8, 10, 11 and
        // 12 in turn and ends with the aliased view that also carries owner name and avatar.
        if(oldVersion < 11){
            db.execSQL("DROP VIEW IF EXISTS likes_list");
            db.execSQL("CREATE VIEW likes_list AS SELECT c.id, s._id AS story_id, s.title AS story_title, c.parent_id, c.chapter_number, c.title, c.opening_lines, c.lang, c.adult, c.category, c.likes, l.account, u.user_name, u.avatar FROM user_likes l LEFT JOIN chapter_list c ON (c.id = l.chapter_id) LEFT JOIN stories s ON (s._id = c.story_id) LEFT JOIN users u ON (c.owner_id = u.id)");
        }
        if(oldVersion < 12) {
            db.execSQL("DROP VIEW IF EXISTS likes_list");
            db.execSQL("CREATE VIEW likes_list AS SELECT c.id AS _id, s._id AS story_id, s.title AS story_title, c.parent_id, c.chapter_number, c.title, c.opening_lines, c.lang, c.adult, c.category, c.likes, l.account, u.user_name, u.avatar FROM user_likes l LEFT JOIN chapter_list c ON (c.id = l.chapter_id) LEFT JOIN stories s ON (s._id = c.story_id) LEFT JOIN users u ON (c.owner_id = u.id)");
        }
        if(oldVersion < 13){
            // Runs before the version-14 step, whose following view selects u.liked.
            db.execSQL("ALTER TABLE users ADD COLUMN liked integer DEFAULT 0");
        }
        if(oldVersion < 14) {
            // First following view, without books and weekly_likes; the version-36 block rebuilds
            // it with both.
            db.execSQL("CREATE VIEW following AS SELECT u.id AS _id, u.user_name, u.avatar, u.liked, u.chapters, f.user_account FROM user_following f LEFT JOIN users u ON (u.id = f.following_id)");
        }
        if(oldVersion < 15){
            db.execSQL("CREATE TABLE user_followers (_id integer PRIMARY KEY AUTOINCREMENT UNIQUE, account text, follower_id integer NOT NULL, UNIQUE (account, follower_id) ON CONFLICT REPLACE)");
        }
        if(oldVersion < 16){
            db.execSQL("CREATE VIEW followers AS SELECT u.id AS _id, u.user_name, u.avatar, u.liked, u.chapters, f.account FROM user_followers f LEFT JOIN users u ON (u.id = f.follower_id)");
        }
        if(oldVersion < 17){
            // chapters_list without date_created or cover_art; the version-33 block adds
            // date_created after block 31 adds the column, and block 52 adds cover_art.
            db.execSQL("CREATE VIEW chapters_list AS SELECT c.id AS _id, c.story_id, c.parent_id, c.owner_id, c.chapter_number, c.title, c.opening_lines, c.lang, c.adult, c.category, c.likes, c.story_title, c.last_accessed, u.user_name, u.avatar FROM chapter_list c LEFT JOIN users u ON (u.id = c.owner_id)");
        }
        if(oldVersion < 18){
            db.execSQL("ALTER TABLE users ADD COLUMN joined TEXT");
        }
        if(oldVersion < 19){
            // draft_stories created without first_chapter_title, which block 38 adds. With no
            // block for 20, a database at 19 or 20 resumes at 21.
            db.execSQL("CREATE TABLE draft_stories (_id INTEGER PRIMARY KEY," +
                    " story_id INTEGER," +
                    " title TEXT," +
                    " date_created INTEGER," +
                    " adult_content INTEGER," +
                    " lang TEXT," +
                    " first_chapter_id INTEGER," +
                    " opening_lines TEXT," +
                    " author_id INTEGER," +
                    "genre_1 INTEGER," +
                    "genre_2 INTEGER," +
                    "likes INTEGER," +
                    "last_accessed INTEGER , " +
                    "classic integer DEFAULT 0)");
            db.execSQL("CREATE TABLE draft_chapter (_id INTEGER PRIMARY KEY," +
                    "chapter_id INTEGER, " +
                    "story_id INTEGER, " +
                    "story_sync INTEGER, " +
                    "parent_id INTEGER, " +
                    "owner_id INTEGER, " +
                    "chapter_number INTEGER,"+
                    "title TEXT, " +
                    "content TEXT, " +
                    "lang TEXT, " +
                    "adult INTEGER, " +
                    "category INTEGER, "+
                    "likes INTEGER, "+
                    "story_title TEXT, "+
                    "last_accessed INTEGER )");
        }
        if(oldVersion < 21){
            db.execSQL("DROP VIEW IF EXISTS drafts_list");
            // drafts_list is created here for the first time on upgraded databases; the drop only
            // matters if a view of that name already exists.
            db.execSQL("CREATE VIEW drafts_list AS SELECT s._id, story_id, title, date_created, adult_content, lang, first_chapter_id, opening_lines, author_id, genre_1, genre_2, s.likes, s.classic, u.user_name, u.avatar FROM draft_stories s LEFT JOIN users u on (author_id = u.id) ORDER BY date_created DESC");
        }
        if(oldVersion < 22){
            // A database already at 22 or later keeps whatever delete_chapters trigger it has;
            // this block does not replace it.
            db.execSQL("CREATE TRIGGER delete_chapters BEFORE DELETE ON stories BEGIN DELETE FROM chapter WHERE chapter.story_id = old._id; END");
        }
        // Both views are rebuilt because new_stories names its columns explicitly, and
        // user_history selects from new_stories and names the new column too.
        if(oldVersion < 23){
            db.execSQL("ALTER TABLE stories ADD COLUMN first_chapter_title TEXT");
            db.execSQL("DROP VIEW IF EXISTS new_stories");
            db.execSQL("CREATE VIEW new_stories AS SELECT s._id, title, date_created, adult_content, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, genre_1, genre_2, s.likes, s.classic, u.user_name, u.avatar FROM stories s LEFT JOIN users u on (author_id = u.id) ORDER BY date_created DESC");
            db.execSQL("DROP VIEW IF EXISTS user_history");
            db.execSQL("CREATE VIEW user_history AS SELECT s._id, title, date_created, adult_content, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, genre_1, genre_2, s.likes, s.classic, s.user_name, s.avatar, h.last_read, h.last_chapter, h.position, h.char_pos, h.user_name AS account FROM new_stories s LEFT JOIN story_history h ON (s._id = h.story_id) ORDER BY last_read DESC");
        }
        if(oldVersion < 24){
            db.execSQL("ALTER TABLE stories ADD COLUMN chapter_count INTEGER");
            db.execSQL("DROP VIEW IF EXISTS new_stories");
            db.execSQL("CREATE VIEW new_stories AS SELECT s._id, title, date_created, adult_content, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, u.user_name, u.avatar FROM stories s LEFT JOIN users u on (author_id = u.id) ORDER BY date_created DESC");
            db.execSQL("DROP VIEW IF EXISTS user_history");
            db.execSQL("CREATE VIEW user_history AS SELECT s._id, title, date_created, adult_content, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, s.user_name, s.avatar, h.last_read, h.last_chapter, h.position, h.char_pos, h.user_name AS account FROM new_stories s LEFT JOIN story_history h ON (s._id = h.story_id) ORDER BY last_read DESC");
        }
        if(oldVersion < 25){
            db.execSQL("ALTER TABLE users ADD COLUMN biog TEXT");
        }
        if(oldVersion < 26){
            // Besides the favourites table and view, this step adds a favs counter to chapter,
            // chapter_list, stories and users in one go.
            db.execSQL("CREATE TABLE user_favs (_id integer PRIMARY KEY AUTOINCREMENT UNIQUE,account text,chapter_id integer NOT NULL)");
            db.execSQL("CREATE VIEW favs_list AS SELECT c.id AS _id, s._id AS story_id, s.title AS story_title, c.parent_id, c.chapter_number, c.title, c.opening_lines, c.lang, c.adult, c.category, c.likes, l.account, u.user_name, u.avatar FROM user_favs l LEFT JOIN chapter_list c ON (c.id = l.chapter_id) LEFT JOIN stories s ON (s._id = c.story_id) LEFT JOIN users u ON (c.owner_id = u.id)");
            db.execSQL("ALTER TABLE chapter ADD COLUMN favs INTEGER");
            db.execSQL("ALTER TABLE chapter_list ADD COLUMN favs INTEGER");
            db.execSQL("ALTER TABLE stories ADD COLUMN favs INTEGER");
            db.execSQL("ALTER TABLE users ADD COLUMN favs INTEGER");
        }
        if(oldVersion < 27){
            db.execSQL("ALTER TABLE chapter ADD COLUMN comments INTEGER");
        }
        if(oldVersion < 28){
            // This first version uses inner joins against chapter; blocks 29 and 30 switch it to
            // LEFT JOINs on chapter_list and add DISTINCT.
            db.execSQL("CREATE VIEW favourite_stories AS SELECT s._id, s.title, date_created, adult_content, s.lang, first_chapter_id, first_chapter_title, opening_lines, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, u.user_name, u.avatar FROM user_favs f JOIN chapter c ON (f.chapter_id = c.id) JOIN stories s ON (c.story_id = s._id) LEFT JOIN users u on (author_id = u.id)");
        }
        if(oldVersion < 29){
            db.execSQL("DROP VIEW IF EXISTS favourite_stories");
            db.execSQL("CREATE VIEW favourite_stories AS SELECT s._id, s.title, date_created, adult_content, s.lang, first_chapter_id, first_chapter_title, s.opening_lines, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, u.user_name, u.avatar FROM user_favs f LEFT JOIN chapter_list c ON (f.chapter_id = c.id) LEFT JOIN stories s ON (c.story_id = s._id) LEFT JOIN users u on (s.author_id = u.id)");
        }
        if(oldVersion < 30){
            db.execSQL("DROP VIEW IF EXISTS favourite_stories");
            db.execSQL("CREATE VIEW favourite_stories AS SELECT DISTINCT s._id, s.title, date_created, adult_content, s.lang, first_chapter_id, first_chapter_title, s.opening_lines, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, u.user_name, u.avatar FROM user_favs f LEFT JOIN chapter_list c ON (f.chapter_id = c.id) LEFT JOIN stories s ON (c.story_id = s._id) LEFT JOIN users u on (s.author_id = u.id)");
        }
        if(oldVersion < 31){
            // After this, chapter_list and stories both have date_created, so an unqualified
            // date_created in a view joining them becomes ambiguous.
            db.execSQL("ALTER TABLE chapter_list ADD COLUMN date_created INTEGER");
        }
        // Qualifies date_created as s.date_created, which block 31 made necessary by giving
        // chapter_list a column of the same name.
        if(oldVersion < 32){
            db.execSQL("DROP VIEW IF EXISTS favourite_stories");
            db.execSQL("CREATE VIEW favourite_stories AS SELECT DISTINCT s._id, s.title, s.date_created, adult_content, s.lang, first_chapter_id, first_chapter_title, s.opening_lines, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, u.user_name, u.avatar FROM user_favs f LEFT JOIN chapter_list c ON (f.chapter_id = c.id) LEFT JOIN stories s ON (c.story_id = s._id) LEFT JOIN users u on (s.author_id = u.id)");
        }
        if(oldVersion < 33){
            db.execSQL("DROP VIEW IF EXISTS chapters_list");
            db.execSQL("CREATE VIEW chapters_list AS SELECT c.id AS _id, c.story_id, c.parent_id, c.owner_id, c.chapter_number, c.title, c.opening_lines, c.lang, c.adult, c.category, c.likes, c.story_title, c.last_accessed, c.date_created, u.user_name, u.avatar FROM chapter_list c LEFT JOIN users u ON (u.id = c.owner_id)");
        }
        if(oldVersion < 34){
            // Must precede block 35, whose user_list view selects weekly_likes.
            db.execSQL("ALTER TABLE users ADD COLUMN weekly_likes INTEGER");
        }
        if(oldVersion < 35){
            db.execSQL("CREATE VIEW user_list AS SELECT id AS _id ,user_name,avatar , likes, favs, liked,  following , followers , chapters , books , joined , biog , weekly_likes FROM users");
        }
        if(oldVersion < 36) {
            // Both views are dropped and rebuilt to add u.books and u.weekly_likes.
            db.execSQL("DROP VIEW IF EXISTS following");
            db.execSQL("DROP VIEW IF EXISTS followers");
            db.execSQL("CREATE VIEW following AS SELECT u.id AS _id, u.user_name, u.avatar, u.liked, u.chapters, u.books, u.weekly_likes, f.user_account FROM user_following f LEFT JOIN users u ON (u.id = f.following_id)");
            db.execSQL("CREATE VIEW followers AS SELECT u.id AS _id, u.user_name, u.avatar, u.liked, u.chapters, u.books, u.weekly_likes, f.account FROM user_followers f LEFT JOIN users u ON (u.id = f.follower_id)");
        }
        if(oldVersion < 37){
            // Existing chapter rows get 0 from the DEFAULT.
            db.execSQL("ALTER TABLE chapter ADD COLUMN unpublishable INTEGER DEFAULT 0");
        }
        if(oldVersion < 38){
            // The column is added before drafts_list is rebuilt, because the new view selects
            // first_chapter_title.
            db.execSQL("ALTER TABLE draft_stories ADD COLUMN first_chapter_title TEXT");
            db.execSQL("DROP VIEW IF EXISTS drafts_list");
            db.execSQL("CREATE VIEW drafts_list AS SELECT s._id, story_id, title, date_created, adult_content, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, genre_1, genre_2, s.likes, s.classic, u.user_name, u.avatar FROM draft_stories s LEFT JOIN users u on (author_id = u.id) ORDER BY date_created DESC");
        }
        if(oldVersion < 39){
            db.execSQL("ALTER TABLE chapter ADD COLUMN art INTEGER TEXT");
        }
        if(oldVersion < 40){
            // Adds cover_art and rebuilds new_stories with it; user_history, which reads
            // new_stories, is rebuilt in block 41.
            db.execSQL("ALTER TABLE stories ADD COLUMN cover_art TEXT");
            db.execSQL("DROP VIEW IF EXISTS new_stories");
            db.execSQL("CREATE VIEW new_stories AS SELECT s._id, title, date_created, adult_content, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, s.cover_art, u.user_name, u.avatar FROM stories s LEFT JOIN users u on (author_id = u.id) ORDER BY date_created DESC");
        }
        if(oldVersion < 41){
            db.execSQL("DROP VIEW IF EXISTS user_history");
            db.execSQL("CREATE VIEW user_history AS SELECT s._id, title, date_created, adult_content, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, s.cover_art, s.user_name, s.avatar, h.last_read, h.last_chapter, h.position, h.char_pos, h.user_name AS account FROM new_stories s LEFT JOIN story_history h ON (s._id = h.story_id) ORDER BY last_read DESC");
        }


        if(oldVersion < 43){
            // Dropping first makes this replace any existing delete_draft trigger; there is no
            // block for 42, so a database at 42 starts here.
            db.execSQL("DROP TRIGGER IF EXISTS delete_draft");
            db.execSQL("CREATE TRIGGER delete_draft BEFORE DELETE ON draft_stories BEGIN DELETE FROM draft_chapter WHERE draft_chapter.story_sync = old._id; END");
        }
        if(oldVersion < 44){
            // No drop precedes this CREATE TRIGGER, and it has no IF NOT EXISTS, so it fails if
            // update_draft_save already exists.
            db.execSQL("CREATE TRIGGER update_draft_save AFTER UPDATE ON draft_chapter BEGIN UPDATE draft_stories SET last_accessed = new.last_accessed WHERE _id = new.story_sync; END");
        }

        // Blocks 46, 47 and 48 each rebuild user_history. A database below 46 runs all three and
        // keeps only the last, which has the last_read filter and the full column list.
        if(oldVersion < 46){
            db.execSQL("DROP VIEW IF EXISTS user_history");
            db.execSQL("CREATE VIEW user_history AS SELECT s._id, title, date_created, adult_content, lang, first_chapter_id, opening_lines, author_id, genre_1, genre_2, s.likes, s.user_name, s.avatar, h.last_read, h.last_chapter, h.position, h.char_pos, h.user_name AS account FROM new_stories s LEFT JOIN story_history h ON (s._id = h.story_id) WHERE h.last_read IS NOT NULL ORDER BY last_read DESC");
        }
        if(oldVersion < 47){
            db.execSQL("DROP VIEW IF EXISTS user_history");
            db.execSQL("CREATE VIEW user_history AS SELECT s._id, title, date_created, adult_content, lang, first_chapter_id, opening_lines, author_id, genre_1, genre_2, s.likes, s.user_name, s.avatar, h.last_read, h.last_chapter, h.position, h.char_pos, h.user_name AS account FROM new_stories s LEFT JOIN story_history h ON (s._id = h.story_id) ORDER BY last_read DESC");
        }
        if(oldVersion < 48){
            db.execSQL("DROP VIEW IF EXISTS user_history");
            db.execSQL("CREATE VIEW user_history AS SELECT s._id, title, date_created, adult_content, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, s.cover_art, s.user_name, s.avatar, h.last_read, h.last_chapter, h.position, h.char_pos, h.user_name AS account FROM new_stories s LEFT JOIN story_history h ON (s._id = h.story_id) WHERE h.last_read IS NOT NULL ORDER BY last_read DESC");
        }
        if(oldVersion < 49){
            // Existing chapter rows get 0 from the DEFAULT.
            db.execSQL("ALTER TABLE chapter ADD COLUMN open INTEGER DEFAULT 0");
        }
        if(oldVersion < 50){
            // Rebuilt to add s.cover_art.
            db.execSQL("DROP VIEW IF EXISTS favourite_stories");
            db.execSQL("CREATE VIEW favourite_stories AS SELECT DISTINCT s._id, s.title, s.date_created, adult_content, s.lang, first_chapter_id, first_chapter_title, s.opening_lines, s.cover_art, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, u.user_name, u.avatar FROM user_favs f LEFT JOIN chapter_list c ON (f.chapter_id = c.id) LEFT JOIN stories s ON (c.story_id = s._id) LEFT JOIN users u on (s.author_id = u.id)");
        }
        if(oldVersion < 52){
            // Both views are dropped, the column is added, then both are recreated to select
            // c.cover_art. favs_list also gains ORDER BY c.chapter_number here.
            db.execSQL("DROP VIEW IF EXISTS chapters_list");
            db.execSQL("DROP VIEW IF EXISTS favs_list");

            db.execSQL("ALTER TABLE chapter_list ADD COLUMN cover_art TEXT");

            db.execSQL("CREATE VIEW chapters_list AS SELECT c.id AS _id, c.story_id, c.parent_id, c.owner_id, c.chapter_number, c.title, c.opening_lines, c.cover_art, c.lang, c.adult, c.category, c.likes, c.story_title, c.last_accessed, c.date_created, u.user_name, u.avatar FROM chapter_list c LEFT JOIN users u ON (u.id = c.owner_id)");
            db.execSQL("CREATE VIEW favs_list AS SELECT c.id AS _id, s._id AS story_id, s.title AS story_title, c.parent_id, c.chapter_number, c.title, c.opening_lines, c.lang, c.adult, c.cover_art, c.category, c.likes, l.account, u.user_name, u.avatar FROM user_favs l LEFT JOIN chapter_list c ON (c.id = l.chapter_id) LEFT JOIN stories s ON (s._id = c.story_id) LEFT JOIN users u ON (c.owner_id = u.id) ORDER BY c.chapter_number");
        }
        if(oldVersion < 53){
            // Leaves new_stories in the same shape as NEW_STORIES_VIEW_2; user_history is not
            // rebuilt in this block but in block 54.
            db.execSQL("ALTER TABLE stories ADD COLUMN editors_pick INTEGER");
            db.execSQL("DROP VIEW IF EXISTS new_stories");
            db.execSQL("CREATE VIEW new_stories AS SELECT s._id, title, date_created, adult_content, cover_art, editors_pick, lang, first_chapter_id, first_chapter_title, opening_lines, author_id, genre_1, genre_2, s.likes, s.chapter_count, s.classic, u.user_name, u.avatar FROM stories s LEFT JOIN users u on (author_id = u.id) ORDER BY date_created DESC");
        }
        if(oldVersion < 54){
            // Brings user_history to the onCreate definition, which selects cover_art and
            // editors_pick from the new_stories shape set by block 53.
            db.execSQL("DROP VIEW IF EXISTS user_history");
            db.execSQL(USER_HISTORY_VIEW_2);
        }
        if(oldVersion < 55){
            // Fresh installs create this index in onCreate and start at 55, so only upgraded
            // databases reach this statement.
            db.execSQL("CREATE INDEX story_created ON stories (date_created)");
        }
    }
}
