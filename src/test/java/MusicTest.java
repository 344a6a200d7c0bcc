import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {
	@After
	public void reset() {
		// Music and the current engine are static, so this keeps one test's player and engine from
		// reaching the next.
		GameMIDlet.settings.stopMusic();
		GameContext.current = null;
	}

	/** The map's track plays; a battle switches to its own and back; music off in the menu stops it, on plays it again. */
	@Test
	public void battleSwitchesTheTrackAndTheMenuSwitchesMusicOff() {
		MIDPHelper.setContext(RuntimeEnvironment.getApplication());
		GameMIDlet midlet = new GameMIDlet();
		GameContext.current = new GameEngine();
		GameContext.current.loadResources();
		World world = GameContext.current.state;
		assertPlaying(midlet.music, "/music/map.mid");

		world.startEncounter();
		// Mode 4 is the battle mode, as the step countdown test also checks.
		assertEquals(4, world.mode);
		assertPlaying(midlet.music, "/music/battle.mid");
		world.releaseBattle();
		assertPlaying(midlet.music, "/music/map.mid");
		// A new level reaches the player of the track that plays now
		midlet.music.setVolume(50);
		// The volume must reach the player of the current track, not only the setting.
		assertEquals(50, ((VolumeControl) midlet.music.player.getControl("VolumeControl")).getLevel());

		// The system page is the sixth command (left from the first), its second row the music toggle.
		GameMenu menu = GameMenu.openMenu();
		int[] keys = {2, 8, 6, 8};
		for (int i = 0; i < keys.length; i++) {
			menu.keyPressed(keys[i]);
		}
		assertEquals(false, midlet.soundOn);
		assertNull(midlet.music.player);
		// A second press on the same row turns music on again, and the current map's track starts
		// playing.
		menu.keyPressed(8);
		assertPlaying(midlet.music, "/music/map.mid");
	}

	private static void assertPlaying(MidiPlayer music, String track) {
		assertEquals(track, music.currentUrl);
		assertEquals(Player.STARTED, music.player.getState());
		// A loop count of -1 makes MIDP repeat the track without end.
		assertEquals(-1, music.player.getLoopCount());
	}
}
