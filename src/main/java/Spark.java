import javax.microedition.lcdui.Graphics;

/**
 * One pooled object of the level or of the screen: a short effect, a dust puff, a saw, a rock, a
 * gate, an electric arc, a fire, a conveyor belt or the main menu's highlight. Level objects stand
 * at world positions and are drawn less the camera.
 */
public final class Spark {
	// When each main menu item was last left; such an item keeps an outline for 200 ms
	public static long[] lastPressTimes = new long[7];

	public int type;
	public int x;
	public int y;
	public int frame;
	public Player2 owner;
	public boolean done;
	public boolean foreground;
	public int[] data;
	public int holdTime;
	public int releaseTime;

	public Spark(int type) {
		this.type = type;
	}

	public final void init(int type, int x, int y) {
		this.type = type;
		this.x = x;
		this.y = y;
		frame = 0;
		owner = null;
		done = false;
		// Types 5, 6 and 8 rise as puffs, and type 11 never ends by age.
		foreground = type == 5 || type == 6 || type == 8 || type == 11;
		holdTime = 0;
		releaseTime = 0;
	}

	private void drawSprite(Graphics g, int sprite, int dx, int dy, int anchor) {
		GameThread.drawImageAt(g, GameThread.sprites[sprite], x + dx - GameThread.cameraX, y + dy - GameThread.cameraY, anchor);
	}

	/**
	 * Effects age one frame a step and are done after ten: a spark drifts and falls, a dust puff
	 * rises, types 18 and 19 follow their owner. A saw only turns.
	 */
	public final void update() {
		frame++;
		if (type == 2) {
			// With a non-negative nextInt this drifts -1, 0 or +1 px.
			x += Cucku.nextInt() % 3 - 1;
			// It falls faster each frame: 1 px, then 2, and 55 px over ten frames.
			y += frame;
		}
		if (type == 5 || type == 6 || type == 8) {
			y--;
		}
		if ((type == 18 || type == 19) && owner != null) {
			x = owner.posX + Player2.width / 2;
			y = owner.posY + Player2.height / 2;
		}
		// This is recomputed every step, so a done set elsewhere lasts only until the next update.
		done = type != 11 && frame >= 10;
	}

	public final void advance() {
		frame++;
	}

	public final void draw(Graphics g) {
		// Conveyors share types 1 and 2 with the effects; they are the objects of the dusts pool.
		for (int i = 0; i < GameThread.dustCount; i++) {
			if (GameThread.dusts[i] == this) {
				for (int k = 0; k < 5; k++) {
					// Five tiles 20 px apart make a 100 px belt, and the two sprites swap every
					// two ticks so it seems to move; anchor 20 is TOP|LEFT.
					drawSprite(g, 73 + (k + GameThread.tickCount / 2) % 2, k * 20, 0, 20);
				}
				return;
			}
		}
		switch (type) {
			case 2:
				drawSprite(g, 101, 0, 0, 3);
				break;
			case 3:
			case 4:
				// Types 3 and 4 each have two sprites, 102-103 and 104-105; frame / 5 picks the
				// first for frames 0-4 and the second for 5-9.
				drawSprite(g, 102 + (type - 3) * 2 + frame / 5, 0, 0, 3);
				break;
			case 18:
			case 19:
				// Type 18 uses 108-109 and type 19 uses 110-111, alternating each frame.
				drawSprite(g, 108 + (type - 18) * 2 + frame % 2, 0, 0, 3);
				break;
			case 5:
			case 6:
			case 8:
				// Sprites 68 to 72 over ten frames, anchored at bottom centre (33).
				drawSprite(g, 68 + frame / 2, 0, 0, 33);
				break;
			case 11:
				// Loops through six sprites, 75 to 80.
				drawSprite(g, 75 + frame % 6, 0, 0, 33);
				break;
		}
	}

	public final void updateRock() {
		// Counts 0 to 23, so frame / 8 picks sprite 39, 40 or 41.
		frame = (frame + 1) % 24;
	}

	// The rock swings a few px left and right
	public final void drawRock(Graphics g) {
		// The offset runs from 3 px at frame 0 down to -3 at frame 12, and back to 2 at frame 23.
		drawSprite(g, 39 + frame / 8, Cucku.abs(frame - 12) / 2 - 3, 0, 17);
	}

	public final boolean isActive() {
		return holdTime > 0 || releaseTime > 0;
	}

	/**
	 * A gate stays closed for 60 steps, then opens: holdTime counts down 20 steps, then
	 * releaseTime 20, and it closes again.
	 */
	public final void updateDebris() {
		if (holdTime > 0) {
			if (--holdTime == 0) {
				releaseTime = 20;
			}
		} else if (releaseTime > 0) {
			releaseTime--;
		} else if (++frame >= 60) {
			frame = 0;
			holdTime = 20;
		}
	}

	public final void drawBack(Graphics g) {
		drawSprite(g, isActive() ? 93 : 92, 0, 0, 17);
	}

	public final void drawFront(Graphics g) {
		drawSprite(g, isActive() ? 95 : 94, 0, 0, 17);
	}

	// Random zigzag offsets of the arc
	public final void prepare() {
		for (int i = 0; i < data.length; i++) {
			// data must be set before prepare or drawFlare; with a non-negative nextInt the
			// offsets are -5 to 5.
			data[i] = Cucku.nextInt() % 11 - 5;
		}
	}

	public final void drawFlare(Graphics g) {
		drawSprite(g, 90, -20, 0, 17);
		drawSprite(g, 91, 20, 0, 17);
		// The arc shows on two ticks of every four.
		if (GameThread.tickCount % 4 < 2) {
			for (int i = 0; i < data.length; i++) {
				// Each piece sits 8 px right of the last, from 20 px left of x, and 30 px below y
				// plus its offset.
				drawSprite(g, 108 + i % 2, i * 8 - 20, 30 + data[i], 3);
			}
		}
	}

	public final void updateBurst() {
		frame = (frame + 1) % 3;
	}

	public final void drawBehind(Graphics g) {
		drawSprite(g, 112 + frame, 0, 0, 20);
	}

	public final void drawAhead(Graphics g) {
		drawSprite(g, 115 + frame, 0, 0, 20);
	}

	// A conveyor carries the fighter 2 px a step its way: type 1 left, type 2 right
	public final void attach(Player2 fighter) {
		if (type == 1) {
			fighter.moveBack(2);
		} else {
			fighter.moveForward(2);
		}
	}

	public final void drawCursor(Graphics g, int w, int h, boolean selected) {
		g.setColor(0x63A06D);
		long now = System.currentTimeMillis();
		for (int i = 0; i < lastPressTimes.length; i++) {
			// Item i is centred at y = 80 + 13i, from 80 for item 0 to 158 for item 6, around x =
			// 88.
			int top = 80 + 13 * i - h / 2;
			if (i == GameCanvas.menuIndex && selected) {
				g.fillRect(88 - w / 2, top, w, h);
			} else if (now - lastPressTimes[i] < 200) {
				g.drawRect(88 - w / 2, top, w, h);
			}
		}
	}

	// The treadmill lines under the runner of speed training
	public static final void drawSpeedLines(Graphics g) {
		// shift runs 0, 4 and on to 36, then wraps at 40, two tile widths, so six 20 px tiles keep
		// the strip covered.
		int shift = GameThread.tickCount * 4 % 40;
		for (int k = 0; k < 6; k++) {
			GameThread.drawImageAt(g, GameThread.sprites[73 + k % 2], 36 + k * 20 - shift, 196, 20);
		}
	}
}
