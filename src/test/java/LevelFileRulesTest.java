/*
 * Loads the shipped levels through GameThread.loadLevel, calling clearObjects before each load.
 * The first test pins level 11's map size, its object counts per kind and its last spawn. The
 * second walks all fourteen levels, checks size, floors and spawn counts, and gathers the object
 * kinds it meets.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameThread.loadLevel reading the fourteen level files. */
public class LevelFileRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start();
	}

	static void load(int level) {
		GameCanvas.gameScene.clearObjects();
		GameCanvas.gameScene.loadLevel(level);
	}

	static boolean floor(int col, int row) {
		// Maps are stored row by row, and floor cells hold 50.
		return GameThread.decoMap[row * GameThread.mapWidth + col] == 50;
	}

	@Test
	public void everyListOfALevelIsReadInOrder() {
		load(11);
		assertEquals(12, GameThread.mapWidth);
		assertEquals(5, GameThread.mapHeight);
		assertEquals(1, GameThread.projectileCount);
		assertEquals(1, GameThread.burstCount);
		assertEquals(1, GameThread.debrisCount);
		assertEquals(1, GameThread.flareCount);
		assertEquals(2, GameThread.dustCount);
		assertEquals(5, GameThread.coinCount);
		assertEquals(1, GameThread.hazardCount); // the flag-512 rock
		assertEquals(10, GameThread.spawnCount);
		// The tenth spawn stands at column 11, row 4, the bottom-right cell of the 12 by 5 map.
		assertEquals(11, GameThread.spawnCols[9]);
		assertEquals(4, GameThread.spawnRows[9]);
	}

	@Test
	public void levelsStandOnFloorsAndHoldEveryObjectKind() {
		Set<String> kinds = new HashSet<String>();
		int[] levels = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 100, 101, 102};
		for (int level : levels) {
			load(level);
			int cells = GameThread.mapWidth * GameThread.mapHeight;
			// Each of the fourteen maps has at most 100 cells and at least two rows, and its
			// bottom row must be floor from end to end.
			assertTrue(cells <= 100 && GameThread.mapHeight >= 2);
			for (int col = 0; col < GameThread.mapWidth; col++)
				assertTrue(floor(col, GameThread.mapHeight - 1));
			for (int i = 0; i < GameThread.spawnCount; i++)
				assertTrue(level + " spawn " + i, floor(GameThread.spawnCols[i], GameThread.spawnRows[i]));
			// Ordinary levels have at least two spawns; tutorials 100 and 101 have exactly two and
			// 102 has three.
			assertTrue(level < 100 ? GameThread.spawnCount >= 2 : GameThread.spawnCount == (level == 102 ? 3 : 2));
			if (GameThread.projectileCount > 0) kinds.add("saw");
			if (GameThread.burstCount > 0) kinds.add("fire");
			if (GameThread.debrisCount > 0) kinds.add("gate");
			if (GameThread.flareCount > 0) kinds.add("electricity");
			if (GameThread.hazardCount > 0) kinds.add("rock");
			for (int i = 0; i < GameThread.dustCount; i++) kinds.add("belt" + GameThread.dusts[i].type);
			for (int i = 0; i < GameThread.coinCount; i++) kinds.add("item" + GameThread.coins[i].type);
			for (int i = 0; i < cells; i++) {
				if (GameThread.pitMap[i] != 0) kinds.add("pit" + GameThread.pitMap[i]);
				if (GameThread.blockMap[i] != 0) kinds.add("block");
			}
		}
		// Sixteen distinct kinds over all levels: saw, fire, gate, electricity, rock and block,
		// plus each belt type, item type and pit value found.
		assertEquals(16, kinds.size());
		assertTrue(kinds.contains("pit103") && kinds.contains("item5") && kinds.contains("belt2"));
	}
}
