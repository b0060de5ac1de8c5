/*
 * Exercises the eight-entry records table and the saved game. The score test drives insertScore
 * and loadScores against the defaults. The save test writes nine values with saveGameData, zeroes
 * them and expects loadGameData to bring each one back.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The records table and the saved game, through RMS. */
public class GameCanvasRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start();
	}

	/**
	 * Puts the default table back so later tests start from it.
	 */
	@After
	public void defaults() {
		GameCanvas.resetScores();
	}

	@Test
	public void aScoreEntersInOrderOnlyWhenItBeatsTheEighth() {
		GameCanvas.resetScores();
		// 4000 does not beat the eighth entry, so the table stays at the defaults.
		GameCanvas.insertScore(4000);
		assertArrayEquals(GameCanvas.defaultScores, GameCanvas.scores);
		GameCanvas.insertScore(10500);
		// 10500 ties the third entry and goes in beside it, so the lower scores move down one
		// place and the last drops off.
		assertArrayEquals(new int[] {18500, 12300, 10500, 10500, 7400, 5830, 5560, 5400}, GameCanvas.scores);
		GameCanvas.scores[0] = 0;
		// Zeroing the top score in memory and then reloading shows that the insert was written to
		// storage.
		GameCanvas.loadScores();
		assertEquals(18500, GameCanvas.scores[0]);
		assertEquals(10500, GameCanvas.scores[3]);
	}

	@Test
	public void theSavedGameComesBackFieldForField() {
		Player2 hero = GameThread.player;
		GameThread.level = 5;
		GameThread.trainingPoints = 4;
		GameThread.cutsceneStep = 101;
		hero.strengthLevel = 3;
		hero.speedLevel = 4;
		hero.enduranceLevel = 5;
		hero.legStyle = 2;
		hero.score = 777;
		Player2.skillPoints = 1;
		GameCanvas.saveGameData();
		GameThread.level = GameThread.trainingPoints = GameThread.cutsceneStep = 0;
		hero.strengthLevel = hero.speedLevel = hero.enduranceLevel = hero.legStyle = hero.score = Player2.skillPoints = 0;
		Cucku.Menu.loadGameData();
		assertArrayEquals(new int[] {5, 4, 101, 3, 4, 5, 2, 777, 1}, new int[] {GameThread.level, GameThread.trainingPoints,
				GameThread.cutsceneStep, hero.strengthLevel, hero.speedLevel, hero.enduranceLevel, hero.legStyle, hero.score, Player2.skillPoints});
	}
}
