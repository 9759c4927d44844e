package com.obnomex.baseapp.podcast.model.player.media;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An archived item (ContentManager's archive) reads back what toJSONObject wrote. */
@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

	@Test
	public void archivedItemKeepsGuidAndSection() throws Exception {
		AudioItem item = new AudioItem(new JSONObject().put("guid", "podcast-zwei-3")
				.put("title", "Die Zinsen sinken").put("sectionName", "Wirtschaft kompakt")
				.put("releaseDate", "2026-12-15 07:00:00"));

		AudioItem back = new AudioItem(new JSONObject(item.toJSONObject().toString()));

		assertEquals("podcast-zwei-3", back.getGuid());
		assertEquals("WIRTSCHAFT KOMPAKT", back.getSectionName());
	}
}
