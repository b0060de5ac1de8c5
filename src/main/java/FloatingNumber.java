/*
 * Holds a short-lived label with a position, a type code and a frame counter. It is drawn either
 * from per-digit images at 8-pixel steps or, for types 5, 6 and 7, through Cucku.drawStringImage.
 * loadImages must run before any digit is drawn. update moves types 2 and 6 upward and marks them
 * finished after 41 frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FloatingNumber
{
	public int type;

	public int x, y;

	public String text;

	public int frame;

	public boolean finished;

	public static Image[] digitImages;

	public static final void loadImages()
	{
		try
		{
			// Slots 0–9 hold the digits and slot 10 the '+' sign; a load failure leaves that slot
			// and all later slots null.
			digitImages = new Image[11];
			for (int i = 0; i <= 9; i++)
			{
				digitImages[i] = Image.createImage("/176/" + i + ".png");
			}
			digitImages[10] = Image.createImage("/176/pl.png");
		}
		catch (Exception e) { }
	}

	public final boolean configure(int type, int x, int y, String text)
	{
		this.type = type;
		this.x = x;
		this.y = y;
		this.text = text;
		frame = 0;
		finished = false;
		return true;
	}

	public static final void drawDigits(Graphics g, int x, int y, String digits)
	{
		try
		{
			int j = 0;
			for (int i = 0; i < digits.length(); i++)
			{
				if (digits.charAt(i) == '+')
				{
					j = 10;
				}
				else
				{
					// Any character other than a digit or '+' makes parseInt throw, which ends the
					// loop; characters before it stay drawn.
					j = Integer.parseInt("" + digits.charAt(i));
				}
				drawDigit(g, x + i * 8, y, j);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void draw(Graphics g, int dx, int dy)
	{
		if (type == 6 || type == 7 || type == 5)
		{
			Cucku.drawStringImage(g, text, x + dx, y + dy, 3);
			return;
		}
		try
		{
			int j = 0;
			for (int i = 0; i < text.length(); i++)
			{
				if (text.charAt(i) == '+')
				{
					j = 10;
				}
				else
				{
					j = Integer.parseInt("" + text.charAt(i));
				}
				drawDigit(g, x + dx + i * 8, y + dy, j);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void drawRightAligned(Graphics g, int dx, int dy)
	{
		try
		{
			int j = 0;
			for (int i = text.length() - 1; i >= 0; i--)
			{
				if (text.charAt(i) == '+')
				{
					j = 10;
				}
				else
				{
					j = Integer.parseInt("" + text.charAt(i));
				}
				// Characters end at x + dx: for "12", '2' goes at x+dx-8 and '1' at x+dx-16.
				drawDigit(g, x + dx - (text.length() - i) * 8, y + dy, j);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static final void drawDigit(Graphics g, int x, int y, int digit)
	{
		g.drawImage(digitImages[digit], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void update()
	{
		switch (type)
		{
		case 2:
			y--;
			frame++;
			// frame passes 40 on the 41st update, by which time the label has moved up 41 pixels.
			if (frame > 40)
			{
				finished = true;
			}
			break;
		case 6:
			y--;
			frame++;
			if (frame > 40)
				finished = true;
			break;
		}
	}

}
