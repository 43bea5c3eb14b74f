/*
 * Checks UnicodeFontAndroid's text form of rendered glyphs: codes joined by "|" go in, and each
 * glyph comes out followed by "|". Each glyph starts with eight hex digits, of which the first two
 * give the width and the next two the height, and then four hex digits per pixel. NATIVE graphics
 * mode makes Robolectric draw real pixels, so ink can be found.
 */
package com.galdarix.UnicodeFont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnicodeFontAndroidTest {

	@Test
	public void getCharsGivesEachGlyphWithItsSizeAndInkedPixels() {
		// A split limit of -1 keeps the trailing empty string, so a length of 3 for two codes
		// proves the output ends with "|".
		String[] glyphs = new UnicodeFontAndroid().GetChars("65|1071", 24, 0).split("\\|", -1);
		assertEquals(3, glyphs.length);
		assertEquals("", glyphs[2]);
		for (int g = 0; g < 2; g++) {
			String glyph = glyphs[g];
			int width = Integer.parseInt(glyph.substring(0, 2), 16);
			int height = Integer.parseInt(glyph.substring(2, 4), 16);
			assertTrue(width > 0 && height > 0);
			// A 10 by 20 glyph, for example, gives 8 + 4*10*20 = 808 characters.
			assertEquals(8 + 4 * width * height, glyph.length());
			boolean inked = false;
			for (int p = 8; p < glyph.length(); p += 4) {
				// The second pair of hex digits in each pixel is read as ink, and at least one
				// pixel must be above 0.
				inked |= Integer.parseInt(glyph.substring(p + 2, p + 4), 16) > 0;
			}
			assertTrue(inked);
		}
	}

	@Test
	public void outlineChangesTheGlyphNoWidthGivesAnEmptyOneAndLargeSizesFit() {
		UnicodeFontAndroid font = new UnicodeFontAndroid();
		assertNotEquals(font.GetChars("65", 24, 0), font.GetChars("65", 24, 0.1f));
		// Code 0 gives an empty glyph, so only the separator is left.
		assertEquals("|", font.GetChars("0", 24, 0));
		String large = font.GetChar(65, 120, 0);
		int height = Integer.parseInt(large.substring(2, 4), 16);
		// At size 120 the height must exceed 128, and the length check then confirms the whole
		// pixel block for a large two-digit field.
		assertTrue(height > 128);
		assertEquals(8 + 4 * Integer.parseInt(large.substring(0, 2), 16) * height, large.length());
	}
}
