import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, with the system class
 * loader so the tests see the game's static state, and drives it as a player does.
 */
public final class Midlet {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
	public static boolean splashShown, smallLogoShown;

	public static synchronized void start() throws Exception {
		// Later calls return at once, so there is one MIDlet per JVM.
		if (Cucku.Instance != null)
			return;
		// With --rms memory the records live in memory, so each JVM starts with no stores.
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Cucku"});
		waitMillis(() -> Cucku.Menu != null, 10000);
		// This is sampled as soon as the canvas exists, so the splash must still be showing.
		splashShown = GameCanvas.screenState == 0 && GameCanvas.logoImage != null;
		waitMillis(() -> GameCanvas.logoImage == null, 10000);
		smallLogoShown = GameCanvas.screenState == 0 && GameCanvas.logoSmallImage != null;
		waitMillis(() -> GameCanvas.screenState != 0, 10000);
	}

	public static void waitMillis(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(5);
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Waits for a condition for at most the given number of game steps; tells whether it came. */
	public static boolean within(BooleanSupplier done, int ticks) throws InterruptedException {
		int last = GameThread.tickCount, left = ticks;
		// It gives up after 20 s with no new step, so a stopped game can't hang the test.
		long stall = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && left > 0 && System.currentTimeMillis() < stall) {
			Thread.sleep(5);
			if (GameThread.tickCount != last) {
				// Every step that passed counts, even several between two polls.
				left -= GameThread.tickCount - last;
				last = GameThread.tickCount;
				stall = System.currentTimeMillis() + 20000;
			}
		}
		// The condition is checked once more, so one met on the last step still counts.
		return done.getAsBoolean();
	}

	public static void waitTicks(BooleanSupplier done, int ticks) throws InterruptedException {
		assertTrue("not within " + ticks + " steps", within(done, ticks));
	}

	public static void steps(int n) throws InterruptedException {
		final int end = GameThread.tickCount + n;
		waitTicks(() -> GameThread.tickCount >= end, n);
	}

	/** Presses and releases a key; in the game the press is held for two steps. */
	public static void key(int code) throws InterruptedException {
		// This is read before the press, which may open or close the menu.
		boolean menu = GameCanvas.menuActive;
		Cucku.Menu.keyPressed(code);
		// The game reads keys on its steps, so the press is held two steps and the release gets
		// one.
		if (!menu)
			steps(2);
		Cucku.Menu.keyReleased(code);
		if (!menu)
			steps(1);
	}

	/** Moves the game's own menu highlight to the item and selects it. */
	public static void choose(String item) throws InterruptedException {
		// At most 8 moves; with the wrap that reaches any item of a menu up to 9 long.
		for (int i = 0; i < 8 && !GameThread.currentMenu[GameThread.menuIndex].equals(item); i++)
			key(DOWN);
		assertTrue(item, GameThread.currentMenu[GameThread.menuIndex].equals(item));
		key(FIRE);
	}

	/** Moves the canvas menu highlight to the item and selects it. */
	public static void chooseMain(String item) throws InterruptedException {
		for (int i = 0; i < 8 && !GameCanvas.menuItems[GameCanvas.menuIndex].equals(item); i++)
			key(DOWN);
		assertTrue(item, GameCanvas.menuItems[GameCanvas.menuIndex].equals(item));
		key(FIRE);
	}

	/** From the main or resume menu: a new game with its three points spent, at the game menu. */
	public static void newGame() throws Exception {
		chooseMain("ИГРАТЬ");
		waitTicks(() -> GameThread.menuKind == 6, 40);
		choose("Продолжить");
		waitTicks(() -> GameThread.menuKind == 2, 40);
		key(FIRE);
		key(FIRE);
		key(FIRE);
		waitTicks(() -> GameThread.menuKind == 1, 40);
	}

	/** From the game menu: Начать бой, through any tutorial, until the fight runs. */
	public static void startFight() throws Exception {
		choose("Начать бой");
		waitTicks(() -> GameThread.screenState == 1 && GameThread.running && GameThread.enemyCount > 0, 2000);
	}
}
