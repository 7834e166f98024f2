/*
 * Walks the game's menus through key presses, with each test starting where the previous one
 * stopped, because JUnit runs them in name order on one emulator. The order is title help, more
 * games and community, then start and pause, settings from the pause menu, back to the title, and
 * exit last. Before the tests run, the MicroEmulator in MIDletBridge is wrapped in a proxy. The
 * proxy logs platformRequest, notifyDestroyed and destroyMIDletContext into calls and forwards
 * everything else, so opening a URL or ending the MIDlet leaves the emulator running. field,
 * choose and fakeSfx reach private Widget and SoundCanvas state by reflection, and GameTest reuses
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The title, settings, help, community, more games, pause and exit menus as GameCanvas2 builds them
 * with Widget, driven by keys through the emulator. The emulator's platformRequest and
 * notifyDestroyed are recorded instead of run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * A Vector, whose methods are synchronized, because entries are added on the game's side while
	 * the tests poll it (see z).
	 */
	static final List<String> calls = new Vector<>();
	/**
	 * Counts starts of the players fakeSfx installs; it is never reset, so the assertions read
	 * running totals.
	 */
	static int started;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		MicroEmulator real = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MenuTest.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (p, m, a) -> {
					String name = m.getName();
					// Only these three calls are intercepted. platformRequest answers false, the
					// MIDP value for a request that needs no exit first, and the other two return
					// nothing.
					if (name.equals("platformRequest") || name.equals("notifyDestroyed") || name.equals("destroyMIDletContext")) {
						calls.add(name + " " + a[0]);
						return name.equals("platformRequest") ? Boolean.FALSE : null;
					}
					// Every other call goes unchanged to the saved real emulator.
					return m.invoke(real, a);
				}));
	}

	/**
	 * Reads a declared field by reflection; pass null as o for a static field.
	 */
	static Object field(Class<?> c, String name, Object o) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}


	/** Moves the focus of the current list down to item index and presses fire. */
	static void choose(int index) throws Exception {
		// Element 1 of Widget.current's private state array is read as the focused item. Each DOWN
		// moves the focus, and ten presses that don't reach index fail the test.
		for (int i = 0; ((int[]) field(Widget.class, "state", Widget.current))[1] != index; i++) {
			assertTrue("item " + index, i < 10);
			Emulator.action(Canvas.DOWN);
		}
		Emulator.action(Canvas.FIRE);
	}

	/** Puts a player that counts its starts into a sound effect slot. */
	static void fakeSfx(int slot) throws Exception {
		((Player[]) field(SoundCanvas.class, "sfxPlayers", null))[slot] = (Player) Proxy.newProxyInstance(
				MenuTest.class.getClassLoader(), new Class[] { Player.class }, (p, m, a) -> {
					if (m.getName().equals("start")) {
						started++;
					}
					// Gives 0 for int or long results, because a null there could not be unboxed;
					// every other call gets null.
					return m.getReturnType() == int.class ? 0 : m.getReturnType() == long.class ? 0L : null;
				});
	}

	@Test
	public void a_helpIsAPopupThatScrolls() throws Exception {
		// Item 2 of the title list opens help.
		choose(2);
		assertTrue(Widget.popupVisible);
		for (int i = 0; i < 3; i++) {
			Emulator.action(Canvas.DOWN);
		}
		Emulator.action(Canvas.UP);
		// Three steps down and one step up leave the scroll position at 2.
		assertEquals(2, field(Widget.class, "scrollPos", null));
		Emulator.action(Canvas.FIRE);
		assertTrue(!Widget.popupVisible);
	}

	@Test
	public void b_moreGamesOpensTheUrlOfTheJad() throws Exception {
		choose(4);
		// remove(0) also empties calls, which z relies on when it checks that nothing was
		// recorded.
		assertEquals("platformRequest http://localhost:" + Emulator.port + "/more", calls.remove(0));
	}

	@Test
	public void c_communityComesBackToTheTitle() throws Exception {
		Widget title = Widget.current;
		choose(3);
		GameTest.waitFor("community", () -> Emulator.current() instanceof ScreenManager);
		// Key code -7 takes the community screen back to Main.canvas, with the same title widget
		// still current.
		Emulator.key(-7);
		GameTest.waitFor("back", () -> Emulator.current() == Main.canvas);
		assertEquals(GameCanvas2.STATE_TITLE, GameCanvas2.gameState);
		assertSame(title, Widget.current);
	}

	@Test
	public void d_startThenPauseResumesBySelectOrBack() throws Exception {
		choose(0);
		GameTest.waitFor("play", () -> GameCanvas2.gameState == GameCanvas2.STATE_PLAY);
		// -6 pauses; further down, -7 both pauses and resumes.
		Emulator.key(-6);
		assertEquals(GameCanvas2.STATE_PAUSE, GameCanvas2.gameState);
		// the score line is passed over, so fire takes the first item: resume
		Emulator.action(Canvas.FIRE);
		assertEquals(GameCanvas2.STATE_PLAY, GameCanvas2.gameState);
		Emulator.key(-7);
		assertEquals(GameCanvas2.STATE_PAUSE, GameCanvas2.gameState);
		Emulator.key(-7);
		assertEquals(GameCanvas2.STATE_PLAY, GameCanvas2.gameState);
	}

	@Test
	public void e_settingsToggleWhatIsPlayedThenBackAndToTheTitle() throws Exception {
		// The game started in d, and its music must exist before the settings can turn it off.
		GameTest.waitFor("hub music", () -> {
			try {
				return field(SoundCanvas.class, "bgmPlayer", null) != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Emulator.key(-7);
		Widget pause = Widget.current;
		choose(2);
		assertNotSame(pause, Widget.current);
		choose(1);
		// Turning music off through the menu sets bgmVolume[0] to 0 and drops the player entirely.
		assertEquals(0, GameCanvas2.bgmVolume[0]);
		assertNull(field(SoundCanvas.class, "bgmPlayer", null));
		choose(1);
		GameTest.waitFor("music again", () -> {
			try {
				Player p = (Player) field(SoundCanvas.class, "bgmPlayer", null);
				return p != null && p.getState() == Player.STARTED;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		fakeSfx(0);
		SoundCanvas.playSfx(0);
		assertEquals(1, started);
		choose(0);
		assertEquals(0, GameCanvas2.sfxEnabled[0]);
		assertNull(((Player[]) field(SoundCanvas.class, "sfxPlayers", null))[0]);
		// A fresh fake is needed because switching effects off left slot 0 empty.
		fakeSfx(0);
		// With effects off this play is not counted: started is still 1 at the check after the
		// exclusive-music case.
		SoundCanvas.playSfx(0);
		choose(0);
		fakeSfx(0);
		// with exclusive music on, effects are left out while the music plays
		choose(2);
		SoundCanvas.playSfx(0);
		assertEquals(1, started);
		// With exclusive music off again, the effect plays and started reaches 2.
		choose(2);
		SoundCanvas.playSfx(0);
		assertEquals(2, started);
		Emulator.key(-7);
		// Back returns to the very same pause widget; item 3 then leaves for the title, which has
		// a new widget.
		assertSame(pause, Widget.current);
		choose(3);
		assertEquals(GameCanvas2.STATE_TITLE, GameCanvas2.gameState);
		assertNotSame(pause, Widget.current);
	}

	@Test
	public void z_exitAsksAndYesEndsTheMidlet() throws Exception {
		// On the title the back key opens the exit popup; RIGHT and then fire pick the other
		// button and close the popup with nothing logged.
		Emulator.key(-7);
		assertTrue(Widget.popupVisible);
		Emulator.action(Canvas.RIGHT);
		Emulator.action(Canvas.FIRE);
		assertTrue(!Widget.popupVisible);
		assertTrue(calls.isEmpty());
		// Item 5 of the title list opens the same question.
		choose(5);
		assertTrue(Widget.popupVisible);
		// pressed only: the emulator forgets the destroyed MIDlet, so there is nobody to release to
		Emulator.display().keyPressed(((Canvas) Emulator.current()).getKeyCode(Canvas.FIRE));
		GameTest.waitFor("destroyed", () -> !calls.isEmpty());
		assertTrue(calls.get(0).startsWith("notifyDestroyed"));
	}
}
