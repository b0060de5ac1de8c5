import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: ВЫХОД stops the music and ends the MIDlet (in a JVM of its own: nothing runs after it). */
public class ExitJobTest {
	@Test
	public void job07Exit() throws Exception {
		Midlet.start();
		Field music = Cucku.class.getDeclaredField("musicPlayer");
		music.setAccessible(true);
		assertNotNull(music.get(null));
		assertNotNull(MIDletBridge.getMIDletContext(Cucku.Instance));
		// This ends the MIDlet, so it has to be the last thing this JVM runs.
		Midlet.chooseMain("ВЫХОД");
		assertNull(music.get(null));
		assertNull(MIDletBridge.getMIDletContext(Cucku.Instance));
	}
}
