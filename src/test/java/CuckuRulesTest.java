import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each sound effect keeps its own player slot. */
public class CuckuRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start();
	}

	@Test
	public void theTrainingWinTuneLeavesTheJumpSlotAlone() throws Exception {
		Field slot = Cucku.class.getDeclaredField("soundJumpPlayer");
		slot.setAccessible(true);
		Cucku.PlaySound(Cucku.SOUND_JUMP);
		Object jump = slot.get(null);
		assertNotNull(jump);
		Cucku.PlaySound(Cucku.SOUND_WIN_TRAIN);
		assertSame(jump, slot.get(null));
	}
}
