/*
 * Builds a five-column, three-row map in GameThread's deco map and has LevelController split it
 * into floor segments. The tests check the links between segments, the route computePath finds and
 * one change made by updateState. ai and the segments are shared by all tests, so each test sets
 * the fighter, target and state it relies on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Floor segments and the AI's route between them, on a small map. */
public class LevelControllerRulesTest {
	static LevelController ai;

	@BeforeClass
	public static void map() throws Exception {
		Midlet.start();
		String[] rows = {"==...", "..===", "====="};
		GameThread.mapHeight = rows.length;
		GameThread.mapWidth = 5;
		// Cell i is row i/5, column i%5, and floor holds 50. That gives segment 0 at row 0,
		// columns 0-1; segment 1 at row 1, columns 2-4; and segment 2 the whole bottom row.
		for (int i = 0; i < 15; i++)
			GameThread.decoMap[i] = (byte) (rows[i / 5].charAt(i % 5) == '=' ? 50 : 0);
		ai = new LevelController();
		ai.initSegments(GameCanvas.gameScene);
	}

	static Segment segment(int id) {
		return LevelController.segments[id];
	}

	@Test
	public void segmentsAreTheRunsOfFloorInEachRow() {
		assertEquals(3, LevelController.segmentCount);
		assertEquals(1, segment(1).row);
		// Segment 1 starts at column 2 and is 3 cells long.
		assertEquals(5, segment(1).length + segment(1).column);
	}

	@Test
	public void aFighterReachesOneRowUpWithinACellAndAnyRowBelow() {
		Segment top = segment(0), middle = segment(1), bottom = segment(2);
		assertTrue(bottom.isLinked(middle));
		assertTrue(middle.isLinked(top)); // columns 0-1 and 2-4 touch
		assertFalse(bottom.isLinked(top)); // two rows up
		assertTrue(top.isLinked(bottom));
		assertFalse(top.isLinked(top));
		Segment far = new Segment();
		far.column = 4;
		far.row = 0;
		far.length = 1;
		assertFalse(top.isLinked(far)); // two cells apart
	}

	@Test
	public void theRouteRunsGoalFirstAndPointsAtTheNextSegment() {
		Player2 target = new Player2();
		target.segment = segment(0);
		ai.player.segment = segment(2);
		ai.opponent.type = 1;
		ai.opponent.targetPlayer = target;
		// computePath returns 2 when a route exists and 1 otherwise. The route from segment 2 to
		// segment 0 passes segment 1, and pathIndex points at it as the next step.
		assertEquals(2, ai.computePath());
		assertEquals(3, ai.pathLength);
		assertArrayEquals(new int[] {0, 1, 2}, new int[] {ai.path[0], ai.path[1], ai.path[2]});
		assertEquals(1, ai.path[ai.pathIndex]);
		ai.player.segment = segment(0);
		assertEquals(1, ai.computePath()); // already there
		Segment island = new Segment();
		island.id = 3;
		target.segment = island;
		ai.player.segment = segment(2);
		assertEquals(1, ai.computePath()); // out of reach
		ai.opponent.clear();
		assertNull(ai.opponent.getSegment());
		assertEquals(1, ai.computePath()); // no target
	}

	@Test
	public void afterAJumpTheControllerChasesAgainOnceItsFighterStandsStill() {
		Player2 target = new Player2();
		target.segment = segment(0);
		ai.opponent.type = 1;
		ai.opponent.targetPlayer = target;
		ai.player.segment = segment(0);
		ai.player.state = 1;
		ai.player.speedY = 0;
		ai.player.speed = 10;
		ai.state = 4;
		ai.updateState();
		assertEquals(4, ai.state); // still sliding
		ai.player.speed = 0;
		ai.updateState();
		assertEquals(0, ai.state);
	}
}
