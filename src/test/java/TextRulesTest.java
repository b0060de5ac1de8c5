/*
 * Checks BitmapFont measuring and wrapping with font 101, and how many updates a FloatingNumber
 * takes to finish. Midlet starts once for the whole class.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** BitmapFont's widths and wrapping, and how long a FloatingNumber lives. */
public class TextRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start();
	}

	@Test
	public void glyphsOverlapByOnePixel() {
		// Two 6-pixel glyphs measure 10 in total, not 12.
		assertEquals(6 + 6 - 2, BitmapFont.getTextWidth("ab", 101));
	}

	@Test
	public void textWrapsGreedilyWithinTheWidth() {
		String text = "Убивай всех! Разгоняйся и врезайся в противников!";
		String[] lines = BitmapFont.wrapLines(text, 100, 101);
		assertTrue(lines.length > 1);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (i + 1 < lines.length) // the next word would not have fitted
				assertTrue(lines[i], BitmapFont.getTextWidth(lines[i], 101) + 1
						+ BitmapFont.getTextWidth(BitmapFont.splitWords(lines[i + 1])[0], 101) > 100);
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		// Joining the lines with single spaces must give back the text exactly, so wrapping drops
		// only the spaces it breaks at.
		assertEquals(text, joined.toString());
		// A single word stays on one line even with a width of 20.
		assertEquals(1, BitmapFont.wrapLines("Выносливость", 20, 101).length);
		// wrapText with a limit of 2 gives exactly two lines here.
		assertEquals(2, BitmapFont.wrapText(text, 100, 2, 101).length);
	}

	@Test
	public void risingPopupsFinishAfter41StepsAndLabelsNever() {
		FloatingNumber popup = new FloatingNumber(), label = new FloatingNumber();
		// The popup finishes on its 41st update with y at 59, 41 below its start of 100. The
		// type-1 label never finishes.
		popup.configure(6, 0, 100, "Сдохни");
		label.configure(1, 172, 20, "0");
		for (int i = 0; i < 40; i++) {
			popup.update();
			label.update();
		}
		assertFalse(popup.finished);
		popup.update();
		assertTrue(popup.finished);
		assertEquals(59, popup.y);
		assertFalse(label.finished);
	}
}
