/*
 * Drives the running game end to end: Emulator sends key events to the canvas, while the tests set
 * GameCanvas2 and Actor statics directly and poll them back. Positions are 16.16 fixed point, so a
 * tile column is x >> 16 and 65536 is one tile. The tests run in name order and share one game.
 * The first test starts the emulator and opens the hub, and each later test begins with play,
 * which loads a level and waits for the game loop to swap in a new player. Because the loop runs
 * on its own, most checks poll through waitFor rather than assert at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game as Main, GameCanvas2 and Actor join it: keys go through the emulator into the running
 * loop, and the state is read back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * Polls c every 20 ms and fails with what after 300 false checks, so a condition gets about
	 * six seconds plus the time spent evaluating it.
	 */
	static void waitFor(String what, BooleanSupplier c) throws Exception {
		for (int i = 0; !c.getAsBoolean(); i++) {
			assertTrue(what, i < 300);
			Thread.sleep(20);
		}
	}

	/** Loads a level through changeLevel and waits until the loop has made it. */
	static Actor play(int level) throws Exception {
		// Both the new player and the level number are awaited: reloading the level already shown
		// leaves currentLevel unchanged, so only the replaced player proves the load is done.
		Actor old = GameCanvas2.player;
		GameCanvas2.changeLevel(level, -1);
		waitFor("level " + level, () -> GameCanvas2.player != old && GameCanvas2.currentLevel == level);
		// Waiting for the landing makes tests start from a grounded player, which matters because
		// a key such as DOWN gives a different state in the air (see b).
		waitFor("on the ground", () -> GameCanvas2.player.grounded);
		return GameCanvas2.player;
	}

	/** Drops the player at tile x with its feet at height y (in tiles). */
	static Actor drop(int x, int y) {
		Actor p = GameCanvas2.player;
		// Tile units shift into fixed point, so tile 2 becomes 131072. Velocities are cleared and
		// grounded is reset so the loop's own collision decides the landing.
		p.x = x << 16;
		p.y = y << 16;
		p.vx = 0;
		p.vy = 0;
		p.grounded = false;
		return p;
	}

	/** Puts the player on the ground at tile x (row 7 of the shipped levels). */
	static Actor place(int x) throws Exception {
		Actor p = drop(x, 8);
		// Backing off one unit from (8 << 16) keeps the feet just above that row boundary, so the
		// player settles there instead of falling from higher.
		p.y--;
		waitFor("on the ground", () -> p.grounded);
		return p;
	}

	static void hold(int action, long ms) throws Exception {
		// The key code comes from the current canvas's mapping of the game action, so the test
		// follows whatever key the emulated device assigns to it.
		int code = ((Canvas) Emulator.current()).getKeyCode(action);
		Emulator.display().keyPressed(code);
		Thread.sleep(ms);
		Emulator.display().keyReleased(code);
		Thread.sleep(60);
	}

	@Test
	public void a_startsAtTheTitleAndFireOpensTheHub() throws Exception {
		// Starts the emulator once for the whole class; every later test here reuses the game left
		// running.
		Emulator.start();
		assertEquals(GameCanvas2.STATE_TITLE, GameCanvas2.gameState);
		assertEquals(256, ParticleSystem.sineTable[64]);
		Emulator.action(Canvas.FIRE);
		// Fire on the title enters level 666, which these tests treat as the hub.
		waitFor("hub", () -> GameCanvas2.currentLevel == 666 && GameCanvas2.gameState == GameCanvas2.STATE_PLAY);
		assertEquals(3, GameCanvas2.lives);
	}

	@Test
	public void b_keysRunJumpSpinDiveAndKick() throws Exception {
		Actor p = place(2);
		hold(Canvas.RIGHT, 500);
		// Worked bound: 2 << 16 is 131072, so the player must pass 151072, about 0.3 tile after
		// 500 ms of running right.
		assertTrue("ran " + p.x, p.x > (2 << 16) + 20000);
		Emulator.action(Canvas.FIRE);
		// There is no wait here, so the spin state has to be set by the key handling itself and
		// not by a later frame.
		assertEquals(5, p.state);
		waitFor("spin ends", () -> p.state != 5);
		Emulator.action(Canvas.DOWN);
		// DOWN on the ground gives state 14, awaited below as the kick; the same key in the air
		// gives 13 further down.
		assertEquals(14, p.state);
		waitFor("kick ends", () -> p.state == 0);
		Emulator.action(Canvas.UP);
		// place left the feet at (8 << 16) - 1 = 524287, so the jump must have lifted them by more
		// than 20000 units.
		assertTrue("jumped " + p.y, p.y < (8 << 16) - 1 - 20000);
		drop(2, 3);
		Emulator.action(Canvas.DOWN);
		assertEquals(13, p.state);
		// The dive is checked by its speed as well: vy must exceed 600 straight after the key.
		assertTrue("dives " + p.vy, p.vy > 600);
		waitFor("landed", () -> p.grounded);
	}

	@Test
	public void c_aDiveBreaksACoinBlockAndScores() throws Exception {
		play(11);
		// Feet at row 4 over column 5 make the dive strike the block at (5, 7). That block becomes
		// tile 20, the score rises by exactly one and the chain starts at 1.
		drop(5, 4);
		int score = GameCanvas2.score;
		Emulator.action(Canvas.DOWN);
		waitFor("block broken", () -> GameCanvas2.getTile(5, 7) == 20);
		assertEquals(score + 1, GameCanvas2.score);
		assertEquals(1, GameCanvas2.chainCount);
	}

	@Test
	public void d_spikesHurtAndAFallRestartsAtTheCheckpoint() throws Exception {
		Actor p = play(11);
		// the checkpoint block, dived on
		drop(27, 4);
		Emulator.action(Canvas.DOWN);
		waitFor("checkpoint", () -> GameCanvas2.checkpointSet);
		// A 300 ms run right from column 21 must reach the spikes: health falls from 3 to 2 rather
		// than a life being lost.
		place(21);
		hold(Canvas.RIGHT, 300);
		waitFor("hurt", () -> GameCanvas2.health == 2);
		int lives = GameCanvas2.lives;
		// This fall costs a life; the restart builds a new player, so the new player object
		// together with the lower lives count marks it.
		drop(16, 8);
		waitFor("restarted", () -> GameCanvas2.player != p && GameCanvas2.lives == lives - 1);
		assertEquals(11, GameCanvas2.currentLevel);
		// The restart uses the checkpoint: column 27, the block there shown as tile 28, and full
		// health again.
		assertEquals(27, GameCanvas2.player.x >> 16);
		assertEquals(28, GameCanvas2.getTile(27, 7));
		assertEquals(3, GameCanvas2.health);
	}

	@Test
	public void d2_aDeathWithoutLivesLeftEndsTheGameInTheHub() throws Exception {
		play(11);
		// With one life left the same fall ends the game: lives are refilled to 3, the checkpoint
		// is cleared and play returns to the hub.
		GameCanvas2.lives = 1;
		drop(16, 8);
		waitFor("hub", () -> GameCanvas2.currentLevel == 666);
		assertEquals(3, GameCanvas2.lives);
		assertFalse(GameCanvas2.checkpointSet);
	}

	@Test
	public void e_aKickSendsAShotBackWhileWithoutItTheShotHurts() throws Exception {
		Actor p = play(11);
		// Facing 0 turns the player toward the shot, which is spawned 8192 units (an eighth of a
		// tile) right of it and moves left at -2000.
		place(13).facing = 0;
		int down = ((Canvas) Emulator.current()).getKeyCode(Canvas.DOWN);
		// DOWN is held by hand so the kick is still active when the shot arrives, and it is
		// released only after 150 ms.
		Emulator.display().keyPressed(down);
		GameCanvas2.spawnParticle((byte) 8, p.x + p.width + 8192, p.y - 30000, -2000, 0);
		Thread.sleep(150);
		Emulator.display().keyReleased(down);
		// Unchanged health shows the kick sent the shot away. The second shot comes with no key
		// held and must cost one health.
		assertEquals(3, GameCanvas2.health);
		waitFor("kick ends", () -> p.state == 0);
		GameCanvas2.spawnParticle((byte) 8, p.x + p.width + 8192, p.y - 30000, -2000, 0);
		waitFor("hurt", () -> GameCanvas2.health == 2);
	}

	@Test
	public void f_theExitFinishesTheLevelAndTheHubOpensTheNextDoor() throws Exception {
		play(11);
		// Cleared first, so the check after the ride proves that the exit unlocked level 12.
		GameCanvas2.levelUnlocked[12] = false;
		place(59);
		// Slot 4 gets a counting player; MenuTest.started counts across the whole run and must
		// read 1 here.
		MenuTest.fakeSfx(4);
		hold(Canvas.RIGHT, 600);
		Actor old = GameCanvas2.player;
		waitFor("boarded", () -> GameCanvas2.exitBoarded);
		waitFor("hub", () -> GameCanvas2.player != old && GameCanvas2.currentLevel == 666);
		assertEquals("the ride's sound starts once", 1, MenuTest.started);
		assertTrue(GameCanvas2.levelUnlocked[12]);
		// the player comes out of door 11
		Actor p = GameCanvas2.player;
		assertTrue(Math.abs((p.x >> 16) - 15) <= 1);
		waitFor("out of the door", () -> p.alive && p.grounded);
		waitFor("camera on the player", () -> GameCanvas2.scrollX >> 16 > 300);
		// a new start reads the progress back
		GameCanvas2.levelUnlocked[12] = false;
		// Constructing GameCanvas2 again must restore the flag that was cleared just above, so the
		// unlock was kept somewhere other than this static array.
		new GameCanvas2();
		assertTrue(GameCanvas2.levelUnlocked[12]);
	}

	@Test
	public void f2_musicOffFadesToAPauseAndOnFadesBackIn() throws Exception {
		play(666);
		// Starting from the hub music at volume 100 gives the fade a known top.
		waitFor("full volume", () -> volume() == 100);
		// a track player that keeps its calls and the levels it is set to
		List<Object> calls = new Vector<>();
		java.lang.reflect.Field music = SoundCanvas.class.getDeclaredField("bgmPlayer");
		music.setAccessible(true);
		// The proxy logs each call by method name, or by its level for setLevel. getControl hands
		// back the proxy itself so volume changes are logged too, getState reports STARTED, and
		// int methods answer 0.
		music.set(null, Proxy.newProxyInstance(GameTest.class.getClassLoader(), new Class[] { Player.class, VolumeControl.class },
				(p, m, a) -> {
					calls.add(m.getName().equals("setLevel") ? a[0] : m.getName());
					return m.getName().equals("getControl") ? p : m.getName().equals("getState") ? (Object) Player.STARTED
							: m.getReturnType() == int.class ? (Object) 0 : null;
				}));
		// Setting bgmVolume[0] directly switches the music off. The loop must step the level down
		// through 50 and 10 before stop, and never close the player, so the track is paused rather
		// than released.
		GameCanvas2.bgmVolume[0] = 0;
		waitFor("paused", () -> calls.contains("stop"));
		assertTrue("faded " + calls, calls.contains(50) && calls.contains(10));
		assertFalse(calls.contains("close"));
		GameCanvas2.bgmVolume[0] = 1;
		// Once music is back on, a start must follow the stop and musicVolume must return to 100.
		waitFor("back at full volume", () -> calls.lastIndexOf("start") > calls.indexOf("stop") && volume() == 100);
	}

	static int volume() {
		// Reflection errors are rethrown unchecked so volume() can sit inside BooleanSupplier
		// lambdas, which cannot throw checked exceptions.
		try {
			return (Integer) MenuTest.field(SoundCanvas.class, "musicVolume", null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void g_aDoorTakesThePlayerIntoItsLevel() throws Exception {
		play(666);
		// A quarter tile (16384) right of column 15 at row 5 is where the player touches the door
		// that leads to level 11.
		drop(15, 5).x += 16384;
		waitFor("level 11", () -> GameCanvas2.currentLevel == 11);
	}

	@Test
	public void g2_afterTouchingATypeTwentySixThePlayerWalksOnByItself() throws Exception {
		play(11);
		Actor p = place(13);
		p.facing = 0;
		// The sprite is placed on the player's own tile (13, 7) so it is touched at once.
		GameCanvas2.spawnSprite(6912, 13, 7, 0, 0);
		waitFor("autopilot", () -> GameCanvas2.autoPilot);
		waitFor("walks on", () -> p.x > 14 << 16);
	}

	@Test
	public void h_theMovedBonusTileGoesWhenItsTimeRunsOut() throws Exception {
		play(11);
		// Tile 60 is set at (30, 5) through setSelectedTile; the tile must clear and bonusTimer
		// must read 0 once its time has run out.
		GameCanvas2.setSelectedTile(30, 5, 60);
		assertEquals(60, GameCanvas2.getTile(30, 5));
		waitFor("bonus gone", () -> GameCanvas2.getTile(30, 5) == 0);
		assertEquals(0, GameCanvas2.bonusTimer);
	}
}
