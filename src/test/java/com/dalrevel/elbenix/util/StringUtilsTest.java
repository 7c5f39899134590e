/*
 * Pins the difference between StringUtils.isEmpty and isBlank: both accept null and "", but only
 * isBlank also accepts a string made of spaces, tabs or newlines.
 */
package com.dalrevel.elbenix.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

	@Test
	public void emptyIsNullOrNothing() {
		assertTrue(StringUtils.isEmpty(null));
		assertTrue(StringUtils.isEmpty(""));
		assertFalse(StringUtils.isEmpty(" "));
	}

	@Test
	public void blankIsAlsoWhiteSpaceOnly() {
		assertTrue(StringUtils.isBlank(null));
		assertTrue(StringUtils.isBlank(""));
		assertTrue(StringUtils.isBlank(" \t\n"));
		assertFalse(StringUtils.isBlank(" a "));
	}
}
