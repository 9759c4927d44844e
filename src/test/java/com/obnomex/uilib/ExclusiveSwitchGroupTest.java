package com.obnomex.uilib;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExclusiveSwitchGroupTest {

	@Test
	public void clickSelectsOneOptionUnlessTheListenerVetoes() {
		View a = new View(RuntimeEnvironment.getApplication());
		View b = new View(RuntimeEnvironment.getApplication());
		ExclusiveSwitchGroup group = new ExclusiveSwitchGroup(0, a, b);
		b.performClick();
		assertEquals(1, group.getSelectedIndex());
		group.setListener((g, option, current) -> option != 0);
		a.performClick();
		assertEquals(1, group.getSelectedIndex());
	}
}
