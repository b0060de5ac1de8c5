/*
 * Checks Player2 on the floors of level 102, which is loaded afresh before each test. Most tests
 * build a fighter, set its position, keys or counters, and drive it with run. Run advances the
 * tick count, then calls reset and update. The tests then assert its state, position, speeds,
 * slope, boost, mask or power. The last test uses the shared GameThread.player and the static
 * spawnGraceStart, and sets spawnGraceStart back to zero when it ends.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Player2 on a level's floors: falling and landing, running speed and its slope steps. */
public class PlayerRulesTest {
	@Before
	public void level() throws Exception {
		Midlet.start();
		GameCanvas.gameScene.clearObjects();
		GameCanvas.gameScene.loadLevel(102);
	}

	/**
	 * Each step advances the global GameThread.tickCount before the reset/update pair, so code
	 * that reads the tick sees a new value every step.
	 */
	static void run(Player2 fighter, int steps) {
		for (int i = 0; i < steps; i++) {
			GameThread.tickCount++;
			fighter.reset();
			fighter.update();
		}
	}

	@Test
	public void aFallingFighterLandsOnTheFloorBelow() {
		Player2 fighter = new Player2();
		fighter.posX = 100;
		fighter.posY = 0;
		run(fighter, 3);
		// State 3 holds while the fighter is still falling; after landing it reads 1, with no
		// vertical speed left.
		assertEquals(3, fighter.state);
		run(fighter, 60);
		assertEquals(1, fighter.state);
		// The same landing height, 2 * 83 + 38, is the starting floor in the running test and the
		// expected rest height after the drops below.
		assertEquals(2 * 83 + 38, fighter.posY);
		assertEquals(0, fighter.speedY);
	}

	@Test
	public void runningSpeedsUpAndTheOppositeKeyBrakes() {
		Player2 fighter = new Player2();
		fighter.posX = 400;
		fighter.posY = 2 * 83 + 38;
		fighter.moveLeft = true;
		run(fighter, 12);
		int early = fighter.speed;
		run(fighter, 12);
		assertTrue(fighter.speed > early && early > 0);
		// The slope must always match the table entry for the current speed.
		assertEquals(fighter.lookupSlope(fighter.speed), fighter.slope);
		assertTrue(fighter.posX < 400 - 50);
		fighter.moveLeft = false;
		fighter.moveRight = true;
		// Six steps with the opposite key bring speed and slope down to zero.
		run(fighter, 6);
		assertEquals(0, fighter.speed);
		assertEquals(0, fighter.slope);
	}

	@Test
	public void slopeStepsFollowTheSpeedTable() {
		Player2 fighter = new Player2();
		// Speeds of 15, 18, 55, 56 and 80 map to slope steps 0, 2, 5, 6 and 10.
		assertEquals(0, fighter.lookupSlope(15));
		assertEquals(2, fighter.lookupSlope(18));
		assertEquals(5, fighter.lookupSlope(55));
		assertEquals(6, fighter.lookupSlope(56));
		assertEquals(10, fighter.lookupSlope(80));
	}

	@Test
	public void aJumpSpendsBoostAndAFastRunJumpsLower() {
		Player2 fighter = new Player2();
		// The first jump sets speedY to -10 and leaves boost at 120. That is too little for a
		// second jump. With boost 300 and slope 8, the jump is only -6.
		fighter.tryLaunch(0);
		assertEquals(-10, fighter.speedY);
		assertEquals(120, fighter.boost);
		fighter.speedY = 0;
		fighter.tryLaunch(0);
		assertEquals(0, fighter.speedY); // too tired
		fighter.boost = 300;
		fighter.slope = 8;
		fighter.tryLaunch(0);
		assertEquals(-6, fighter.speedY);
	}

	@Test
	public void aPowerUpSetsItsOwnBitAndOnlyTheFirstAddsPower() {
		Player2 fighter = new Player2();
		// Base power is 68000. Type 4 sets mask bit 8 but adds nothing. Type 1 then sets bit 1
		// (mask 9) and adds 5000.
		assertEquals(68000, fighter.computePower());
		Enemy item = new Enemy();
		item.type = 4;
		fighter.collectPowerUp(item);
		assertEquals(8, fighter.mask);
		assertEquals(68000, fighter.computePower());
		item.type = 1;
		fighter.collectPowerUp(item);
		assertEquals(9, fighter.mask);
		assertEquals(73000, fighter.computePower());
	}

	@Test
	public void onlyADivingFallOfOver150PxShakesTheGround() {
		Player2 hero = GameThread.player;
		// Cleared first, so a non-zero value afterwards can only come from the drops below.
		GameThread.spawnGraceStart = 0;
		hero.respawnAt(100, -120);
		hero.peakY = hero.posY;
		run(hero, 60);
		assertEquals(2 * 83 + 38, hero.posY);
		assertEquals(0, GameThread.spawnGraceStart);
		// The same drop from -120 is repeated with only downHeld changed; only this one must set
		// spawnGraceStart.
		hero.respawnAt(100, -120);
		hero.peakY = hero.posY;
		hero.downHeld = true;
		run(hero, 60);
		assertTrue(GameThread.spawnGraceStart > 0);
		GameThread.spawnGraceStart = 0;
	}
}
