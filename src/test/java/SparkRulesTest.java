/*
 * Covers the Spark gate cycle driven by updateDebris, and the level's dust patches acting as
 * conveyors. Each test runs on level 1 with a new fighter at x 90 on the floor 83 + 38.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The gate cycle and the conveyor, and what each does to a fighter standing in it. */
public class SparkRulesTest {
	Player2 fighter;

	@Before
	public void level() throws Exception {
		Midlet.start();
		GameCanvas.gameScene.clearObjects();
		GameCanvas.gameScene.loadLevel(1);
		fighter = new Player2();
		fighter.posX = 90;
		fighter.posY = 83 + 38;
	}

	static void steps(Spark gate, int n) {
		for (int i = 0; i < n; i++)
			gate.updateDebris();
	}

	@Test
	public void aGateStaysClosedThenHoldsThenReleases() {
		// Over 59 steps the gate stays inactive. The 60th step sets holdTime to 20, which counts
		// down to 0 over 20 steps. Then releaseTime is 20 and the gate is active until 20 more
		// steps pass. After that it stays inactive for the next 59 steps.
		Spark gate = new Spark(0);
		gate.init(14, 100, 95);
		steps(gate, 59);
		assertFalse(gate.isActive());
		steps(gate, 1);
		assertEquals(20, gate.holdTime);
		steps(gate, 20);
		assertEquals(0, gate.holdTime);
		assertEquals(20, gate.releaseTime);
		assertTrue(gate.isActive());
		steps(gate, 20);
		assertFalse(gate.isActive());
		steps(gate, 59);
		assertFalse(gate.isActive());
	}

	@Test
	public void aClosedGateStopsAFighterAndAnOpenOneCatchesHimUntilItCloses() {
		// addDebris places the gate in GameThread.debris[0]. While it is closed, the fighter
		// cannot move from x 90.
		GameCanvas.gameScene.addDebris(1, 1);
		Spark gate = GameThread.debris[0];
		fighter.moveRight = true;
		PlayerRulesTest.run(fighter, 10);
		assertEquals(90, fighter.posX);
		// Forcing holdTime makes the next update grab the fighter and take 30 energy. He stays
		// grabbed for 22 gate steps and is let go after the 23rd.
		gate.holdTime = 3;
		fighter.update();
		assertTrue(fighter.grabbed);
		assertEquals(fighter.maxEnergy - 30, fighter.energy);
		steps(gate, 22);
		fighter.update();
		assertTrue(fighter.grabbed);
		steps(gate, 1);
		fighter.update();
		assertFalse(fighter.grabbed);
	}

	@Test
	public void aConveyorCarriesAStandingFighterItsWay() {
		// Over five steps, one patch carries the fighter from 90 to 80 and the other from 280 to
		// 290.
		GameCanvas.gameScene.addDustPatch(1, 1, 1);
		GameCanvas.gameScene.addDustPatch(3, 1, 2);
		PlayerRulesTest.run(fighter, 5);
		assertEquals(80, fighter.posX);
		fighter.posX = 280;
		PlayerRulesTest.run(fighter, 5);
		assertEquals(290, fighter.posX);
	}
}
