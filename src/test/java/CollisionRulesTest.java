/*
 * Checks GameCanvas.gameScene.collide on two fresh fighters 20 px apart at one height. Each test
 * sets speed, slope, dive or heading, calls collide, then reads back knockdowns, energy, speed and
 * position. Calling fighters() again rebuilds the pair for a second case.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameThread.collide: fast clash, dash hit, dive and push between two fighters on one floor. */
public class CollisionRulesTest {
	Player2 left, right;

	@BeforeClass
	public static void level() throws Exception {
		Midlet.start();
		GameCanvas.gameScene.clearObjects();
		GameCanvas.gameScene.loadLevel(1);
	}

	@Before
	public void fighters() {
		left = new Player2();
		right = new Player2();
		left.posX = 100;
		right.posX = 120;
		left.posY = right.posY = 121;
		// Headings 2 and 1 make the pair advance toward each other; swapped, neither advances.
		left.heading = 2;
		right.heading = 1;
	}

	boolean collide() {
		return GameCanvas.gameScene.collide(left, right);
	}

	@Test
	public void aFastClashOfEqualForcesKnocksBothDown() {
		left.speed = right.speed = 60;
		assertTrue(collide());
		assertTrue(left.knockedDown && right.knockedDown);
		assertEquals(left.maxEnergy - 60, left.energy);
	}

	@Test
	public void aForceOverTwiceTheOtherWinsOutright() {
		left.speed = 60;
		// 60 is more than twice 25, so only the slower fighter falls, and it loses 42 energy.
		right.speed = 25;
		collide();
		assertFalse(left.knockedDown);
		assertTrue(right.knockedDown);
		assertEquals(right.maxEnergy - 42, right.energy);
	}

	@Test
	public void aDashOverSlopeFiveHitsAStandingFighter() {
		left.speed = 10;
		left.slope = 8;
		right.heading = 0;
		collide();
		assertTrue(right.knockedDown);
		assertFalse(left.knockedDown);
		assertTrue(right.energy < right.maxEnergy);
	}

	@Test
	public void aFastDiveOntoAGroundedFighterHits() {
		left.posY = 80;
		left.diving = true;
		// The diver starts 41 px above the grounded fighter at y 121. A fall speed of 8 hits for
		// 20 energy; 5 does not.
		left.speedY = 8;
		assertTrue(collide());
		assertTrue(right.knockedDown);
		assertEquals(right.maxEnergy - 20, right.energy);
		fighters();
		left.posY = 80;
		left.diving = true;
		left.speedY = 5; // too slow
		collide();
		assertFalse(right.knockedDown);
	}

	@Test
	public void aSlowRunnerPushesTheOtherAndIsSlowed() {
		left.speed = 6;
		right.heading = 0;
		assertTrue(collide());
		// The push halves the runner's speed from 6 to 3 and moves the standing fighter 1 px, from
		// 120 to 121.
		assertEquals(3, left.speed);
		assertEquals(121, right.posX);
		assertFalse(right.knockedDown);
	}

	@Test
	public void noContactApartKnockedDownOrWhenNeitherAdvances() {
		right.posX = 160;
		assertFalse(collide());
		fighters();
		right.knockedDown = true;
		assertFalse(collide());
		fighters();
		left.heading = 1;
		right.heading = 2;
		assertFalse(collide());
	}
}
