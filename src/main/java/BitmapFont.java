/*
 * Draws text either with the device's default font or from a bitmap font image split into six
 * equal-height rows, each row holding one glyph set. getCharIndex maps a character to a glyph
 * index and, as a side effect, stores its row in currentSet. getGlyphOffsets then returns that
 * row's offset table, so each width or draw step calls getCharIndex for a character before reading
 * offsets. A glyph's width is the gap between adjacent offsets, and neighbouring glyphs overlap by
 * one pixel, both in getTextWidth and when drawText advances. Wrapping splits on spaces and
 * greedily packs words into lines measured with getTextWidth.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	private static Font font = Font.getDefaultFont();

	private static Image fontImage = getFontImage();

	/**
	 * The image has six glyph rows, so one row is a sixth of its height.
	 */
	private static int charHeight = getFontImage().getHeight() / 6;

	/**
	 * Row picked by the most recent getCharIndex call; read by getGlyphOffsets and by drawText to
	 * offset the image vertically.
	 */
	private static int currentSet = 0;

	/**
	 * This initializer runs after the fontImage and charHeight initializers, so it clears the
	 * image they cached and the next getFontImage call loads it again.
	 */
	private static Image loadedImage = null;

	//
	// Glyph offset tables, one per row of the font image
	//
	public static int[] glyphOffsets0 = { 
		0, 7, 13, 19, 25, 32, 38, 45, 51, 57, 63, 69, 75, 82, 88, 95, 101, 107, 114, 121, 
		127, 134, 141, 148, 154, 161, 169, 176, 183, 189, 196, 204, 210, 216 
	};

	public static int[] glyphOffsets1 = { 
		0, 6, 13, 19, 24, 31, 37, 44, 50, 56, 62, 67, 73, 80, 86, 92, 98, 104, 110, 115,
		121, 128, 135, 142, 148, 155, 163, 170, 177, 183, 189, 196, 202, 208 
	};

	public static int[] glyphOffsets2 = { 
		0, 7, 13, 20, 26, 32, 37, 44, 50, 55, 60, 67, 72, 79, 85, 92, 98, 105, 111, 118,
		125, 131, 138, 145, 152, 159, 166 
	};

	public static int[] glyphOffsets3 = { 
		0, 6, 12, 18, 24, 30, 35, 41, 46, 51, 56, 61, 66, 73, 79, 85, 91, 97, 102, 108,
		113, 119, 124, 131, 136, 142, 148 
	};

	/**
	 * Set 4 holds digits 0–9 at indices 0–9 and the space at index 10; entry 11 only closes the
	 * space glyph's right edge.
	 */
	public static int[] glyphOffsets4 = { 
		0, 6, 11, 17, 23, 29, 35, 41, 47, 53, 59, 65 
	};

	/**
	 * Indices follow the 27-character punctuation string in getCharIndex; the table has one extra
	 * entry so the last glyph has a right edge.
	 */
	public static int[] glyphOffsets5 = { 
		0, 5, 10, 18, 25, 32, 40, 47, 54, 61, 66, 71, 76, 83, 88, 93, 98, 103, 108, 113,
		118, 123, 128, 133, 138, 143, 148, 153 
	};
	
	/**
	 * Loads the image once into loadedImage and returns the cached copy afterwards; on a load
	 * failure it prints the stack trace and returns null.
	 */
	public static final Image getFontImage()
	{
		try
		{
			if (loadedImage == null)
			{
				loadedImage = Image.createImage("/font");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return loadedImage;
	}

	public static final int getMetric(int type)
	{
		// Style 101 gives the bitmap row height and 100 the system font's height; any other value
		// gives -1, which drawLines would use as its line step.
		if (type == 101)
			return charHeight;
		if (type == 100)
			return font.getHeight();
		return -1;
	}

	/**
	 * Example for "12": '1' and '2' are glyphs 1 and 2 of set 4, widths 11-6=5 and 17-11=6, sum
	 * 11, minus one per character gives 9.
	 */
	public static final int getTextWidth(String text, int style)
	{
		if (style == 100)
		{
			return font.stringWidth(text);
		}
		int width = 0;
		try
		{
			for (int i = 0; i < text.length(); i++)
			{
				int glyphIndex = getCharIndex(text.charAt(i));
				try
				{
					// A character missing from the punctuation string gets index -1, so this
					// throws and adds nothing, though it still counts in the final subtraction.
					width += (getGlyphOffsets()[glyphIndex + 1] - getGlyphOffsets()[glyphIndex]);
				}
				catch (Exception e) { }
			}
			// Subtracts the one-pixel overlap per character that drawText uses when advancing.
			return width - text.length();
		}
		catch (Exception e)
		{
			return width - text.length();
		}
	}

	public static final int drawLines(Graphics g, String[] lines, int x, int y, int w, int align, int style)
	{
		for (int i = 0; i < lines.length; i++)
		{
			// Lines are stacked by getMetric(style), so the style also picks the line spacing.
			drawText(g, lines[i], x, y + i * getMetric(style), align, style);
		}
		return 0;
	}

	public static final int drawWrapped(Graphics g, String text, int x, int y, int w, int align, int style)
	{
		// Text that fits is drawn as one line; otherwise wrapLines splits it with no line limit.
		if (fitsWidth(text, w, style))
		{
			drawText(g, text, x, y, align, style);
			return 0;
		}
		String[] lines = wrapLines(text, w, style);
		drawLines(g, lines, x, y, w, align, style);
		return 0;
	}

	public static final boolean fitsWidth(String text, int maxWidth, int style)
	{
		if (getTextWidth(text, style) <= maxWidth)
		{
			return true;
		}
		return false;
	}

	/**
	 * Greedy packing: a word joins the current line while line width plus word width plus one
	 * stays within maxWidth, otherwise the line is stored and the word starts a new one. A single
	 * word wider than maxWidth still gets a line of its own.
	 */
	public static final String[] wrapText(String text, int maxWidth, int maxLines, int style)
	{
		int lineWidth = 0;
		String word, line;
		String[] words = splitWords(text);
		Vector lines = new Vector();
		if (words.length == 1)
		{
			lines.addElement(words[0]);
		}
		line = words[0];
		lineWidth = getTextWidth(line, style);
		for (int j = 1; j < words.length; j++)
		{
			word = words[j];
			if (lineWidth + getTextWidth(word, style) + 1 > maxWidth)
			{
				lines.addElement(line);
				line = word;
				lineWidth = getTextWidth(line, style);
			}
			else
			{
				line = line + " " + word;
				lineWidth = getTextWidth(line, style);
			}
			// The last line is stored only when the final word is reached, after the join or break
			// above.
			if (j == words.length - 1)
			{
				lines.addElement(line);
			}
			// Stops once maxLines lines are stored; -1 means no limit.
			if (maxLines != -1 && lines.size() >= maxLines)
				break;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static final String[] wrapLines(String text, int maxWidth, int style)
	{
		return wrapText(text, maxWidth, -1, style);
	}

	/**
	 * Trims, then splits at each single space, so two adjacent spaces yield an empty word: "a  b"
	 * gives "a", "", "b". Empty input gives one empty string.
	 */
	public static final String[] splitWords(String text)
	{
		text = text.trim();
		Vector vec = new Vector();
		int prev = 0;
		for (int k = 0; k < text.length(); k++)
		{
			if (text.charAt(k) == ' ')
			{
				vec.addElement(text.substring(prev, k));
				prev = k + 1;
			}
		}
		vec.addElement(text.substring(prev, text.length()));
		String[] strs = new String[vec.size()];
		vec.copyInto(strs);
		return strs;
	}

	public static final void drawText(Graphics g, String text, int x, int y, int anchor, int style)
	{
		if (style == 100)
		{
			// Anchor 3 is remapped to TOP|HCENTER because MIDP drawString rejects VCENTER.
			if (anchor == 3)
			{
				anchor = 0x10 | 0x1;
			}
			int old = g.getColor();
			// System-font text is drawn in black, and the caller's color is restored afterwards.
			g.setColor(0x0);
			g.drawString(text, x, y, anchor);
			g.setColor(old);
			return;
		}
		int top = 0;
		int bottom = 0;
		int height = charHeight;
		int clipHeight = g.getClipHeight();
		int clipWidth = g.getClipWidth();
		int clipX = g.getClipX();
		int clipY = g.getClipY();

		//
		// Apply anchor alignment:
		//
		if (anchor == 3)
		{
			// Anchor 3 centres the text both ways on (x, y) and 24 (TOP|RIGHT) makes x the right
			// edge; any other anchor treats x and y as the top-left corner.
			x -= getTextWidth(text, style) / 2;
			y -= height / 2;
		}
		if (anchor == 24)
		{
			x -= getTextWidth(text, style);
		}

		//
		// Render glyphs from the font image:
		//
		for (int glyphIndex, i = 0; i < text.length(); i++)
		{
			glyphIndex = getCharIndex(text.charAt(i));
			try
			{
				// Clips to one glyph cell, then shifts the whole image left by the glyph's offset
				// and up by its row, so only that glyph shows through the clip.
				g.setClip(x, y, getGlyphOffsets()[glyphIndex + 1] - getGlyphOffsets()[glyphIndex], height);
				g.drawImage(fontImage, x - getGlyphOffsets()[glyphIndex], y - currentSet * height, 
					Graphics.TOP | Graphics.LEFT);

				//
				// Advance to the next glyph position
				//
				x += getGlyphOffsets()[glyphIndex + 1] - getGlyphOffsets()[glyphIndex] - 1;
			}
			catch (Exception e) { }
		}
		// Restores the caller's clip, which the loop replaced.
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	//
	// Get current symbol map
	//
	private static int[] getGlyphOffsets()
	{
		// Relies on getCharIndex having just set currentSet for the same character.
		switch (currentSet)
		{
		case 0:
			return glyphOffsets0;
		case 1:
			return glyphOffsets1;
		case 2:
			return glyphOffsets2;
		case 3:
			return glyphOffsets3;
		case 4:
			return glyphOffsets4;
		case 5:
			return glyphOffsets5;
		}
		return null;
	}

	private static int getCharIndex(char character)
	{
		// These two characters map to index 0x20 in sets 1 and 0; those tables have 34 entries, so
		// 0x20 is the last glyph.
		if (character == '\u0408')
		{
			currentSet = 1;
			return 0x20;
		}
		if (character == '\u03f8')
		{
			currentSet = 0;
			return 0x20;
		}
		if (character >= 'a' && character <= 'z')
		{
			currentSet = 3;
			// Each letter range maps to a zero-based index within its own row, e.g. 'c' is glyph 2
			// of set 3, width 18-12=6.
			return character - 'a';
		}
		if (character >= '\u0430' && character <= '\u044f')
		{
			currentSet = 1;
			return character - '\u0430';
		}
		if (character >= '0' && character <= '9')
		{
			currentSet = 4;
			return character - '0';
		}
		if (character >= 'A' && character <= 'Z')
		{
			currentSet = 2;
			return character - 'A';
		}
		if (character >= '\u0410' && character <= '\u042f')
		{
			currentSet = 0;
			return character - '\u0410';
		}
		if (character == ' ')
		{
			currentSet = 4;
			return 0x0a;
		}
		// Anything else goes to set 5, indexed by its position in this string, or -1 when absent,
		// which the callers skip.
		currentSet = 5;
		return "`!@#$%^&*()-+,.\"';:[]{}/\\<>".indexOf(String.valueOf(character));
	}

}
