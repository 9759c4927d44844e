/*
 * Registers listeners for one event name, posts twice, and checks that delivery waits for the main
 * looper, that a listener added twice is called once, and that a listener returning false hears no
 * later event.
 */
package com.obnomex.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

	private final List<Object> heard = new ArrayList<>();

	@Test
	public void postedEventsReachListenersOnTheMainLooperAndFalseUnsubscribes() {
		UiEventListener stays = (event, data) -> heard.add("stays " + data);
		// ArrayList.add returns true, so this listener records the event and then returns false.
		UiEventListener leaves = (event, data) -> !heard.add("leaves " + data);
		EventTracker.addListener("evTest", stays);
		EventTracker.addListener("evTest", leaves);
		EventTracker.addListener("evTest", stays);

		EventTracker.postEvent("evTest", 1);
		// postEvent only queues the delivery.
		assertEquals(0, heard.size());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("stays 1", "leaves 1"), heard);

		EventTracker.postEvent("evTest", 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("stays 1", "leaves 1", "stays 2"), heard);
	}
}
