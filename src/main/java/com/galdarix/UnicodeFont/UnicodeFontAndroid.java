/*
 * Renders single characters to bitmaps and returns each one as hex text. GetChars splits
 * "|"-separated decimal code points and joins the GetChar results, each followed by "|". GetChar
 * draws the glyph in white default bold, with an optional black stroke outline, on a static bitmap
 * and canvas that are reused across calls and instances. It then encodes the size metrics and each
 * pixel's red and alpha.
 */
package com.galdarix.UnicodeFont;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

public class UnicodeFontAndroid {

	private int TEX_WIDTH = 128;
	private int TEX_HEIGHT = 128;

	private static Bitmap cachedBitmap = null;
	private static Canvas cachedCanvas = null;
	private static int cachedFontSize = -1;

	public String GetChars(String chars, int fontSize, float fontOutline) {
		String[] uni = chars.split("\\|");
		StringBuilder res = new StringBuilder();

		for (String c : uni) {
			res.append(GetChar(Integer.parseInt(c), fontSize, fontOutline));
			res.append("|");
		}

		return res.toString();
	}

	public String GetChar(int uni, int fontSize, float fontOutline) {
		char[] unicodeChar = { (char) uni };
		String theChar = new String(unicodeChar);

		// Figure out the size of the character's bitmap.
		int width;
		int height;
		float outlineSize = 0;

		// The outline width scales with font size, e.g. fontOutline 0.1 at fontSize 32 gives a
		// 3.2-pixel stroke, which is added to each side of the box.
		if (fontOutline > 0)
			outlineSize = fontOutline * fontSize;

		cachedFontSize = fontSize;

		Paint textPaint = new Paint();
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(fontSize);
		textPaint.setARGB(255, 255, 255, 255);
		textPaint.setAntiAlias(true);

		Paint blackPaint = null;
		if (fontOutline > 0) {
			blackPaint = new Paint();
			blackPaint.setTypeface(Typeface.DEFAULT_BOLD);
			blackPaint.setTextSize(fontSize);
			blackPaint.setARGB(255, 0, 0, 0);
			blackPaint.setAntiAlias(true);
			blackPaint.setStyle(Paint.Style.STROKE);
			blackPaint.setStrokeWidth(outlineSize);
		}

		// Box height is ascent plus descent plus the outline at top and bottom. Width is the
		// measured advance plus the outline on both sides.
		float topBounds = Math.abs(textPaint.ascent()) + outlineSize;
		float bottomBounds = Math.abs(textPaint.descent()) + outlineSize;
		int descent = (int) Math.ceil(bottomBounds);
		float widthBounds = textPaint.measureText(theChar);
		int advance = (int) Math.ceil(widthBounds);
		width = (int) Math.ceil(widthBounds + 2 * outlineSize);
		height = (int) Math.ceil(topBounds + bottomBounds);

		Bitmap bitmap;
		Canvas canvas;

		// The shared bitmap only grows. It is replaced, with at least 128x128, when the glyph does
		// not fit, and smaller glyphs reuse it.
		if (cachedBitmap == null || width > cachedBitmap.getWidth()
				|| height > cachedBitmap.getHeight()) {
			bitmap = Bitmap.createBitmap(Math.max(TEX_WIDTH, width), Math.max(TEX_HEIGHT, height),
					Bitmap.Config.ARGB_8888);
			cachedBitmap = bitmap;
			canvas = new Canvas(cachedBitmap);
			cachedCanvas = canvas;

			Matrix matrix = new Matrix();
			// This matrix mirrors Y, so text drawn at the negative baseline below lands inside the
			// bitmap, with the baseline at row bottomBounds + outlineSize and descenders toward
			// row 0.
			float[] mirrorY = { 1, 0, 0, 0, -1, 0, 0, 0, 1 };
			matrix.setValues(mirrorY);
			canvas.setMatrix(matrix);
		} else {
			bitmap = cachedBitmap;
			canvas = cachedCanvas;
		}

		// When the width or height comes out as zero, an empty string is returned, and GetChars
		// still appends "|" after it.
		if (width > 0 && height > 0) {
			bitmap.eraseColor(Color.TRANSPARENT);
			if (fontOutline > 0) {
				canvas.drawText(theChar, outlineSize,
						-bottomBounds - outlineSize,
						blackPaint);
			}
			canvas.drawText(theChar, outlineSize, -bottomBounds
					- outlineSize, textPaint);

			int numPixels = width * height;

			int[] pixels = new int[numPixels];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			StringBuilder res = new StringBuilder();
			// Header of width, height, descent and advance as hex, e.g. a 20x30 glyph with descent
			// 7 and advance 18 gives 141e0712.
			res.append(String.format("%02x%02x%02x%02x", width, height, descent,
					advance));
			// Rows run from height-1 down to 0 and x runs left to right over the pixels array,
			// whose stride is width. Each pixel adds four hex digits, red then alpha; because the
			// fill is white and the outline black, red tells fill from outline.
			for (int y = height - 1; y >= 0; --y) {
				for (int x = 0; x < width; ++x) {
					int c = y * width + x;
					res.append(String.format("%02x%02x", Color.red(pixels[c]),
							Color.alpha(pixels[c])));
				}
			}

			return res.toString();
		} else {
			return "";
		}
	}
}
