package com.torravio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsListView;

import com.melrilia.writers.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import storyserver.StoryServer;

/**
 * The program's start under Robolectric, the Android host here: starts the story server (or uses
 * the one already on its port), launches the app as the launcher does, waits for the new stories,
 * prints the rows the screen shows and writes a screenshot to target/screen.png. Run it with the
 * README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		try {
			StoryServer.start(8787);
		} catch (BindException e) {
			System.out.println("Port 8787 is taken: using the story server running there");
		}
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			final TorraVioActivity activity = Robolectric.buildActivity(TorraVioActivity.class, launch).setup().visible().get();
			MainListsTest.await(() -> !MainListsTest.list(activity).isRefreshing());
			File screenshot = show(activity);
			printRows(activity);
			System.out.println("Screenshot: " + screenshot.getAbsolutePath());
		} finally {
			StoryServer.stop();
		}
	}

	/** Each row the list shows, its texts on one line; the list's empty text if it has none. */
	static void printRows(TorraVioActivity activity) {
		AbsListView rows = (AbsListView) MainListsTest.list(activity).getRefreshableView();
		for (int i = 0; i < rows.getChildCount(); i++)
			System.out.println(String.join(" | ", MainListsTest.texts(rows.getChildAt(i))).replace('\n', ' '));
		if (rows.getCount() == 0)
			System.out.println(TestApp.text(activity.findViewById(R.id.fragment1), R.id.empty_text));
	}

	/** Lays the screen out at 480x800 and writes its picture. */
	static File show(TorraVioActivity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
