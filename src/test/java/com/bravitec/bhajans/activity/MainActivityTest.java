/*
 * Drives the generated MainActivity_ under Robolectric. The rows must show each bhajan's name,
 * description and picture, and a tap must start PlayService with play and the row index and then
 * open the player. launch sets up a fresh activity before each test.
 */
package com.bravitec.bhajans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.bravitec.bhajans.R;
import com.bravitec.bhajans.service.PlayService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity_ activity;
	private ListView list;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
		list = activity.findViewById(R.id.bhajan_list);
	}

	/**
	 * The h800dp qualifier makes the screen tall enough for all nine rows to be laid out as
	 * children, because a ListView only creates views for visible rows; on a shorter screen
	 * getChildCount would be lower.
	 */
	@Test
	@Config(qualifiers = "h800dp")
	public void listShowsNineBhajansWithNameDescriptionAndPicture() {
		String[] names = { "Ganesha Aarti", "Krishna Bhajan", "Hanuman Chalisa", "Durga Aarti", "Gurbani", "Laxmi Aarti",
				"Radhe Krishna Bhajan", "Krishna Aarti", "Krishna Bhajan" };
		assertEquals(9, list.getChildCount());
		for (int i = 0; i < 9; i++) {
			View row = list.getChildAt(i);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
			// Descriptions are read back from the resource, so only the names are pinned to
			// literal text.
			assertEquals(activity.getResources().getStringArray(R.array.bhajan_descriptions)[i],
					((TextView) row.findViewById(R.id.description)).getText().toString());
			assertNotNull(((ImageView) row.findViewById(R.id.list_image)).getDrawable());
		}
	}

	@Test
	public void tappingARowPlaysThatBhajanAndOpensThePlayer() {
		// Clicks the row at index 4 by view, position and id, the path a touch takes into
		// @ItemClick.
		list.performItemClick(list.getChildAt(4), 4, list.getItemIdAtPosition(4));

		Intent play = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(PlayService.ACTION_PLAY, play.getAction());
		assertEquals("4", play.getExtras().getString("songNumber"));
		assertEquals(PlayBhajanActivity_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
