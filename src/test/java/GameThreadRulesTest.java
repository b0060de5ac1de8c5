/*
 * Checks what tickTrial grants once a training challenge has ended, and how the popup-text pool
 * closes gaps. skillsAfterTraining resets the hero and marks the challenge finished as won or
 * lost. It then holds the OK key, runs one trial step and returns the strength, speed and
 * endurance levels.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The reward of a finished training and the popup pool. */
public class GameThreadRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start();
	}

	static int[] skillsAfterTraining(int kind, boolean won) {
		Player2 hero = GameThread.player;
		hero.resetProgress();
		GameThread.trainingKind = kind;
		GameThread.challengeDone = true;
		GameThread.challengeWon = won;
		GameThread.winTime = 0;
		GameCanvas.pressedKeys = GameThread.keyOk;
		GameCanvas.gameScene.tickTrial();
		GameThread.running = false; // the test stays at the main menu
		GameCanvas.resetKeys();
		return new int[] {hero.strengthLevel, hero.speedLevel, hero.enduranceLevel};
	}

	@Test
	public void aWonTrainingRaisesTheSkillItTrained() {
		assertArrayEquals(new int[] {2, 1, 1}, skillsAfterTraining(1, true));
		assertArrayEquals(new int[] {1, 2, 1}, skillsAfterTraining(2, true));
		assertArrayEquals(new int[] {1, 1, 2}, skillsAfterTraining(3, true));
		// A lost training leaves all three levels at 1, and either outcome returns to menu kind 1.
		assertArrayEquals(new int[] {1, 1, 1}, skillsAfterTraining(1, false));
		assertEquals(1, GameThread.menuKind);
	}

	@Test
	public void aFinishedPopupLeavesTheLiveOnesTheirOwnSlots() {
		GameThread scene = GameCanvas.gameScene;
		GameThread.textCount = 0;
		scene.spawnText(2, 0, 100, "+10");
		scene.spawnText(2, 0, 100, "+15");
		GameThread.texts[0].frame = 40;
		// The first popup, pushed to frame 40, is removed, and the live one moves down into slot
		// 0.
		scene.updatePopups();
		assertEquals(1, GameThread.textCount);
		assertEquals("+15", GameThread.texts[0].text);
		scene.spawnText(6, 0, 100, "Атас!");
		// A new popup must take its own object, not overwrite the survivor's.
		assertNotSame(GameThread.texts[0], GameThread.texts[1]);
		assertEquals("+15", GameThread.texts[0].text);
		GameThread.textCount = 0;
	}
}
