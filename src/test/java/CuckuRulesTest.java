/*
 * Reaches Cucku's private image reader and a sound slot through reflection. The first test feeds a
 * real PNG through a stream that hands out at most 16 bytes a read. The image comes back only if
 * the reader keeps reading until it has the full length. The second test plays two sounds and
 * checks that the jump slot keeps its player object.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** Images read from the archives, and each sound effect keeps its own player slot. */
public class CuckuRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start();
	}

	@Test
	public void anImageIsReadWholeFromAStreamThatGivesItInPieces() throws Exception {
		Method read = Cucku.class.getDeclaredMethod("readImage", DataInputStream.class, int.class);
		read.setAccessible(true);
		byte[] png = Files.readAllBytes(Paths.get("src/main/resources/176/0.png"));
		InputStream pieces = new ByteArrayInputStream(png) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 16));
			}
		};
		assertNotNull(read.invoke(null, new DataInputStream(pieces), png.length));
		// An empty stream afterwards means exactly png.length bytes were consumed.
		assertEquals(-1, pieces.read());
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
