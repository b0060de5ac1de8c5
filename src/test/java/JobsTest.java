import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test for each job of JOBS.md, played through the running MIDlet in the order a player meets
 * them; the exit, which ends the MIDlet, is ExitJobTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	static final String RESUME_PAUSED = "Пр\u006fдолжить"; // the pause menu's item has a Latin o

	@BeforeClass
	public static void start() throws Exception {
		Midlet.start();
	}

	/**
	 * Opens an existing store without creating it and returns record 1; a missing store throws
	 * RecordStoreNotFoundException.
	 */
	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	@Test
	public void job01Start() {
		assertTrue(Midlet.splashShown);
		assertTrue(Midlet.smallLogoShown);
		assertEquals(1, GameCanvas.screenState);
		assertSame(Cucku.MenuMain, GameCanvas.menuItems);
		assertEquals("ИГРАТЬ", GameCanvas.menuItems[0]);
	}

	@Test
	public void job02MenuMoves() throws Exception {
		GameCanvas.menuIndex = 0;
		Midlet.key(Midlet.UP);
		// UP from the first item wraps to the last, index 5, and DOWN wraps back to 0.
		assertEquals(5, GameCanvas.menuIndex);
		Midlet.key(Midlet.DOWN);
		assertEquals(0, GameCanvas.menuIndex);
		// Keys 8 and 2 move down and up like the arrows. Leaving item 0 stamps its time in
		// lastPressTimes, which drives the short outline.
		Midlet.key('8');
		assertEquals(1, GameCanvas.menuIndex);
		assertTrue(System.currentTimeMillis() - Spark.lastPressTimes[0] < 1000);
		Midlet.key('2');
		assertEquals(0, GameCanvas.menuIndex);
	}

	@Test
	public void job03Sound() throws Exception {
		Midlet.chooseMain("ЗВУК ВКЛЮЧЕН");
		assertFalse(GameCanvas.soundEnabled);
		assertEquals("ЗВУК ВЫКЛЮЧЕН", GameCanvas.menuItems[1]);
		// Byte 32 of BSSet's first record holds the sound flag, and toggling writes it at once.
		assertEquals(0, record("BSSet")[32]);
		GameCanvas.soundEnabled = true;
		// Reloading the settings as at start must restore the stored off state over the in-memory
		// true.
		GameCanvas.loadScores(); // as at the next start
		assertFalse(GameCanvas.soundEnabled);
		Midlet.key(Midlet.FIRE);
		assertTrue(GameCanvas.soundEnabled);
		assertEquals("ЗВУК ВКЛЮЧЕН", GameCanvas.menuItems[1]);
		assertEquals(1, record("BSSet")[32]);
	}

	@Test
	public void job04Help() throws Exception {
		Midlet.chooseMain("ПОМОЩЬ");
		assertEquals(5, GameCanvas.screenState);
		Midlet.key(Midlet.LEFT);
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void job05Records() throws Exception {
		Midlet.chooseMain("РЕКОРДЫ");
		assertEquals(3, GameCanvas.screenState);
		assertArrayEquals(GameCanvas.defaultScores, GameCanvas.scores);
		Midlet.key('7');
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void job06About() throws Exception {
		Midlet.chooseMain("ОБ АВТОРАХ");
		assertEquals(4, GameCanvas.screenState);
		assertEquals(1, GameCanvas.infoPage);
		Midlet.key(Midlet.FIRE);
		assertEquals(2, GameCanvas.infoPage);
		Midlet.key(Midlet.FIRE);
		assertEquals(1, GameCanvas.screenState);
		// The highlight is still on ОБ АВТОРАХ, so FIRE reopens page 1, and DOWN turns the page as
		// FIRE does.
		Midlet.key(Midlet.FIRE);
		Midlet.key(Midlet.DOWN);
		assertEquals(2, GameCanvas.infoPage);
		Midlet.key(Midlet.FIRE);
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void job08NewGame() throws Exception {
		Midlet.chooseMain("ИГРАТЬ");
		// Menu kind 6 holds the three Изменить items, and each must change its own style.
		Midlet.waitTicks(() -> GameThread.menuKind == 6, 40);
		Player2 hero = GameThread.player;
		int head = hero.headStyle, body = hero.bodyStyle, legs = hero.legStyle;
		Midlet.choose("Изменить волосы");
		Midlet.choose("Изменить костюм");
		Midlet.choose("Изменить сапоги");
		assertNotEquals(head, hero.headStyle);
		assertNotEquals(body, hero.bodyStyle);
		assertNotEquals(legs, hero.legStyle);
		Midlet.choose("Продолжить");
		Midlet.waitTicks(() -> GameThread.menuKind == 2, 40);
		// A new hero has three points to spend at menu kind 2; one point on each raises all three
		// levels to 2.
		assertEquals(3, Player2.skillPoints);
		Midlet.choose("Сила");
		Midlet.choose("Скорость");
		Midlet.choose("Выносливость");
		Midlet.waitTicks(() -> GameThread.menuKind == 1, 40);
		assertEquals(0, Player2.skillPoints);
		assertEquals(2, hero.strengthLevel);
		assertEquals(2, hero.speedLevel);
		assertEquals(2, hero.enduranceLevel);
	}

	@Test
	public void job09GameMenu() throws Exception {
		assertSame(GameThread.mainMenuItems, GameThread.currentMenu);
		assertEquals(1, GameThread.level);
		assertEquals(1, GameThread.trainingPoints);
		Midlet.choose("Герой");
		assertSame(GameThread.trainingMenuBack, GameThread.currentMenu);
		Midlet.choose("Назад");
		assertSame(GameThread.mainMenuItems, GameThread.currentMenu);
		Midlet.choose("Назад");
		Midlet.waitMillis(() -> GameCanvas.menuActive && GameCanvas.screenState == 2, 5000);
		assertSame(Cucku.MenuMainResume, GameCanvas.menuItems);
		// Leaving for the canvas menu saves the game: the resume menu replaces the main one, and
		// BSData holds 44 bytes.
		assertEquals(44, record("BSData").length);
	}

	@Test
	public void job10Tutorials() throws Exception {
		Midlet.chooseMain("ПРОДОЛЖИТЬ");
		Midlet.waitTicks(() -> GameThread.menuKind == 1, 40);
		// Levels 1 to 3 are preceded by tutorials 100 to 102. The game first sets level to the
		// tutorial number at screen state 5. It then returns to the real level with the fight
		// running and cutsceneStep at the tutorial number.
		for (int tutorial = 100; tutorial <= 102; tutorial++) {
			final int level = tutorial - 99, shown = tutorial;
			GameThread.level = level;
			Midlet.choose("Начать бой");
			Midlet.waitTicks(() -> GameThread.level == shown && GameThread.screenState == 5, 100);
			Midlet.waitTicks(() -> GameThread.level == level && GameThread.screenState == 1 && GameThread.running, 1500);
			assertEquals(tutorial, GameThread.cutsceneStep);
			Midlet.key('#');
			Midlet.choose("Закончить");
			Midlet.waitTicks(() -> GameThread.menuKind == 1, 40);
		}
	}

	@Test
	public void job11Fight() throws Exception {
		GameThread.level = 1;
		int points = GameThread.trainingPoints;
		Midlet.startFight();
		// The loop is capped at 1500 steps and stops sooner on a fall or when the fight screen
		// closes.
		int end = GameThread.tickCount + 1500;
		final Player2 hero = GameThread.player, enemy = GameThread.enemies[0].player;
		int enemyStart = enemy.posX;
		// Ram it as tutorial 100 teaches: back away with one arrow, then run into it with the other
		while (GameThread.screenState == 1 && GameThread.tickCount < end && !hero.fallen && !enemy.fallen) {
			int toward = enemy.posX > hero.posX ? Midlet.RIGHT : Midlet.LEFT;
			int away = toward == Midlet.RIGHT ? Midlet.LEFT : Midlet.RIGHT;
			Cucku.Menu.keyPressed(away);
			// Backs away until more than 150 px separate them, for at most 40 steps. It then runs
			// in until within 30 px or someone falls, for at most 80.
			Midlet.within(() -> Math.abs(enemy.posX - hero.posX) > 150, 40);
			Cucku.Menu.keyReleased(away);
			Cucku.Menu.keyPressed(toward);
			Midlet.within(() -> Math.abs(enemy.posX - hero.posX) < 30 || hero.fallen || enemy.fallen, 80);
			Cucku.Menu.keyReleased(toward);
		}
		Midlet.waitTicks(() -> GameThread.menuKind == 1 && GameThread.screenState == 2, 200);
		assertNotEquals(enemyStart, enemy.posX);
		boolean won = !hero.fallen;
		// A win moves to level 2 and adds one training point; a loss keeps both unchanged.
		assertEquals(won ? 2 : 1, GameThread.level);
		assertEquals(won ? points + 1 : points, GameThread.trainingPoints);
	}

	@Test
	public void job12Pause() throws Exception {
		Midlet.startFight();
		Midlet.key('#');
		assertEquals(4, GameThread.screenState);
		Midlet.choose(RESUME_PAUSED);
		assertEquals(1, GameThread.screenState);
		Midlet.key(Midlet.SOFT);
		assertEquals(4, GameThread.screenState);
		long started = GameThread.levelStartTime;
		Midlet.choose("Рестарт");
		// A restart shows as a new levelStartTime with the fight running again.
		Midlet.waitTicks(() -> GameThread.levelStartTime != started && GameThread.screenState == 1 && GameThread.running, 200);
		Midlet.key('#');
		Midlet.choose("Закончить");
		Midlet.waitTicks(() -> GameThread.menuKind == 1 && GameThread.screenState == 2, 40);
	}

	@Test
	public void job13Training() throws Exception {
		// One point lets strength training be bought; choosing it spends the point and opens
		// screen state 3.
		GameThread.trainingPoints = 1;
		Player2 hero = GameThread.player;
		int strength = hero.strengthLevel, speed = hero.speedLevel;
		Midlet.choose("Прокачка Силы");
		assertEquals(3, GameThread.screenState);
		assertEquals(0, GameThread.trainingPoints);
		// After 62 steps key 5 starts the challenge, and at most 30 alternating presses of 8 and 2
		// must win it.
		Midlet.steps(62);
		Midlet.key('5');
		assertTrue(GameThread.challengeActive);
		for (int i = 0; i < 30 && !GameThread.challengeDone; i++)
			Midlet.key(i % 2 == 0 ? '8' : '2');
		assertTrue(GameThread.challengeWon);
		// After 42 more steps, 5 leaves the result screen; strength rises by one and speed stays
		// the same.
		Midlet.steps(42);
		Midlet.key('5');
		Midlet.waitTicks(() -> GameThread.menuKind == 1 && GameThread.screenState == 2, 40);
		assertEquals(strength + 1, hero.strengthLevel);
		assertEquals(speed, hero.speedLevel);
	}

	@Test
	public void job14Resume() throws Exception {
		Player2 hero = GameThread.player;
		int level = GameThread.level, strength = hero.strengthLevel, head = hero.headStyle, score = hero.score;
		Midlet.choose("Назад");
		Midlet.waitMillis(() -> GameCanvas.menuActive && GameCanvas.screenState == 2, 5000);
		// Overwriting the live values after the save proves that ПРОДОЛЖИТЬ reads them back from
		// storage.
		GameThread.level = 9;
		hero.strengthLevel = 9;
		hero.headStyle = 9;
		hero.score = 9;
		Midlet.chooseMain("ПРОДОЛЖИТЬ");
		Midlet.waitTicks(() -> GameThread.menuKind == 1, 40);
		assertEquals(level, GameThread.level);
		assertEquals(strength, hero.strengthLevel);
		assertEquals(head, hero.headStyle);
		assertEquals(score, hero.score);
	}

	@Test
	public void job15HostPause() throws Exception {
		GameCanvas canvas = Cucku.Menu;
		GameThread.level = 7;
		// The host's pause must save and show the canvas menu; byte 3 of BSData holds the level, 7
		// here.
		MIDletBridge.getMIDletAccess(Cucku.Instance).pauseApp();
		assertTrue(GameCanvas.menuActive);
		assertEquals(2, GameCanvas.screenState);
		assertEquals(7, record("BSData")[3]);
		MIDletBridge.getMIDletAccess(Cucku.Instance).startApp();
		assertSame(canvas, Cucku.Menu);
		Midlet.chooseMain("ПРОДОЛЖИТЬ");
		Midlet.waitTicks(() -> GameThread.menuKind == 1, 40);
		assertEquals(7, GameThread.level);
	}

	@Test
	public void job16GameEnd() throws Exception {
		GameThread.level = 11;
		GameThread.player.score = 20000;
		Midlet.startFight();
		// Each enemy takes hits until it falls, which ends the last level, 11.
		for (int i = 0; i < GameThread.enemyCount; i++)
			while (!GameThread.enemies[i].player.fallen)
				GameThread.enemies[i].player.takeHit(5, 0, null);
		Midlet.waitMillis(() -> GameCanvas.menuActive && GameCanvas.screenState == 1, 10000);
		assertSame(Cucku.MenuMain, GameCanvas.menuItems);
		// 20000 goes to the top and the others shift down one, so 18500 ends second and 5400
		// eighth.
		assertEquals(GameThread.player.score, GameCanvas.scores[0]);
		assertEquals(18500, GameCanvas.scores[1]);
		assertEquals(5400, GameCanvas.scores[7]);
	}
}
