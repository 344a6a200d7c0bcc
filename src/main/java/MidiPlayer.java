/*
 * Wraps one MMAPI Player for a MIDI resource. load builds the player from a resource stream,
 * realizes and prefetches it with an endless loop count, then reapplies the stored volume. play
 * and stop start and halt it, guarded by the playing flag so that repeated calls do nothing.
 * release frees and drops the player so that a later load builds a fresh one.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
	private boolean playing;
	Player player;
	private VolumeControl volumeControl;
	private byte volume = 100;
	public String currentUrl;
	
	public final void play()
	{
		if (player == null)
		{
			return;
		}
		
		if (!playing)
		{
			try
			{
				player.start();
			}
			catch (MediaException e)
			{
				e.printStackTrace();
			}
			
			// Set even when start throws, so play does nothing again until stop clears it.
			playing = true;
		}
	}

	// The argument is ignored; the loop count is always set to one
	public final void setLoopCount(int i)
	{
		if (player != null)
		{
			// MMAPI rejects setLoopCount on a started player with IllegalStateException, so call
			// this before play.
			player.setLoopCount(1);
		}
	}
	
	public final void load(String fileName)
	{
		InputStream inputStream = null;
		
		try
		{
			inputStream = MIDPHelper.getResourceAsStream(fileName);
			
			currentUrl = fileName;
			
			player = Manager.createPlayer(inputStream, "audio/midi");
			
			player.realize();
			
			player.setLoopCount(-1);
			
			player.prefetch();
			
			// This reapplies the stored level to the new player, since the level is kept across
			// loads; the old player's control goes with it.
			volumeControl = null;
			setVolume(volume);

			inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (MediaException e)
		{
			e.printStackTrace();
		}
	}

	public final void setVolume(int volume)
	{
		// Stored as a byte, so 0 to 100 survives but 200 becomes -56.
		this.volume = (byte) volume;
		
		if (volumeControl == null && player != null)
		{
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
		}
		
		if (volumeControl != null)
		{
			volumeControl.setLevel(this.volume);
		}
	}

	public final void stop()
	{
		if (player == null)
		{
			return;
		}
		
		if (playing)
		{
			try
			{
				player.stop();
			}
			catch (MediaException e)
			{
				e.printStackTrace();
			}
			
			playing = false;
		}
	}

	public final void release()
	{
		if (player != null)
		{
			player.deallocate();
			
			if (!GameMIDlet.settings.skipPlayerClose)
			{
				player.close();
			}
			
			player = null;
		}
		
		System.gc();
		
		try
		{
			Thread.sleep(20);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
}
