package com.torravio.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torravio.ServerTest;
import com.torravio.provider.NetworkUtilities;

import org.json.JSONObject;
import org.junit.Test;

/** The app's own tasks and provider against the story server, as the screens run them. */
public class StoryTasksTest extends ServerTest {

	private static final String TEXT = new String(new char[30]).replace("\0", "The tide came in. ");

	private static void run(final AsyncTask<Void, ?, ?> task) throws Exception {
		task.execute();
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
	}

	private Cursor query(String uri, String... args) {
		Cursor c = context.getContentResolver().query(Uri.parse(uri), null, null, args, null);
		assertTrue(uri, c.moveToFirst());
		return c;
	}

	@Test
	public void aPublishedChapterIsListedLoadedCommentedAndLiked() throws Exception {
		Account alice = signIn("alice", "alice-pass");
		String token = NetworkUtilities.getAccessToken(context);
		int storyId = NetworkUtilities.createStory(context, token, "Harbour Lights").getInt("story_id");

		// the writer saves the first chapter of the story, then publishes it
		run(new SaveChapterTask(null, null, alice, context, 0, 0, storyId, "The Quay", TEXT, "eng", 1, false, 0,
				"Harbour Lights", false));
		Cursor draft = query("content://com.torravio/serverdrafts/" + storyId);
		int localId = draft.getInt(draft.getColumnIndex("_id"));
		draft = query("content://com.torravio/draftchapter/" + localId);
		int chapterId = draft.getInt(draft.getColumnIndex("chapter_id"));
		assertTrue(chapterId > 0);
		run(new PublishChapterTask(null, null, alice, context, localId, chapterId, storyId, "The Quay", TEXT, "eng", 1,
				false, 0, 1, 8, null));

		// the new stories list brings it into the provider
		run(new NewStoriesFetchTask(alice, context, null));
		Cursor story = query("content://com.torravio/stories/new?limit=25&lang=eng&adult=false&genre=1,2,3,4,5,6,7,8,9,10,11,12",
				alice.name);
		assertEquals("Harbour Lights", story.getString(story.getColumnIndex("title")));
		assertEquals(chapterId, story.getInt(story.getColumnIndex("first_chapter_id")));

		// the reader's loader task brings the chapter
		run(new ChapterLoaderTask(alice, context, chapterId, null, null, null));
		Cursor chapter = query("content://com.torravio/chapter/" + chapterId);
		assertEquals("The Quay", chapter.getString(chapter.getColumnIndex("title")));
		assertEquals(TEXT, chapter.getString(chapter.getColumnIndex("content")));

		// a comment posted comes back with the chapter's comments
		PullToRefreshListView list = new PullToRefreshListView(context);
		run(new CommentPostTask(alice, context, chapterId, "Lovely opening", list));
		run(new CommentLoaderTask(alice, context, chapterId, list, null));
		ListAdapter comments = list.getRefreshableView().getAdapter();
		assertEquals(1, comments.getCount());
		assertEquals("Lovely opening", ((JSONObject) comments.getItem(0)).getString("content"));

		// a like is counted
		run(new LikeTask(alice, context, chapterId, null, null));
		assertEquals(1, NetworkUtilities.getChapter(chapterId, token, context).getInt("likes"));
	}
}
