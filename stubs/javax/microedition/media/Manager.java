// Stand-in for the MMAPI class javax.microedition.media.Manager: players for a sound device that plays nothing.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
	private Manager() {
	}

	// Reads the whole stream, as a device would, and returns an unrealized player for it.
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("stream is null");
		}
		// Any type gets a player.
		byte[] buffer = new byte[4096];
		while (stream.read(buffer) != -1) {
		}
		return new Player();
	}
}
