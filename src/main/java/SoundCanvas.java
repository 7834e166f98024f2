/*
 * Holds all game audio in static state: one looping MIDI background player and a fixed table of
 * WAV effect players. setMusic only records a pending track. update is called with each frame's
 * elapsed milliseconds; it fades the current track to 0, swaps in the pending one and fades back
 * up to the level read from GameCanvas2.bgmVolume, in steps of 10. loadSfx must run before playSfx
 * can sound anything, and releaseSfx undoes it. Audio errors are swallowed throughout.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundCanvas extends GameCanvas
{
	private static Player bgmPlayer = null;
	private static String lastMusic;
	private static int musicVolume = 0;
	private static String pendingMusic = null;
	public static int targetVolume = 0;
	private static long fadeElapsed = 0L;
	private static String[] sfxPaths =
	{ "/breakblock.wav", "/litblock.wav", "/killenemy.wav", "/bounceshroom.wav", "/checkpoint.wav" };
	private static String sfxMimeType = "audio/x-wav";
	private static Player[] sfxPlayers = new Player[sfxPaths.length];
	private static boolean sfxLoaded = false;

	/**
	 * Paths are compared by reference, so passing the String object already playing is ignored. A
	 * newer call made before the fade finishes replaces the pending path.
	 */
	public static void setMusic(String path)
	{
		if (path != lastMusic)
		{
			pendingMusic = path;
		}
	}

	public static void update(long elapsedTime)
	{
		try
		{
			// check new sound
			if (pendingMusic != null)
			{
				// when able to set sound
				if (GameCanvas2.bgmVolume[0] > 0)
				{
					// While the music setting is off, the pending path just waits; otherwise the
					// target drops to 0 so the fade-out runs.
					targetVolume = 0;
					fadeElapsed += elapsedTime;
					if (fadeElapsed > 250)
					{
						// Subtracting 250 keeps the surplus, so steps come roughly every 250 ms of
						// accumulated time. A fade from 100 reaches 0 after ten steps, about 2.5
						// seconds.
						fadeElapsed -= 250;
						musicVolume -= 10;
						if (musicVolume < 0)
							musicVolume = 0;

						// once faded out, switch to the pending track
						if (musicVolume == 0)
						{
							final String nextMusic = pendingMusic;
							// If the pending path is the one already loaded, the reload is skipped
							// and startMusic resumes the player already held.
							if (lastMusic != nextMusic)
							{
								lastMusic = nextMusic;
								try
								{
									// load
									if (bgmPlayer != null)
									{
										if (bgmPlayer.getState() == Player.STARTED)
										{
											bgmPlayer.stop();
										}
										bgmPlayer.close();
									}
									bgmPlayer = Manager.createPlayer(
											Main.canvas.getClass().getResourceAsStream(nextMusic),
											"audio/midi");
									bgmPlayer.prefetch();
									bgmPlayer.setLoopCount(-1);
								} catch (Throwable e)
								{
								}
							}
							// play new sound and increase volume now
							startMusic();
							pendingMusic = null;
							// The volume then climbs back to the configured level in the raise
							// branch; the music toggle's on (1) is the full level, 100.
							targetVolume = GameCanvas2.bgmVolume[0] * 100;
						}
					}
				}
			} else
			{ // lower volume towards the configured level

				// With no change pending, the target follows the setting each frame. Switching
				// music off fades down here, and switching it on fades up in the branch below.
				targetVolume = GameCanvas2.bgmVolume[0] * 100;

				if (targetVolume < musicVolume)
				{

					fadeElapsed += elapsedTime;

					// change gradually
					if (fadeElapsed > 250)
					{
						fadeElapsed -= 250;

						musicVolume -= 10;

						// if smallest
						if (musicVolume == 0 && bgmPlayer != null)
						{
							// pause player; it is kept, so the raise branch can start it again
							bgmPlayer.stop();
						}
					}
				}
			}

			// raise volume towards the target
			if (targetVolume > musicVolume)
			{
				fadeElapsed += elapsedTime;
				if (fadeElapsed > 250)
				{
					fadeElapsed -= 250;
					// Rising from 0 restarts playback, since reaching 0 stopped the player.
					if (musicVolume == 0)
					{
						musicVolume += 10;
						startMusic();
					} else
					{
						musicVolume += 10;
					}
				}
			}

			// the level the steps have reached is what the player plays at
			if (bgmPlayer != null)
			{
				((VolumeControl) bgmPlayer.getControl("VolumeControl")).setLevel(musicVolume);
			}
		} catch (Throwable e)
		{
		}
	}

	public static void startMusic()
	{
		if (bgmPlayer != null)
		{
			try
			{
				bgmPlayer.start();
			} catch (Throwable e)
			{
			}
		}
	}

	/**
	 * Clearing lastMusic lets a later setMusic with the same path load it again.
	 */
	public static void stopMusic()
	{
		if (bgmPlayer != null)
		{
			try
			{
				bgmPlayer.stop();
			} catch (Throwable e)
			{
			}
			try
			{
				bgmPlayer.close();
			} catch (Throwable e)
			{
			}
			bgmPlayer = null;
			lastMusic = null;
		}
	}

	/**
	 * Null entries throw inside the try and are passed over. Clearing sfxLoaded lets loadSfx build
	 * the table again.
	 */
	public static void releaseSfx()
	{
		if (sfxPaths != null)
		{
			for (int i = 0; i < sfxPaths.length; i++)
			{
				try
				{
					sfxPlayers[i].close();
				} catch (Throwable e)
				{
				}
				sfxPlayers[i] = null;
			}
		}
		sfxLoaded = false;
	}

	public static void loadSfx()
	{
		if (sfxLoaded)
		{
			return;
		}

		// The flag is set first, so even a partial load is not repeated until releaseSfx runs.
		sfxLoaded = true;

		if (sfxPaths != null)
		{
			for (int i = 0; i < sfxPaths.length; i++)
			{
				try
				{
					if (sfxPlayers[i] == null)
					{
						sfxPlayers[i] = Manager.createPlayer(Main.midlet.getClass()
								.getResourceAsStream(sfxPaths[i]), sfxMimeType);
					}
					// A player that does not reach PREFETCHED, or any exception, ends loading.
					// Later effects stay null, and playSfx skips them.
					sfxPlayers[i].prefetch();
					if (sfxPlayers[i].getState() != Player.PREFETCHED)
					{
						sfxPlayers[i].close();
						sfxPlayers[i] = null;
						break;
					}
				} catch (Throwable e)
				{
					break;
				}
			}
		}
	}

	public static void playSfx(int sfx)
	{
		if (GameCanvas2.sfxEnabled[0] != 0)
		{
			// Effects are muted while music is on and the exclusive setting is set, except in
			// debug mode.
			if (!GameCanvas2.debugMode
					&& GameCanvas2.musicExclusive[0] != 0
					&& GameCanvas2.bgmVolume[0] > 0)
			{
				return;
			}
			try
			{
				// An index outside 0 to 4 throws and is swallowed by the outer catch.
				final Player player = sfxPlayers[sfx];
				if (player == null)
				{
					return;
				}
				try
				{
					player.stop();
				} catch (Throwable t)
				{
				}
				player.start();
			} catch (Throwable e)
			{
			}
		}
	}

	public SoundCanvas()
	{
		super(false);
	}

	public final void enterFullScreen()
	{
		this.setFullScreenMode(true);
	}

	public static void openUrl(final String link)
	{
		try
		{
			Main.midlet.platformRequest(link);
		} catch (final Throwable t)
		{
		}
	}
}
