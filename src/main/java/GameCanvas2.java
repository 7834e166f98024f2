import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas and its loop. Most state is static, because Actor, ParticleSystem, SoundCanvas and
 * Widget read and write it directly. World positions are 16.16 fixed point in tiles (y is an
 * actor's bottom edge); scrollX and scrollY are the view's top left in pixels, 16.16 fixed point.
 */
public class GameCanvas2 extends SoundCanvas implements Runnable, CommandListener
{
	// game states; gameState 0 also makes a new type 17 actor use goldFrames
	public static final int STATE_PLAY = 0;
	public static final int STATE_TITLE = 1;
	public static final int STATE_PAUSE = 2;

	// labels used by the game itself; indexes up to 48 are left to the menus
	private static final int L_PAUSED = 51;
	private static final int L_GAME_OVER = 52;
	private static final int L_TRY_AGAIN = 53;
	private static final int L_CLEAR = 54;
	private static final int L_CHAIN = 60;
	private static final int L_CHAPTER = 61;

	// player size, top run speed, jump and dive speeds (Actor units)
	private static final int PLAYER_W = 32768;
	private static final int PLAYER_H = 61440;
	private static final int RUN = 3200;
	private static final int JUMP = 540;
	private static final int DIVE = 700;
	private static final int HUB = 666;

	// screen and text
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/** Line height of the menu font, the unit of menu and popup layout. */
	public static short lineHeight;
	public static String[] labels;
	public static boolean animateText;
	public static boolean dimText;
	public static boolean menuActive;
	public static boolean effectsPlaying;
	public static int currentLevel2;
	private static Font[] fonts;
	private static int fontIndex;

	// time: elapsedMillis counts every frame, startTime only play time since the level loaded
	public static long startTime;
	public static long elapsedMillis;
	public static long frameTime;
	public static long invincibleUntil;

	// map
	public static int mapWidth;
	public static int mapHeight;
	private static byte[] map;
	public static long bonusTimer;
	private static int selectedX;
	private static int selectedY;
	private static int selectedTile;
	private static int selectedOld;
	public static int[] tileFlags = new int[256];
	public static byte[] tileAfterHit = new byte[256];
	public static byte[] playerAttachments = new byte[38 * 6];
	public static int scrollX;
	public static int scrollY;
	public static int cameraOffset;
	public static int cameraFocusY;
	public static int hintLabel;

	// play state
	public static Actor player;
	/** Health, up to 3. */
	public static int health;
	/** Lives left; a death with none left ends the game. */
	public static int lives;
	static int score;
	public static int currentLevel;
	public static boolean[] levelUnlocked = new boolean[110];
	public static int gameState = STATE_TITLE;
	public static boolean gameOver;
	public static boolean isDead;
	public static boolean invincible;
	public static boolean exitBoarded;
	public static boolean soundCue;
	/** soundCue of the last frame: a ride on an exit sets it on every step, its sound starts once. */
	private static boolean lastSoundCue;
	public static boolean autoPilot;
	public static boolean autoSave;
	public static boolean allowPause;
	public static boolean checkpointSet;
	public static int checkpointX;
	public static int checkpointY;
	public static int checkpointTileX;
	public static int checkpointTileY;
	public static int chapter;
	public static int chainCount;
	public static int bestChain;
	public static int flashTile = -1;
	public static long flashUntil;
	public static boolean debugMode;
	private static Vector actors = new Vector();
	private static Vector sprites = new Vector();
	private static int[][] objects;
	private static boolean levelPending;
	private static int nextLevel;
	private static int nextFrom;
	private static int bannerLabel;
	private static long bannerTime;

	// sound toggles, one int each as Widget.createToggleItem takes them
	public static int[] bgmVolume = { 1 };
	public static int[] sfxEnabled = { 1 };
	public static int[] musicExclusive = { 0 };
	/** The track of the level, asked for again when the music is turned back on. */
	private static String music;
	private static IntroMusic intro;

	// particle systems
	public static ParticleSystem bubbleEffects;
	public static ParticleSystem coinEffects;
	public static ParticleSystem dropAnim;
	public static ParticleSystem bonusIcons;
	public static ParticleSystem deflectSparks;
	public static ParticleSystem chainLabels;

	// images
	public static Image[] charImages;
	public static Image[] tileImages;
	public static Image[] effectImages;
	public static Image[] bossFrames;
	public static Image[] alphaFrames;
	public static Image[] goldFrames;
	public static Image[] bubbleImages;
	public static Image[] buttonImages;
	public static Image[] bigImages;
	public static Image[] bullets;
	public static Image[] enemyFrames;
	public static Image[] fountainFrames;
	public static Image[] ventFrames;
	public static Image[] walkerFrames;
	public static Image[] totemFrames;
	public static Image[] bossPartFrames;
	public static Image[] alphaIcons;
	public static Image[] puffFrames;
	public static Image[] doorFrames;
	public static Image[] caveFrames;
	public static Image[] alphaBanner;
	public static Image[] jumperFrames;
	public static Image springImage;
	public static Image springTopImage;
	public static Image hazardImage;
	public static Image markerImage;
	private static Image[] sparkImages;
	private static Image[] dustImages;
	private static Image[] iconImages;

	private volatile Thread loop;
	private int held;
	private int pressed;

	public GameCanvas2()
	{
		enterFullScreen();
		screenWidth = getWidth();
		screenHeight = getHeight();
		Actor.resizeView();
		fonts = new Font[] { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE) };
		lineHeight = (short) (fonts[1].getHeight() + 2);
		ParticleSystem.sineTable = new int[256];
		for (int i = 0; i < 256; i++)
		{
			ParticleSystem.sineTable[i] = (int) (Math.sin(i * Math.PI / 128) * 256);
		}
		labels = lines(readText("/labels.txt"));
		loadImages();
		loadTables();
		loadSfx();
		levelUnlocked[11] = true;
		load();
		showTitle();
	}

	protected void sizeChanged(int w, int h)
	{
		screenWidth = w;
		screenHeight = h;
		Actor.resizeView();
	}

	public final void start()
	{
		if (loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
	}

	public final void stop()
	{
		loop = null;
		stopMusic();
		if (intro != null)
		{
			intro.stop();
		}
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while (loop == Thread.currentThread())
		{
			long now = System.currentTimeMillis();
			// a long stall counts as 100 ms, so the world does not jump ahead
			long dt = now - last;
			if (dt > 100)
			{
				dt = 100;
			}
			last = now;
			frame(dt);
			paintAll(getGraphics());
			flushGraphics();
			long rest = 30 - (System.currentTimeMillis() - now);
			try
			{
				Thread.sleep(rest > 1 ? rest : 1);
			} catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * One frame: time, music, and in play the player's keys, the actors, particles, camera and the
	 * flags the actors raised.
	 */
	final void frame(long dt)
	{
		elapsedMillis += dt;
		SoundCanvas.update(dt);
		// a change asked for during the last frame (or by the title) is made before this one
		if (levelPending)
		{
			loadLevel();
		}
		if (bannerTime > 0)
		{
			bannerTime -= dt;
		}
		if (gameState != STATE_PLAY)
		{
			return;
		}
		startTime += dt;
		int keys;
		synchronized (this)
		{
			keys = pressed;
			pressed = 0;
		}
		Actor p = player;
		// A boarded exit, a lost last life or the autopilot take the keys away.
		if (health <= 0)
		{
			isDead = true;
		}
		if (autoPilot)
		{
			p.accelerate(p.facing == 0 ? (int) dt * 12 : (int) -dt * 12, -RUN, RUN);
		} else if (!exitBoarded && !isDead && p.alive && p.state != 12)
		{
			if ((held & (1 << LEFT)) != 0)
			{
				p.accelerate((int) -dt * 12, -RUN, RUN);
			}
			if ((held & (1 << RIGHT)) != 0)
			{
				p.accelerate((int) dt * 12, -RUN, RUN);
			}
			if ((keys & (1 << UP)) != 0 && p.grounded)
			{
				p.vy = -JUMP;
				p.grounded = false;
			} else if ((keys & (1 << UP)) != 0)
			{
				// up in the air opens the glide (Actor.mounted): a slow fall that fountains lift; landing ends it
				Actor.mounted = true;
			}
			if ((keys & (1 << FIRE)) != 0 && p.state != 5)
			{
				// spin attack; Actor.tick strikes halfway through and paintPlayer needs under 351 ms
				p.state = 5;
				p.timer = 350;
			}
			if ((keys & (1 << DOWN)) != 0)
			{
				if (p.grounded)
				{
					// the kick that sends shots back; its two frames need under 200 ms
					p.state = 14;
					p.timer = 199;
				} else
				{
					p.state = 13;
					p.vy = DIVE;
				}
			}
		}

		// a type 3 actor sets these again each frame while the player is near it
		cameraOffset = 0;
		cameraFocusY = 0;
		hintLabel = 0;
		for (int i = 0; i < actors.size(); i++)
		{
			Actor a = (Actor) actors.elementAt(i);
			if (a.type == 8 || a.type == 19)
			{
				// shots fly straight, without gravity, until they hit a wall or leave the map
				a.timer += dt;
				a.x += (int) (dt * a.vx >> 4);
				a.y += (int) (dt * a.vy >> 4);
				a.screenX = a.x << 5 >> 16;
				a.screenY = a.y << 5 >> 16;
				if ((getTileFlags(a.x + a.width / 2 >> 16, a.y - a.height / 2 >> 16) & 0x100) != 0
						|| a.x < 0 || a.x > mapWidth << 16 || a.y > mapHeight << 16)
				{
					a.active = false;
					a.alive = false;
				}
			} else
			{
				a.step(dt);
				a.move(dt);
			}
		}
		p.tick(dt);
		if (p.state == 14 && p.timer == 0)
		{
			p.state = 0;
		}
		for (int i = 0; i < actors.size(); i++)
		{
			((Actor) actors.elementAt(i)).collideWith(p);
		}
		for (int i = actors.size() - 1; i >= 0; i--)
		{
			Actor a = (Actor) actors.elementAt(i);
			if (!a.active && !a.alive)
			{
				actors.removeElementAt(i);
				sprites.removeElement(a);
			}
		}
		// fallen out of the map, or through it after the last hit
		if (p.y - p.height > mapHeight << 16 && !levelPending)
		{
			p.die();
		}
		bubbleEffects.update(dt);
		coinEffects.update(dt);
		dropAnim.update(dt);
		bonusIcons.update(dt);
		deflectSparks.update(dt);
		chainLabels.update(dt);

		if (bonusTimer > 0)
		{
			bonusTimer -= dt;
			if (bonusTimer <= 0)
			{
				bonusTimer = 0;
				removeSelectedTile();
			}
		}
		if (soundCue && !lastSoundCue)
		{
			playSfx(4);
		}
		lastSoundCue = soundCue;
		soundCue = false;
		if (autoSave)
		{
			autoSave = false;
			save();
		}
		if (allowPause)
		{
			allowPause = false;
			pause();
		}
		scroll(dt);
	}

	/**
	 * The camera follows the player's centre, shifted by a near type 3 actor's cameraOffset and
	 * halfway towards its cameraFocusY height.
	 */
	private static void scroll(long dt)
	{
		int targetX = player.x + player.width / 2 - cameraOffset;
		int targetY = player.y - player.height / 2;
		if (cameraFocusY != 0)
		{
			targetY = (targetY + cameraFocusY) / 2;
		}
		targetX = (targetX << 5) - (screenWidth << 15);
		targetY = (targetY << 5) - (screenHeight << 15);
		scrollX += (int) ((long) (clamp(targetX, mapWidth, screenWidth) - scrollX) * dt / 150);
		scrollY += (int) ((long) (clamp(targetY, mapHeight, screenHeight) - scrollY) * dt / 150);
	}

	private static int clamp(int scroll, int tiles, int pixels)
	{
		int max = (tiles * 32 - pixels) << 16;
		if (scroll > max)
		{
			scroll = max;
		}
		return scroll < 0 ? 0 : scroll;
	}

	// ---------------------------------------------------------------- keys

	protected void keyPressed(int keyCode)
	{
		int action = gameAction(keyCode);
		if (gameState != STATE_PLAY || Widget.popupVisible)
		{
			menuKey(keyCode, action);
			return;
		}
		if (keyCode == -6 || keyCode == -7)
		{
			pause();
			return;
		}
		held |= 1 << action;
		synchronized (this)
		{
			pressed |= 1 << action;
		}
	}

	protected void keyReleased(int keyCode)
	{
		held &= ~(1 << gameAction(keyCode));
	}

	private int gameAction(int keyCode)
	{
		try
		{
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e)
		{
			return 0;
		}
	}

	// menu commands, popups and the labels of the menus (lines of /labels.txt)
	private static final int CMD_START = 1;
	private static final int CMD_HELP = 2;
	private static final int CMD_COMMUNITY = 3;
	private static final int CMD_MORE_GAMES = 4;
	private static final int CMD_EXIT = 5;
	private static final int CMD_RESUME = 6;
	private static final int CMD_TITLE = 7;
	private static final int CMD_SFX = 8;
	private static final int CMD_MUSIC = 9;
	private static final int POPUP_HELP = 1;
	private static final int POPUP_EXIT = 2;
	private static final short L_START = 2;
	private static final short L_SETTINGS = 3;
	private static final short L_HELP = 4;
	private static final short L_COMMUNITY = 6;
	private static final short L_MORE_GAMES = 7;
	private static final short L_EXIT = 8;
	private static final short L_SFX = 9;
	private static final short L_MUSIC = 10;
	private static final short L_MUSIC_EXCLUSIVE = 11;
	private static final short L_RESUME = 12;
	private static final short L_TITLE = 13;
	private static final int L_EXIT_ASK = 14;
	private static final int L_YES = 15;
	private static final int L_NO = 16;
	private static final int L_BACK = 1;
	private static final int L_HELP_TEXT = 17;
	private static final int L_HELP_TEXT_END = 25;
	private static final int L_SCORE = 26;
	private static Widget titleMenu;
	private static Widget pauseMenu;
	private static Widget settingsMenu;
	private static String helpText;

	/**
	 * Keys while the title, the pause menu or a popup is up. Widget takes -1 up, -2 down, -3 left,
	 * -4 right and -5 fire besides the raw key code; the left soft key (-6) selects, the right one
	 * (-7) steps back.
	 */
	final void menuKey(int keyCode, int action)
	{
		int key = action == UP ? -1 : action == DOWN ? -2 : action == LEFT ? -3 : action == RIGHT ? -4
				: action == FIRE || keyCode == -6 ? -5 : 0;
		synchronized (Widget.class)
		{
			if (Widget.popupVisible)
			{
				if (keyCode == -7)
				{
					Widget.popupVisible = false;
				} else
				{
					Widget.handlePopupKey(key);
				}
			} else if (keyCode == -7)
			{
				// out of the pause menu back to play, from the title to the exit question
				if (Widget.current == pauseMenu)
				{
					onCommand(CMD_RESUME, 0);
				} else if (Widget.current == titleMenu)
				{
					onCommand(CMD_EXIT, 0);
				} else
				{
					Widget.popScreen(null);
				}
			} else
			{
				Widget.current.handleKey(keyCode, key);
			}
		}
	}

	public void onCommand(int commandId, int param)
	{
		switch (commandId)
		{
		case CMD_START:
			intro.stop();
			lives = 3;
			changeLevel(HUB, -1);
			break;
		case CMD_HELP:
			Widget.showPopup(helpText, L_BACK, -1, false, POPUP_HELP, this);
			break;
		case CMD_COMMUNITY:
			ScreenManager.open();
			break;
		case CMD_MORE_GAMES:
			openUrl(Main.midlet.getAppProperty("More-Games-URL"));
			break;
		case CMD_EXIT:
			Widget.showPopup(labels[L_EXIT_ASK], L_YES, L_NO, false, POPUP_EXIT, this);
			break;
		case CMD_RESUME:
			held = 0;
			gameState = STATE_PLAY;
			break;
		case CMD_TITLE:
			showTitle();
			break;
		case CMD_SFX:
			// the effects are loaded only while they are on
			if (sfxEnabled[0] != 0)
			{
				loadSfx();
			} else
			{
				releaseSfx();
			}
			break;
		case CMD_MUSIC:
			// off stops the music at once, not after SoundCanvas.update's fade; on, the level's track
			// comes back, or at the title the intro
			if (bgmVolume[0] == 0)
			{
				stopMusic();
				intro.stop();
			} else if (gameState != STATE_TITLE)
			{
				setMusic(music);
			} else
			{
				playIntro();
			}
			break;
		}
	}

	public void onPopupResult(int popupId, int option)
	{
		Widget.popupVisible = false;
		if (popupId == POPUP_EXIT && option == 0)
		{
			Main.midlet.destroyApp(true);
			Main.midlet.notifyDestroyed();
		}
	}

	private void showTitle()
	{
		gameState = STATE_TITLE;
		stopMusic();
		playIntro();
		if (titleMenu == null)
		{
			buildMenus();
		}
		Widget.clearStack();
		Widget.pushScreen(titleMenu);
	}

	/**
	 * A new intro (a stopped one is closed), played while the music is on.
	 */
	private static void playIntro()
	{
		intro = new IntroMusic();
		if (bgmVolume[0] != 0)
		{
			intro.play();
		}
	}

	/**
	 * The title menu, the settings that the title and the pause menu share, and the help text.
	 */
	private void buildMenus()
	{
		settingsMenu = Widget.createList(0, (short) -1, L_SETTINGS, null, 0, 0, this);
		addItem(settingsMenu, Widget.createToggleItem(L_SFX, sfxEnabled, CMD_SFX, 0, this));
		addItem(settingsMenu, Widget.createToggleItem(L_MUSIC, bgmVolume, CMD_MUSIC, 0, this));
		addItem(settingsMenu, Widget.createToggleItem(L_MUSIC_EXCLUSIVE, musicExclusive, 0, 0, null));
		titleMenu = Widget.createList(0, (short) -1, (short) -1, null, 0, 0, this);
		addItem(titleMenu, Widget.createTextItem(L_START, CMD_START, 0, this));
		addItem(titleMenu, Widget.createLinkedItem(L_SETTINGS, settingsMenu, 0, 0, this));
		addItem(titleMenu, Widget.createTextItem(L_HELP, CMD_HELP, 0, this));
		addItem(titleMenu, Widget.createTextItem(L_COMMUNITY, CMD_COMMUNITY, 0, this));
		addItem(titleMenu, Widget.createTextItem(L_MORE_GAMES, CMD_MORE_GAMES, 0, this));
		addItem(titleMenu, Widget.createTextItem(L_EXIT, CMD_EXIT, 0, this));
		StringBuffer help = new StringBuffer(labels[L_HELP_TEXT]);
		for (int i = L_HELP_TEXT + 1; i <= L_HELP_TEXT_END; i++)
		{
			help.append('\n').append(labels[i]);
		}
		helpText = help.toString();
	}

	private static void addItem(Widget list, Widget item)
	{
		list.addChild(item, false, 17, 4, 0);
	}

	/**
	 * Stops play under the pause menu, which opens with the score, greyed and passed over.
	 */
	private static void pause()
	{
		pauseMenu = Widget.createList(0, (short) -1, (short) -1, null, 0, 0, Main.canvas);
		pauseMenu.addChild(Widget.createStringItem(labels[L_SCORE] + score, -1, 0, null), true, 17, 4, 0);
		addItem(pauseMenu, Widget.createTextItem(L_RESUME, CMD_RESUME, 0, Main.canvas));
		addItem(pauseMenu, Widget.createLinkedItem(L_SETTINGS, settingsMenu, 0, 0, Main.canvas));
		addItem(pauseMenu, Widget.createTextItem(L_TITLE, CMD_TITLE, 0, Main.canvas));
		Widget.clearStack();
		Widget.pushScreen(pauseMenu);
		gameState = STATE_PAUSE;
	}

	// ---------------------------------------------------------------- painting

	private void paintAll(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x5080C0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (gameState != STATE_TITLE)
		{
			paintWorld(g);
			paintHud(g);
		}
		if (gameState != STATE_PLAY)
		{
			paintMenu(g);
		}
	}

	/**
	 * Paints the title or the pause menu: the current Widget list on a panel, and the popup. The
	 * list's clip reaches the bottom, where Widget.paint puts the soft key labels.
	 */
	final void paintMenu(Graphics g)
	{
		// menuKey changes the menus on the event thread; showPopup, for one, shows the popup before
		// its lines are wrapped
		synchronized (Widget.class)
		{
			int old = setFontIndex(2);
			if (gameState == STATE_PAUSE)
			{
				drawText(g, labels[L_PAUSED], screenWidth / 2, screenHeight / 6, 17);
			}
			setFontIndex(1);
			int top = screenHeight / 3;
			drawPanel(g, 16, top - 6, screenWidth - 32, Widget.current.height + 12);
			Widget.current.setClipBounds(0, top, screenWidth, screenHeight - top);
			Widget.current.paint(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			if (Widget.popupVisible)
			{
				Widget.paintPopup(g);
			}
			setFontIndex(old);
		}
	}

	private static void paintWorld(Graphics g)
	{
		int sx = scrollX >> 16;
		int sy = scrollY >> 16;
		g.translate(-sx, -sy);
		int x0 = sx >> 5;
		int y0 = sy >> 5;
		for (int ty = y0; ty <= y0 + (screenHeight >> 5) + 1 && ty < mapHeight; ty++)
		{
			for (int tx = x0; tx <= x0 + (screenWidth >> 5) + 1 && tx < mapWidth; tx++)
			{
				int tile = map[ty * mapWidth + tx] & 0xFF;
				if (tile != 0 && tile < tileImages.length)
				{
					g.drawImage(tileImages[tile], tx << 5, ty << 5, 20);
				}
				// a tile that was just hit flashes for 250 ms
				if (ty * mapWidth + tx == flashTile && startTime < flashUntil)
				{
					g.setColor(0xFFFFFF);
					g.fillRect(tx << 5, ty << 5, 32, 32);
				}
			}
		}
		for (int i = 0; i < actors.size(); i++)
		{
			((Actor) actors.elementAt(i)).paint(g);
		}
		player.paint(g);
		bubbleEffects.draw(g, 0);
		coinEffects.draw(g, 0);
		dropAnim.draw(g, 0);
		bonusIcons.draw(g, 0);
		deflectSparks.draw(g, 0);
		chainLabels.draw(g, 0);
		g.translate(sx, sy);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Health, lives left, score and the chain, then a near sign's hint and the banner.
	 */
	private static void paintHud(Graphics g)
	{
		int old = setFontIndex(0);
		for (int i = 0; i < 3; i++)
		{
			g.setColor(i < health ? 0xE02020 : 0x402020);
			g.fillRect(4 + i * 14, 4, 11, 11);
		}
		drawText(g, "x" + (lives < 0 ? 0 : lives), 48, 2, 20);
		drawText(g, String.valueOf(score), screenWidth - 4, 2, 24);
		if (chainCount > 0 || bestChain > 0)
		{
			drawText(g, labels[L_CHAIN] + " " + chainCount + "/" + bestChain, screenWidth / 2, 2, 17);
		}
		if (chapter > 0)
		{
			drawText(g, labels[L_CHAPTER] + " " + chapter, 4, 18, 20);
		}
		if (invincible)
		{
			drawText(g, String.valueOf((invincibleUntil - elapsedMillis) / 1000 + 1), screenWidth / 2, 18, 17);
		}
		setFontIndex(1);
		// the sign's hint belongs to play, not under the pause menu's soft keys
		if (hintLabel > 0 && gameState == STATE_PLAY)
		{
			short[] lines = wrapText(screenWidth - 20, labels[hintLabel]);
			int h = lines.length / 2 * lineHeight + 4;
			drawPanel(g, 4, screenHeight - h - 4, screenWidth - 8, h);
			drawWrappedLines(g, labels[hintLabel], lines, 0, 10, screenHeight - h - 2, screenWidth - 20, false);
		}
		int banner = exitBoarded ? L_CLEAR : bannerTime > 0 ? bannerLabel : 0;
		if (banner != 0)
		{
			setFontIndex(2);
			drawText(g, labels[banner], screenWidth / 2, screenHeight / 3, 17);
		}
		setFontIndex(old);
	}

	public static int setFontIndex(int index)
	{
		int old = fontIndex;
		fontIndex = index;
		return old;
	}

	public static int stringWidth(String s)
	{
		return fonts[fontIndex].stringWidth(s);
	}

	/**
	 * Draws text in the current font with a shadow: white, grey when dimText, yellow when
	 * animateText, in the graphics' colour while Widget.highlighting. Returns its width.
	 */
	public static int drawText(Graphics g, String s, int x, int y, int anchor)
	{
		int color = Widget.highlighting ? g.getColor() : dimText ? 0x909090 : animateText ? 0xFFE040 : 0xFFFFFF;
		if (animateText)
		{
			y -= ParticleSystem.sineTable[(int) (elapsedMillis >> 2) & 0xFF] >> 7;
		}
		g.setFont(fonts[fontIndex]);
		g.setColor(0);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
		return fonts[fontIndex].stringWidth(s);
	}

	/**
	 * Breaks text into lines no wider than width in the current font, at newlines and else at the
	 * last space (or any character). Two shorts a line: its start and end.
	 */
	public static short[] wrapText(int width, String text)
	{
		Font f = fonts[fontIndex];
		Vector v = new Vector();
		int start = 0;
		int n = text.length();
		while (start < n)
		{
			int end = start;
			int space = -1;
			while (end < n && text.charAt(end) != '\n' && f.substringWidth(text, start, end - start + 1) <= width)
			{
				if (text.charAt(end) == ' ')
				{
					space = end;
				}
				end++;
			}
			if (end < n && text.charAt(end) != '\n' && space > start)
			{
				end = space;
			} else if (end == start && end < n && text.charAt(end) != '\n')
			{
				end++;
			}
			v.addElement(new int[] { start, end });
			start = end < n && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
		}
		short[] lines = new short[v.size() * 2];
		for (int i = 0; i < v.size(); i++)
		{
			int[] l = (int[]) v.elementAt(i);
			lines[i * 2] = (short) l[0];
			lines[i * 2 + 1] = (short) l[1];
		}
		return lines;
	}

	/**
	 * Draws the lines from first on, one line height apart, left aligned or centred in width.
	 */
	public static void drawWrappedLines(Graphics g, String text, short[] lines, int first, int x, int y, int width, boolean centre)
	{
		for (int i = first; i < lines.length / 2; i++)
		{
			drawText(g, text.substring(lines[i * 2], lines[i * 2 + 1]), centre ? x + width / 2 : x, y + (i - first) * lineHeight, centre ? 17 : 20);
		}
	}

	public static void drawPanel(Graphics g, int x, int y, int w, int h)
	{
		drawFramedBox(g, x, y, w, h, 0x203050, 0xE0E0FF, 0x8090C0, 0x101828);
	}

	/**
	 * An outer border, a light top-left and a dark bottom-right inner edge; fill -1 leaves the inside.
	 */
	public static void drawFramedBox(Graphics g, int x, int y, int w, int h, int fill, int border, int light, int dark)
	{
		if (fill != -1)
		{
			g.setColor(fill);
			g.fillRect(x, y, w, h);
		}
		g.setColor(border);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(light);
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
		g.setColor(dark);
		g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
		g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
	}

	/**
	 * Draws value with a strip of ten digit images, at least digits long (zero padded when zeros),
	 * placed by a Graphics anchor.
	 */
	public static void drawDigits(Graphics g, int x, int y, Image strip, int value, int digits, int anchor, boolean zeros)
	{
		String s = String.valueOf(value);
		while (zeros && s.length() < digits)
		{
			s = "0" + s;
		}
		int w = strip.getWidth() / 10;
		int h = strip.getHeight();
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= w * s.length() / 2;
		} else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= w * s.length();
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= h / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= h;
		}
		for (int i = 0; i < s.length(); i++)
		{
			g.drawRegion(strip, (s.charAt(i) - '0') * w, 0, w, h, 0, x + i * w, y, 20);
		}
	}

	// ---------------------------------------------------------------- map

	public static int getTile(int x, int y)
	{
		// outside the map is empty, so actors can leave it at the top or fall out at the bottom
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight)
		{
			return 0;
		}
		return map[y * mapWidth + x] & 0xFF;
	}

	public static int getTileFlags(int x, int y)
	{
		return tileFlags[getTile(x, y)];
	}

	public static void setTile(int x, int y, int tile)
	{
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight)
		{
			map[y * mapWidth + x] = (byte) tile;
		}
	}

	/**
	 * Puts the moving bonus tile at x, y for 4 s; the one placed before goes back to what it covered.
	 */
	public static void setSelectedTile(int x, int y, int tile)
	{
		if (bonusTimer != 0)
		{
			removeSelectedTile();
		}
		selectedX = x;
		selectedY = y;
		selectedTile = tile;
		selectedOld = getTile(x, y);
		setTile(x, y, tile);
		bonusTimer = 4000;
	}

	/**
	 * Gives back the tile under the bonus tile, unless something else has replaced it meanwhile.
	 */
	public static void removeSelectedTile()
	{
		if (getTile(selectedX, selectedY) == selectedTile)
		{
			setTile(selectedX, selectedY, selectedOld);
		}
	}

	// ---------------------------------------------------------------- play state

	public static void addScore(int points)
	{
		score += points;
	}

	/**
	 * Marks level n finished: the next level opens, or the next world's first level when n is the
	 * last of its world (there is no file for n + 1). The progress is saved.
	 */
	public static void unlockLevel(int n)
	{
		if (n < 99)
		{
			levelUnlocked[n + 1] = true;
			InputStream next = Main.midlet.getClass().getResourceAsStream("/levels/" + (n + 1) + ".txt");
			if (next == null)
			{
				levelUnlocked[n / 10 * 10 + 11] = true;
			} else
			{
				try
				{
					next.close();
				} catch (Exception e)
				{
				}
			}
			autoSave = true;
		}
	}

	/**
	 * Asks for a level change, done at the start of the next frame: target -1 is the hub, where the
	 * player comes out of the door of level from; the level being played restarts at its checkpoint.
	 */
	public static void changeLevel(int target, int from)
	{
		nextLevel = target == -1 ? HUB : target;
		nextFrom = from;
		levelPending = true;
	}

	public static Actor spawnSprite(int code, int tileX, int tileY, int state, int extra)
	{
		int[] o = null;
		for (int i = 0; i < objects.length; i++)
		{
			if (objects[i][0] == code)
			{
				o = objects[i];
			}
		}
		// sizes are in pixels, 2048 units each
		Actor a = new Actor((byte) o[1], tileX << 16, (tileY + 1 << 16) - 1, o[2] << 11, o[3] << 11, o[4], o[5] != 0);
		a.state = (byte) state;
		a.timer = extra;
		if (a.type == 14 || a.type == 15)
		{
			// a door is open (facing 1) when its level is unlocked; 100 and above lead elsewhere
			a.facing = (byte) (extra >= 100 || levelUnlocked[extra] ? 1 : 0);
		}
		a.sprites = sprites;
		actors.addElement(a);
		// weight 0 marks actors nothing stands on or pushes
		if (a.weight != 0)
		{
			sprites.addElement(a);
		}
		return a;
	}

	/**
	 * A shot (type 8 or 19) centred on x, y; velocities in vx's scale, 1/16 unit a millisecond.
	 */
	public static void spawnParticle(byte type, int x, int y, int vx, int vy)
	{
		Actor a = new Actor(type, x - 8192, y + 8192, 16384, 16384, 0, false);
		a.vx = vx;
		a.vy = vy;
		a.facing = (byte) (vx < 0 ? 1 : 0);
		a.sprites = sprites;
		actors.addElement(a);
	}

	/*
	 * Level file /levels/<number>.txt (the hub is 666), plain text, one item a line; lines starting
	 * with # are comments:
	 *   size W H                    the map size in tiles; the next H lines hold W tile numbers
	 *                               each (decimal, space separated)
	 *   obj CODE X Y STATE EXTRA    spawnSprite(CODE, X, Y, STATE, EXTRA), X and Y in tiles; EXTRA
	 *                               is the actor's timer: a door's level, a sign's label
	 *   start X Y                   the player's start tile
	 *   music PATH                  optional MIDI resource for SoundCanvas.setMusic
	 */
	private static void loadLevel()
	{
		levelPending = false;
		int target = nextLevel;
		if (target != currentLevel)
		{
			checkpointSet = false;
		}
		if (gameOver)
		{
			gameOver = false;
			showBanner(lives > 0 ? L_TRY_AGAIN : L_GAME_OVER);
		}
		if (exitBoarded)
		{
			showBanner(L_CLEAR);
		}
		if (target == HUB && lives <= 0)
		{
			// a new set of lives after the game ended
			lives = 3;
		}
		currentLevel = target;
		gameState = STATE_PLAY;
		actors.removeAllElements();
		sprites.removeAllElements();
		Actor.mounted = false;
		Actor.flashTimer = 0;
		exitBoarded = false;
		isDead = false;
		invincible = false;
		autoPilot = false;
		bonusTimer = 0;
		chainCount = 0;
		bestChain = 0;
		chapter = 0;
		flashTile = -1;
		health = 3;
		startTime = 0;
		bubbleEffects = new ParticleSystem(8, 4, 0, 40);
		bubbleEffects.images = sparkImages;
		coinEffects = new ParticleSystem(9, 6, 0, 40);
		coinEffects.images = alphaFrames;
		dropAnim = new ParticleSystem(6, 5, 0, 20);
		dropAnim.images = dustImages;
		bonusIcons = new ParticleSystem(11, 0, 0, 10);
		bonusIcons.images = iconImages;
		deflectSparks = new ParticleSystem(3, 4, 0, 20);
		chainLabels = new ParticleSystem(14, 9, 0, 5);

		String[] lines = lines(readText("/levels/" + target + ".txt"));
		int startX = 1;
		int startY = 1;
		for (int i = 0; i < lines.length; i++)
		{
			int[] n = numbers(lines[i]);
			if (lines[i].startsWith("size"))
			{
				mapWidth = n[0];
				mapHeight = n[1];
				map = new byte[mapWidth * mapHeight];
				for (int y = 0; y < mapHeight; y++)
				{
					int[] row = numbers(lines[++i]);
					for (int x = 0; x < mapWidth; x++)
					{
						map[y * mapWidth + x] = (byte) row[x];
					}
				}
			} else if (lines[i].startsWith("obj"))
			{
				spawnSprite(n[0], n[1], n[2], n[3], n[4]);
			} else if (lines[i].startsWith("start"))
			{
				startX = n[0];
				startY = n[1];
			} else if (lines[i].startsWith("music"))
			{
				setMusic(music = lines[i].substring(6).trim().intern());
			}
		}
		Actor p = new Actor((byte) 1, (startX << 16) + (65536 - PLAYER_W) / 2, (startY + 1 << 16) - 1, PLAYER_W, PLAYER_H, 1, true);
		p.sprites = sprites;
		if (checkpointSet)
		{
			// back at the checkpoint, which stays lit
			p.x = checkpointX;
			p.y = checkpointY;
			if (tileAfterHit[27] != 0)
			{
				setTile(checkpointTileX, checkpointTileY, tileAfterHit[27]);
			}
		}
		for (int i = 0; i < actors.size(); i++)
		{
			Actor door = (Actor) actors.elementAt(i);
			if ((door.type == 14 || door.type == 15) && door.timer == nextFrom)
			{
				// out of the door of the level left: it holds the player and pushes it right
				p.x = door.x + (door.width - p.width) / 2;
				p.y = door.y - door.height;
				p.vy = -500;
				p.alive = false;
				door.rider = p;
				door.bounce = 1;
			}
		}
		p.screenX = p.x << 5 >> 16;
		p.screenY = p.y << 5 >> 16;
		player = p;
		scrollX = 0;
		scrollY = 0;
		cameraOffset = 0;
		cameraFocusY = 0;
		scroll(150);
	}

	private static void showBanner(int label)
	{
		bannerLabel = label;
		bannerTime = 2500;
	}

	// ---------------------------------------------------------------- resources

	static String readText(String path)
	{
		try
		{
			InputStream in = Main.midlet.getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * The lines of text without their line ends.
	 */
	static String[] lines(String text)
	{
		Vector v = new Vector();
		int start = 0;
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r"))
			{
				line = line.substring(0, line.length() - 1);
			}
			v.addElement(line);
			start = end + 1;
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	/**
	 * The whole numbers of a line, skipping words; hexadecimal after "0x"; none in a comment.
	 */
	static int[] numbers(String line)
	{
		Vector v = new Vector();
		if (line.startsWith("#"))
		{
			return new int[0];
		}
		int i = 0;
		int n = line.length();
		while (i < n)
		{
			while (i < n && line.charAt(i) == ' ')
			{
				i++;
			}
			int start = i;
			while (i < n && line.charAt(i) != ' ')
			{
				i++;
			}
			if (i == start)
			{
				break;
			}
			String w = line.substring(start, i);
			char c = w.charAt(0);
			if (w.startsWith("0x"))
			{
				v.addElement(new Integer(Integer.parseInt(w.substring(2), 16)));
			} else if (c == '-' || c >= '0' && c <= '9')
			{
				v.addElement(new Integer(Integer.parseInt(w)));
			}
		}
		int[] a = new int[v.size()];
		for (int k = 0; k < a.length; k++)
		{
			a[k] = ((Integer) v.elementAt(k)).intValue();
		}
		return a;
	}

	/*
	 * Tables, plain text, lines starting with # are comments:
	 *   /tiles.txt    TILE FLAGS REPLACEMENT: tileFlags[TILE] = FLAGS (0x hexadecimal: 0x100
	 *                 solid, 0x2000 one-way, 0x40000 breaks under a dive, 0x80000 turns walkers,
	 *                 0x400000 chapter) and tileAfterHit[TILE] = REPLACEMENT, the tile left after a
	 *                 hit (0 keeps it)
	 *   /objects.txt  CODE TYPE W H WEIGHT COLLIDABLE: what spawnSprite(CODE, ...) makes, an Actor
	 *                 of TYPE, W by H pixels (32 a tile); WEIGHT -1 for actors with their own
	 *                 landing rules, 0 for actors nothing stands on; COLLIDABLE 1 or 0
	 *   /attach.txt   FRAME IMAGE DX DY MIMAGE MDX MDY: playerAttachments for a player frame (0 to 37), the
	 *                 tileImages index and offset drawn with it, normal and mounted; frames not
	 *                 listed have none (-1)
	 */
	private static void loadTables()
	{
		String[] t = lines(readText("/tiles.txt"));
		for (int i = 0; i < t.length; i++)
		{
			int[] n = numbers(t[i]);
			if (n.length == 3)
			{
				tileFlags[n[0]] = n[1];
				tileAfterHit[n[0]] = (byte) n[2];
			}
		}
		Vector v = new Vector();
		t = lines(readText("/objects.txt"));
		for (int i = 0; i < t.length; i++)
		{
			int[] n = numbers(t[i]);
			if (n.length == 6)
			{
				v.addElement(n);
			}
		}
		objects = new int[v.size()][];
		v.copyInto(objects);
		for (int i = 0; i < playerAttachments.length; i += 3)
		{
			playerAttachments[i] = -1;
		}
		t = lines(readText("/attach.txt"));
		for (int i = 0; i < t.length; i++)
		{
			int[] n = numbers(t[i]);
			if (n.length == 7)
			{
				for (int k = 0; k < 6; k++)
				{
					playerAttachments[n[0] * 6 + k] = (byte) n[k + 1];
				}
			}
		}
	}

	/**
	 * Each set is one PNG in /img, its frames side by side and of equal width.
	 */
	private static void loadImages()
	{
		tileImages = frames("tiles", 0);
		charImages = frames("player", 38);
		effectImages = new Image[] { image("post"), image("digits"), image("sign"), image("star") };
		bossFrames = frames("boss", 4);
		alphaFrames = frames("alpha", 9);
		goldFrames = frames("gold", 5);
		bubbleImages = frames("bubble", 5);
		buttonImages = frames("button", 8);
		bigImages = frames("shot", 2);
		bullets = frames("bullets", 8);
		enemyFrames = frames("block", 1);
		fountainFrames = frames("fountain", 4);
		ventFrames = frames("vent", 10);
		walkerFrames = frames("walker", 4);
		totemFrames = frames("totem", 3);
		bossPartFrames = frames("bossparts", 9);
		alphaIcons = frames("shot2", 4);
		puffFrames = frames("puff", 3);
		doorFrames = frames("door", 3);
		caveFrames = frames("cave", 3);
		alphaBanner = frames("banner", 1);
		jumperFrames = frames("jumper", 10);
		springImage = image("spring");
		springTopImage = image("springtop");
		hazardImage = image("hazard");
		markerImage = image("marker");
		sparkImages = frames("spark", 6);
		dustImages = frames("dust", 4);
		iconImages = frames("icons", 5);
	}

	private static Image image(String name)
	{
		try
		{
			return Image.createImage("/img/" + name + ".png");
		} catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * count 0 takes square frames.
	 */
	private static Image[] frames(String name, int count)
	{
		Image strip = image(name);
		int h = strip.getHeight();
		int w = count == 0 ? h : strip.getWidth() / count;
		Image[] a = new Image[strip.getWidth() / w];
		for (int i = 0; i < a.length; i++)
		{
			a[i] = Image.createImage(strip, i * w, 0, w, h, 0);
		}
		return a;
	}

	/**
	 * Progress: the unlocked levels and the score, in the record store "progress".
	 */
	private static void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < levelUnlocked.length; i++)
			{
				out.writeBoolean(levelUnlocked[i]);
			}
			out.writeInt(score);
			byte[] b = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("progress", true);
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(b, 0, b.length);
			} else
			{
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e)
		{
		}
	}

	private static void load()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("progress", true);
			if (rs.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int i = 0; i < levelUnlocked.length; i++)
				{
					levelUnlocked[i] = in.readBoolean();
				}
				score = in.readInt();
			}
			rs.closeRecordStore();
		} catch (Exception e)
		{
		}
	}
}
