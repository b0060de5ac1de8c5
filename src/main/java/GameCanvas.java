import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	public static Image logoImage = null;
	public static Image logoSmallImage = null;
	public static GameThread gameScene;
	public static int screenState;
	public static Image backBuffer;
	public static String[] menuItems;
	public static int menuIndex;
	public static int infoPage;
	public static boolean resumeAvailable;
	private static Thread thread;
	public static int offsetX;
	public static int offsetY;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean savedDataExists;
	public static int[] scores = {0, 0, 0, 0, 0, 0, 0, 0};
	public static boolean soundEnabled = true;

	// Soft key bindings (set by detectSoftKeys)
	public static int leftSoftKey;
	public static int rightSoftKey;
	// True while the menus are shown instead of gameplay
	public static boolean menuActive;
	public static int pressedKeys;
	// The keys seen at the previous game step
	public static int lastKeys;
	public static Spark menuCursor;
	public static boolean clearScreen;
	public static long lastActivityTime;
	public static int[] defaultScores = {18500, 12300, 10500, 7400, 5830, 5560, 5400, 4890};
	public static boolean frameReady;


	/**
	 * Determines soft key codes by trying various detection strategies in order:
	 * 1. Light class (Siemens phones) → -1 / -4
	 * 2. PhoneBookRecord (Motorola) → -21 / -22 if keyName(-21) is a soft key, else 21 / 22
	 * 3. keyName(21) is a soft key → 21 / 22; keyName(-6) is a soft key → -6 / -7
	 * 4. Scan all -127..126 for "SOFT" in key name ("1" = left, "2" = right)
	 * 5. If keyName throws during the scan: -6 (left), -7 (right) for a key not found yet
	 */
	public final void detectSoftKeys() {
		// Defaults - will be overridden by detection
		leftSoftKey = 0;
		rightSoftKey = 0;

		// Siemens: Light class exists
		try {
			Class.forName("com.siemens.mp.game.Light");
			leftSoftKey = -1;
			rightSoftKey = -4;
			return;
		} catch (ClassNotFoundException e) {
			// Not a Siemens phone
		}

		// Motorola: PhoneBookRecord exists
		try {
			Class.forName("com.motorola.phonebook.PhoneBookRecord");
			// Soft keys are -21/-22 or 21/22, depending on the key name of -21
			if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
				leftSoftKey = -21;
				rightSoftKey = -22;
			} else {
				leftSoftKey = 21;
				rightSoftKey = 22;
			}
			return;
		} catch (ClassNotFoundException e) {
			// Not a Motorola phone
		}

		// Generic detection via keyName()
		try {
			if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
				leftSoftKey = 21;
				rightSoftKey = 22;
			}
			if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
				leftSoftKey = -6;
				rightSoftKey = -7;
			}
		} catch (Exception e) {}

		// Scan for "SOFT" keys
		for (int i = -127; i < 127; i++) {
			try {
				String keyName = getKeyName(i).toUpperCase();
				if (keyName.indexOf("SOFT") >= 0) {
					if (getKeyName(i).indexOf("1") >= 0) leftSoftKey = i;
					if (getKeyName(i).indexOf("2") >= 0) rightSoftKey = i;
				}
			} catch (Exception e) {
				// Fallback for phones that throw exceptions for keyName; keys already found are kept
				if (leftSoftKey == 0) leftSoftKey = -6;
				if (rightSoftKey == 0) rightSoftKey = -7;
			}
		}
	}

	public GameCanvas() {
		// Clear held key state
		pressedKeys = 0;

		// Set full screen mode
		setFullScreenMode(true);

		// Initialize screen state to logo display
		screenState = 0;

		// Detect and set soft key codes
		detectSoftKeys();

		// Calculate screen dimensions and center offset
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Centers the 176x208 logical screen. For example, a 240x320 display gives offsets 32 and
		// 56. Widths below 172 or heights below 204 pin the offset to 0 instead, so the play area
		// is drawn from the top-left corner.
		offsetX = screenWidth / 2 - 88;
		offsetY = screenHeight / 2 - 104;

		// Adjust x offset for small screens
		if (screenWidth + 4 < 176) {
			offsetX = 0;
		}

		// Adjust y offset for small screens
		if (screenHeight + 4 < 208) {
			offsetY = 0;
		}

		// Check for stored settings and a saved game
		boolean hasSettings = false;

		try {
			RecordStore settingsStore = RecordStore.openRecordStore("BSSet", true);
			RecordStore dataStore = RecordStore.openRecordStore("BSData", true);
			savedDataExists = false;
			if (dataStore.getNumRecords() == 1) {
				savedDataExists = true;
			}

			dataStore.closeRecordStore();
			hasSettings = settingsStore.getNumRecords() == 1;
			settingsStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// loadScores also restores soundEnabled, so it must run before the sound menu labels below
		// are chosen.
		if (!hasSettings) {
			resetScores();
		} else {
			loadScores();
		}

		loadSplashImages();
		// Start the splash thread
		thread = new Thread(this);
		thread.start();
		menuActive = true;

		// Set sound menu text based on current state
		if (soundEnabled) {
			Cucku.MenuMain[1] = "ЗВУК ВКЛЮЧЕН";
			Cucku.MenuMainResume[2] = "ЗВУК ВКЛЮЧЕН";
		} else {
			Cucku.MenuMain[1] = "ЗВУК ВЫКЛЮЧЕН";
			Cucku.MenuMainResume[2] = "ЗВУК ВЫКЛЮЧЕН";
		}

		menuCursor = new Spark(0);
		menuCursor.init(20, 0, 0);
		gameScene = new GameThread();
		gameScene.start();
		GameThread.running = false;
		menuActive = true;
		lastActivityTime = System.currentTimeMillis();
	}

	/**
	 * Draws the fixed 176x208 scene into an off-screen buffer, then copies it through the
	 * translated and clipped viewport. When clearScreen is set, the 320x480 fill runs before any
	 * translation so the border outside the play area is blanked too.
	 */
	@Override
	public final void paint(Graphics g) {
		frameReady = false;
		if (clearScreen) {
			g.setColor(0);
			g.fillRect(0, 0, 320, 480);
			clearScreen = false;
		}

		Graphics screenG = null;

		// Create back buffer if not already created
		if (backBuffer == null) {
			backBuffer = Image.createImage(176, 208);
		}

		// Get graphics context for back buffer
		screenG = backBuffer.getGraphics();

		// Draw scene to back buffer
		drawScene(screenG);

		// Apply viewport translation

		applyViewport(g);

		// Copy back buffer to screen
		g.drawImage(backBuffer, 0, 0, 20);
		frameReady = true;
	}

	public final void drawLoadingBar(Graphics g) {
		if (GameThread.pendingHits == 0) return;
		byte barW = 88;
		byte barH = 8;
		int barX = 44;
		int barY = 200;

		// Outer border
		g.setColor(0x63A06D);
		g.fillRect(barX, barY, barW, barH);

		// Inner fill (red)
		g.setColor(0xFF0000);
		int innerW = barW - 2;
		// The fill width scales with progress over the 86-pixel interior. For example, stateTicks
		// 5 of pendingHits 10 gives 43 pixels. The early return when pendingHits is 0 keeps this
		// division from being reached with zero.
		innerW = innerW * GameThread.stateTicks / GameThread.pendingHits;
		g.fillRect(barX + 1, barY + 1, innerW, barH - 2);
	}

	public final void drawScene(Graphics g) {
		// Check if game is currently loading - show loading bar if so
		if (Cucku.loading) {
			drawLoadingBar(g);
			return;
		}

		// If gameplay is active (not menu), render game scene
		if (gameScene != null && !menuActive) {
			gameScene.drawScreen(g);
			return;
		}

		// Otherwise, render menu based on current screen state
		if (menuActive) {
			switch (screenState) {
				case 0:
					// Logo/splash screen
					drawSplash(g);
					break;
				case 1:
				case 2:
					// Main menu (new game or resume)
					drawMainMenu(g);
					break;
				case 3:
					// High scores display
					drawHighScores(g);
					break;
				case 4:
					// Information/about screen
					drawInfoScreen(g);
					break;
				case 5:
					drawHelpScreen(g);
			}
		}
	}

	private void applyViewport(Graphics g) {
		if (GameThread.spawnGraceStart > 0L) {
			if (GameThread.frameTime - GameThread.spawnGraceStart < GameThread.spawnGraceMs) {
				// Maps elapsed time onto the jitter tables. For example, 150 ms elapsed of 300 ms
				// with 10 entries gives index 5. The index stays below the table length because
				// this branch runs only while elapsed is less than spawnGraceMs.
				int at = (int)(GameThread.frameTime - GameThread.spawnGraceStart) * GameThread.jitterX.length / GameThread.spawnGraceMs;
				// Shake the view while the effect lasts
				g.setClip(offsetX, offsetY, 176, 208);
				g.translate(offsetX + GameThread.jitterX[at], offsetY + GameThread.jitterY[at]);
				return;
			}
			// Effect over: clear the screen on the next frame
			GameThread.spawnGraceStart = 0;
			clearScreen = true;
		}
		// Normal rendering
		g.setClip(offsetX, offsetY, 176, 208);
		g.translate(offsetX, offsetY);

	}

	public final boolean hasSavedData() {
		return savedDataExists;
	}

	public final void run() {
		try {
			boolean y = true;
			long startTime = System.currentTimeMillis();
			clearScreen = true;

			// Start background music
			Cucku.PlayMusic();

			// Splash loop - runs for 12 seconds, then opens the menu
			while (y) {
				long elapsed = System.currentTimeMillis() - startTime;

				// After 6 seconds, drop the large logo so the small one is shown
				if (elapsed > 6000L) {
					clearScreen = true;
					logoImage = null;
					System.gc();
					refresh();
				}

				// After 12 seconds, transition to main menu
				if (elapsed > 12000L) {
					// Errors while loading sprites are swallowed so that the menu below is still
					// shown.
					try {
						logoSmallImage = null;
						System.gc();
						gameScene.resetLevelImages();
						GameThread.player.loadSprites();
						FloatingNumber.loadImages();
						menuActive = true;
					} catch (Exception e) {
					}

					// Show main menu (with or without resume option)
					if (!hasSavedData()) {
						showMainMenu();
					} else {
						showResumeMenu();
						// Loaded here as well as in resumeGame, so the saved state is already in
						// memory while the resume menu is up.
						loadGameData();
					}

					clearScreen = true;
					lastActivityTime = System.currentTimeMillis();
					y = false;
				}

				refresh();
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void resetScores() {
		try {
			for (int i = 0; i < scores.length; i++) {
				scores[i] = defaultScores[i];
			}

			saveScores();
		} catch (Exception e) {
		}
	}

	/**
	 * A score that beats the lowest slot overwrites it, then bubbles upward while it beats the
	 * entry above. This keeps the table sorted in descending order. A score equal to an existing
	 * one stays below it.
	 */
	public static final void insertScore(int n) {
		if (n <= scores[7]) return;
		scores[7] = n;

		for (int i = 7; i > 0 && scores[i] > scores[i - 1]; i--) {
			int temp = scores[i - 1];
			scores[i - 1] = scores[i];
			scores[i] = temp;
		}

		try {
			saveScores();
		} catch (Exception e) {
		}
	}

	/**
	 * The record layout is eight ints (the scores, best first) followed by one boolean for sound,
	 * 33 bytes in all. It must match saveScores field for field. Any read failure, including an
	 * empty store, falls back to resetScores, which also writes the defaults back.
	 */
	public static final void loadScores() {
		RecordStore store = null;

		try {
			int recordSize;
			if ((recordSize = (store = RecordStore.openRecordStore("BSSet", true)).getRecordSize(1)) > 0) {
				ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
				DataInputStream data = new DataInputStream(input);

				for (int i = 0; i < scores.length; i++) {
					scores[i] = data.readInt();
				}

				// Read sound settings
				soundEnabled = data.readBoolean();

				data.close();
				input.close();
				store.closeRecordStore();
			}
		} catch (Exception e) {
			resetScores();
		}
	}

	public final void showMainMenu() {
		lastActivityTime = System.currentTimeMillis();
		resumeAvailable = false;
		logoImage = null;

		System.gc();

		screenState = 1;
		setMenuItems(Cucku.MenuMain);
	}

	/**
	 * The store is deleted and recreated rather than appended to because RMS never reuses record
	 * IDs; recreating it keeps the settings at record ID 1, which loadScores reads directly.
	 */
	public static final void saveScores() {
		RecordStore store = null;

		try {
			if ((store = RecordStore.openRecordStore("BSSet", true)).getNumRecords() > 0) {
				store.closeRecordStore();
				RecordStore.deleteRecordStore("BSSet");
				store = RecordStore.openRecordStore("BSSet", true);
			}

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(output);

			for (int i = 0; i < scores.length; i++) {
				data.writeInt(scores[i]);
			}

			// Save sound settings
			data.writeBoolean(soundEnabled);

			data.flush();
			byte[] bytes = output.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			data.close();
			output.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes eleven ints in a fixed order into the single record of BSData. loadGameData reads
	 * them back in exactly this order, so a field added here must be added there at the same
	 * position.
	 */
	public static final void saveGameData() {
		RecordStore store;
		try {
			if ((store = RecordStore.openRecordStore("BSData", true)).getNumRecords() > 0) {
				store.closeRecordStore();
				RecordStore.deleteRecordStore("BSData");
				store = RecordStore.openRecordStore("BSData", true);
			}

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(output);
			data.writeInt(GameThread.level);
			data.writeInt(GameThread.player.strengthLevel);
			data.writeInt(GameThread.player.speedLevel);
			data.writeInt(GameThread.player.enduranceLevel);
			data.writeInt(GameThread.player.headStyle);
			data.writeInt(GameThread.player.legStyle);
			data.writeInt(GameThread.player.bodyStyle);
			data.writeInt(Player2.skillPoints);
			data.writeInt(GameThread.trainingPoints);
			data.writeInt(GameThread.player.score);
			data.writeInt(GameThread.cutsceneStep);
			data.flush();
			byte[] bytes = output.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			data.close();
			output.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void loadGameData() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("BSData", true);
			ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
			DataInputStream data = new DataInputStream(input);
			GameThread.level = data.readInt();
			GameThread.player.strengthLevel = data.readInt();
			GameThread.player.speedLevel = data.readInt();
			GameThread.player.enduranceLevel = data.readInt();
			GameThread.player.headStyle = data.readInt();
			GameThread.player.legStyle = data.readInt();
			GameThread.player.bodyStyle = data.readInt();
			Player2.skillPoints = data.readInt();
			GameThread.trainingPoints = data.readInt();
			GameThread.player.score = data.readInt();
			GameThread.cutsceneStep = data.readInt();
			data.close();
			input.close();
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setMenuItems(String[] items) {
		menuItems = items;
		if (!items.equals(Cucku.MenuMain)) {
			items.equals(Cucku.MenuMainResume);
		}

		menuIndex = 0;
	}

	private void drawInfoScreen(Graphics g) {
		gameScene.render(g);

		if (infoPage == 1) {
			for (int i = 0; i < Cucku.Info.length; i++) {
				// Centers the block vertically around y 104 using integer division. For example,
				// 10 lines give 10 + 64 + (i - 2) * 11, so the first line is at y 52.
				Cucku.drawStringImage(
						g, Cucku.Info[i], 88, 10 + (104 - Cucku.Info.length / 2 * 8) + (i - 2) * 11, 3
				);
			}
		} else {
			for (int i = 0; i < Cucku.Info1.length; i++) {
				Cucku.drawStringImage(
						g, Cucku.Info1[i], 88, 10 + (104 - Cucku.Info1.length / 2 * 8) + (i - 2) * 11, 3
				);
			}
		}
	}

	private void drawMainMenu(Graphics g) {
		gameScene.render(g);

		for (int i = 0; i < menuItems.length; i++) {
			// Rows are 13 pixels apart starting at y 80. Anchor 3 centers each item and the marker
			// on x 88.
			int y = 80 + i * 13;
			if (i == menuIndex) {
				menuCursor.drawCursor(g, 80, 13, true);
				// Selection marker, centered on the item
				GameThread.drawImageAt(g, GameThread.sprites[38], 88, y, 3);
			}

			Cucku.drawStringImage(g, menuItems[i], 88, y, 3);
		}
	}

	private void drawSplash(Graphics g) {
		if (logoImage != null) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(logoImage, 88, 104, 3);
		} else {
			// Once the large logo is released, show the small one
			if (logoSmallImage != null) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(logoSmallImage, 88, 104, 3);
			}
		}
	}

	private void drawHighScores(Graphics g) {
		gameScene.render(g);
		Cucku.drawStringImage(g, "ТАБЛИЦА РЕКОРДОВ", 88, 12, 3);
		byte rowStep = 9;

		for (int i = 0; i < scores.length; i++) {
			// Draw each score with digit sprites
			String scoreStr = Integer.toString(scores[i]);
			// This works out to 62 + (i - 1) * 14. The top score is at y 48 and each row is 14
			// pixels lower.
			FloatingNumber.drawDigits(g, 68, 104 - scores.length * rowStep + (i - 1) * 14 + 30, scoreStr);
		}
	}

	public static final void loadSplashImages() {
		try {
			logoImage = Image.createImage("/176/l");
			logoSmallImage = Image.createImage("/176/s");
		} catch (Exception e) {
		}
	}

	/**
	 * Blocks until paint has finished a full frame. paint clears frameReady on entry and sets it
	 * only after the back buffer is copied, so callers never continue with a frame half drawn.
	 */
	public final void refresh() {
		repaint();
		serviceRepaints();

		while (!frameReady) {
			Thread.yield();
		}
	}

	@Override
	public final void keyPressed(int keyCode) {
		// Ignore all keys during splash/logo screen
		if (screenState == 0) {
			return;
		}

		if (menuActive) {
			switch (screenState) {
				case 1: // Main menu
				case 2: // Resume menu
				case 4: // Info screen - use same menu handling
					handleMenuKey(keyCode);
					break;
				case 3: // High scores screen
				case 5: // Help screen
					// Return to previous menu
					if (resumeAvailable) {
						showResumeMenu();
					} else {
						showMainMenu();
					}
					refresh();
					break;
			}
		} else {
			// Store key for gameplay input polling
			if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
				// In state 1 either soft key opens the training menu
				if (GameThread.screenState == 1) {
					gameScene.openTrainingMenu();
					return;
				}
				// Other states: a soft key acts as key 5
				keyCode = 53;
			}

			// Game actions are tried before raw key codes, so a device-specific mapping wins.
			// Gameplay holds one key at a time: each press replaces pressedKeys rather than adding
			// a bit.
			int action = getGameAction(keyCode);
			switch (action) {
				case 1://up
					pressedKeys = 2;
					return;
				case 5://right
					pressedKeys = 8;
					return;
				case 8://fire
					pressedKeys = 2048;
					return;
				case 6://down
					pressedKeys = 32;
					return;
				case 2://left
					pressedKeys = 128;
					return;
			}

			// Fallback to direct key codes if getGameAction didn't match
			switch (keyCode) {
				case 35://key#
					pressedKeys = 1024;
					break;
				case 42://key*
					pressedKeys = 256;
					break;
				case 48:
					pressedKeys = 512;
					break;
				case 49:
					pressedKeys = 1;
					break;
				case 50:
					pressedKeys = 2;
					break;
				case 51:
					pressedKeys = 4;
					break;
				case 52:
					pressedKeys = 128;
					break;
				case 53:
					pressedKeys = 2048;
					break;
				case 54:
					pressedKeys = 8;
					break;
				case 55:
					pressedKeys = 64;
					break;
				case 56:
					pressedKeys = 32;
					break;
				case 57:
					pressedKeys = 16;
					break;
			}

		}
	}

	/**
	 * Releasing any key clears the whole key state, not just the bit of the key released.
	 */
	@Override
	public final void keyReleased(int keyCode) {
		if (menuActive || screenState == 0) {
			return;
		}
		// During gameplay, releasing a key clears the key state
		pressedKeys = 0;
	}

	private void handleMenuKey(int keyCode) {
		if (!menuActive) {
			return;
		}
		int action = 0;

		// Key 5 selects
		if (keyCode == 53) {
			action = 8; // Select/Enter
			if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
				action = 8;
			}
		} else {
			action = getGameAction(keyCode);
		}

		// Key 8 moves down
		if (keyCode == 56) {
			action = 6;
		}

		// Key 2 moves up
		if (keyCode == 50) {
			action = 1;
		}

		switch (action) {
			case 1: // Up
				Spark.lastPressTimes[menuIndex] = System.currentTimeMillis(); // Remember when the item was left
				// Adding length before subtracting keeps the index non-negative, so Up from item 0
				// of 6 wraps to 5.
				menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
				refresh();
				break;

			case 6: // Down
				// In Info screen, down key goes to next page, not menu
				if (screenState == 4) {
					infoPage = 2;
					refresh();
				} else {
					Spark.lastPressTimes[menuIndex] = System.currentTimeMillis(); // Remember when the item was left
					menuIndex = (menuIndex + 1) % menuItems.length;
					refresh();
				}
				break;

			case 8: // Fire/Select
				// Special handling for info screen
				if (screenState == 4 && infoPage == 1) {
					infoPage = 2; // Move to second page
					refresh();
					break;
				}

				// Return to menu from info screen
				if (screenState == 4) {
					if (resumeAvailable) {
						showResumeMenu();
					} else {
						showMainMenu();
					}

					menuIndex = 0;
					refresh();
					break;
				}

				// Main menu selection
				if (menuItems[menuIndex] == Cucku.MenuMain[0]) {
					// NEW GAME
					System.gc();
					GameThread.level = 1;
					GameThread.cutsceneStep = 0;
					GameThread.trainingPoints = 1;
					// Reset player for new game before opening the intro
					GameThread.player.resetProgress();
					gameScene.openMenu(6);
					menuActive = false;
					return;
				}
				// This compares references, not contents. It matches because the constructor and
				// updateSoundMenuItem both store these same string literals, and identical
				// literals are one shared instance.
				if (menuItems[menuIndex] == "ЗВУК ВКЛЮЧЕН") {
					// Sound is on: turn it off
					disableSound();
					updateSoundMenuItem();
					refresh();
					return;
				}
				if (menuItems[menuIndex] == "ЗВУК ВЫКЛЮЧЕН") {
					// Sound is off: turn it on
					enableSound();
					updateSoundMenuItem();
					refresh();
					return;
				}
				if (menuItems[menuIndex] == Cucku.MenuMain[2]) { // Help
					screenState = 5;
					infoPage = 1;
					refresh();
				}
				if (menuItems[menuIndex] == Cucku.MenuMain[3]) { // Scores
					screenState = 3;
					clearScreen = true;
					refresh();
				}
				if (menuItems[menuIndex] == Cucku.MenuMain[4]) { // About
					infoPage = 1;
					screenState = 4;
					clearScreen = true;
					refresh();
				}

				// Resume menu selection
				if (menuItems[menuIndex] == Cucku.MenuMainResume[0]) {
					// RESUME GAME
					resumeGame();
					return;
				}

				// EXIT option (both menus)
				if (menuItems[menuIndex] == Cucku.MenuMain[5]) {
					Cucku.StopMusic();
					Cucku.Instance.destroyApp(false);
					Cucku.Instance.notifyDestroyed();
				}
				break;
		}
	}

	public static final void resetKeys() {
		pressedKeys = 0;
		lastKeys = 0;
	}

	/**
	 * Saves the game first, so ПРОДОЛЖИТЬ (resumeGame) brings the hero back, also after a restart.
	 */
	public final void pauseGame() {
		saveGameData();
		showResumeMenu();
	}

	public final void resumeGame() {
		System.gc();
		loadGameData();
		gameScene.openMenu(1);
		menuActive = false;
	}

	public final void showResumeMenu() {
		lastActivityTime = System.currentTimeMillis();
		resumeAvailable = true;
		screenState = 2;
		setMenuItems(Cucku.MenuMainResume);
	}

	/**
	 * The sound flag is stored in the same record as the scores, so a sound change rewrites that
	 * whole record.
	 */
	public final void enableSound() {
		soundEnabled = true;
		Cucku.ReplayMusic();
		saveScores();
	}

	public final void disableSound() {
		Cucku.StopMusic();
		soundEnabled = false;
		saveScores();
	}

	/**
	 * Writes into the array that setMenuItems stored, so the current Cucku menu array itself
	 * changes. menuIndex points at the sound entry here because this runs right after that entry
	 * was selected.
	 */
	public final void updateSoundMenuItem() {
		// Update the current menu item based on sound state
		if (soundEnabled) {
			menuItems[menuIndex] = "ЗВУК ВКЛЮЧЕН";
		} else {
			menuItems[menuIndex] = "ЗВУК ВЫКЛЮЧЕН";
		}
	}

	public final void drawHelpScreen(Graphics g) {
		gameScene.render(g);

		BitmapFont.drawWrapped(g, "Цели:", 10, 10, 156, 20, 101);
		BitmapFont.drawWrapped(g, "1) Убивай всех! Разгоняйся и врезайся в противников!", 10, 20, 156, 20, 101);
		BitmapFont.drawWrapped(g, "2) Собирай апгрейды для увеличения своей силы, скорости...", 10, 50, 156, 20, 101);
		BitmapFont.drawWrapped(g, "3) Следи за уровнем усталости своего бойца и вовремя отдыхай", 10, 84, 156, 20, 101);
		BitmapFont.drawWrapped(g, "4) Проходи тренировки в спортзале, увеличивая скорость, силу или выносливость своего бойца!", 10, 110, 156, 20, 101);
		BitmapFont.drawWrapped(g, "5) Используй тактические возможности местности (бензопилы,электричество, огонь) для своей победы!", 10, 150, 156, 20, 101);
	}
}
