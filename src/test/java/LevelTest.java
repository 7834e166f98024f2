import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shipped levels 12, 13, 14 and 21 with the rules Actor gives their tiles and actors, played in
 * the running game (GameTest's helpers: the level loads through changeLevel, keys go through the
 * emulator).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

	/** Dives from two tiles above the block at x, y until it has turned into after. */
	static void dive(int x, int y, int after) throws Exception {
		dive(x, y, () -> GameCanvas2.getTile(x, y) == after);
	}

	static void dive(int x, int y, BooleanSupplier hit) throws Exception {
		GameTest.drop(x, y - 2);
		Emulator.action(Canvas.DOWN);
		GameTest.waitFor("hit " + x + "," + y, hit);
	}

	/** The first live actor of a type in the level, or null. */
	static Actor find(int type) {
		for (int i = 0; i < GameCanvas2.player.sprites.size(); i++) {
			Actor a = (Actor) GameCanvas2.player.sprites.elementAt(i);
			if (a.type == type && a.active) {
				return a;
			}
		}
		return null;
	}

	/** Drops the player from a tile above the middle of a. */
	static Actor above(Actor a) {
		Actor p = GameTest.drop(0, 0);
		p.x = a.x + (a.width - p.width) / 2;
		p.y = a.y - a.height - 65536;
		return p;
	}

	/** Spins at the boss from just beside it until it has taken a hit. */
	static void hit(Actor boss) throws Exception {
		int left = Actor.spawnCount;
		for (int i = 0; Actor.spawnCount == left; i++) {
			assertTrue(i < 10);
			Actor p = GameTest.drop(0, 0);
			p.x = boss.x - 65536;
			p.y = boss.y - 30000;
			p.facing = 0;
			Emulator.action(Canvas.FIRE);
			Thread.sleep(300);
		}
	}

	/** Hits the boss of this type until it leaves. */
	static void beat(int type) throws Exception {
		GameTest.waitFor("boss " + type, () -> find(type) != null);
		Actor boss = find(type);
		while (Actor.spawnCount > 0) {
			hit(boss);
		}
		GameTest.waitFor("boss gone", () -> !boss.active);
	}

	@Test
	public void a_itemBlocksGiveTheirItemsAfterADive() throws Exception {
		Emulator.start();
		Emulator.action(Canvas.FIRE);
		GameTest.play(12);
		GameCanvas2.health = 1;
		int left = GameCanvas2.lives;
		int score = GameCanvas2.score;
		// 33 and 82 to 94 stand in a row; 87 to 89 only sparkle
		for (int x = 4; x < 18; x++) {
			dive(x, 7, 30);
		}
		dive(36, 4, 20);
		dive(37, 4, 20);
		// a spin takes the spin block beside the player
		GameCanvas2.setTile(3, 7, 96);
		GameTest.place(2).facing = 0;
		Emulator.action(Canvas.FIRE);
		GameTest.waitFor("spun", () -> GameCanvas2.getTile(3, 7) == 20);
		GameTest.waitFor("items", () -> GameCanvas2.lives == left + 2);
		assertEquals(score + 13, GameCanvas2.score);
		assertEquals(3, GameCanvas2.health);
		assertTrue(GameCanvas2.invincible);
	}

	@Test
	public void b_theChapterBlockCountsAndTheRestBlockPauses() throws Exception {
		GameTest.play(12);
		dive(19, 7, 30);
		assertEquals(1, GameCanvas2.chapter);
		dive(21, 7, 51);
		GameTest.waitFor("paused", () -> GameCanvas2.gameState == GameCanvas2.STATE_PAUSE);
		Emulator.action(Canvas.FIRE);
		assertEquals(GameCanvas2.STATE_PLAY, GameCanvas2.gameState);
	}

	@Test
	public void c_aSwitchPutsAStepThatMovesOnAndTheDroppingBlockDrops() throws Exception {
		GameTest.play(12);
		dive(31, 7, () -> GameCanvas2.getTile(33, 6) == 64);
		dive(33, 6, 0);
		assertEquals(64, GameCanvas2.getTile(35, 5));
		int score = GameCanvas2.score;
		dive(27, 3, 20);
		assertEquals(score + 1, GameCanvas2.score);
		int x = 26;
		while (GameCanvas2.getTile(x, 5) != 55) {
			assertTrue(++x <= 28);
		}
	}

	@Test
	public void d_creaturesWalkTurnAndMeetStompsAndSpins() throws Exception {
		GameTest.play(13);
		Actor walker = find(10);
		Actor vent = find(12);
		Actor crawler = find(11);
		// the walker turns at the marker in column 13, the crawler at the wall in column 32
		GameTest.waitFor("walker turns", () -> walker.facing == 1);
		assertTrue(walker.x + walker.width < 13 << 16);
		above(walker);
		GameTest.waitFor("stomped", () -> walker.state == 10);
		above(vent);
		GameTest.waitFor("flattened", () -> vent.timer > 0 && vent.height == 1);
		Thread.sleep(300);
		assertEquals(3, GameCanvas2.health);
		// the crawler cannot be stomped, only spun at
		GameTest.drop(21, 7);
		GameTest.waitFor("crawler turns", () -> crawler.state == 15);
		above(crawler);
		GameTest.waitFor("hurt", () -> GameCanvas2.health == 2);
		GameTest.waitFor("hurt ends", () -> GameCanvas2.player.state != 12);
		Actor p = GameTest.drop(0, 0);
		p.x = crawler.x - 65536;
		p.y = crawler.y;
		p.facing = 0;
		Emulator.action(Canvas.FIRE);
		GameTest.waitFor("spun", () -> crawler.state == 10);
	}

	@Test
	public void d2_aSpinInEvenStepsStrikesWhenItsTimerLandsOnTheMiddle() throws Exception {
		GameTest.play(13);
		Actor crawler = find(11);
		Actor p = new Actor((byte) 1, crawler.x - 65536, crawler.y, GameCanvas2.player.width, GameCanvas2.player.height, 1, true);
		p.sprites = GameCanvas2.player.sprites;
		p.grounded = true;
		p.state = 5;
		p.timer = 350;
		// seven steps of 25 ms take the timer to exactly 175
		for (int i = 0; i < 7; i++) {
			p.tick(25);
		}
		assertEquals(10, crawler.state);
	}

	@Test
	public void e_lavaLetsThePlayerFallThrough() throws Exception {
		Actor p = GameTest.play(13);
		int left = GameCanvas2.lives;
		GameTest.drop(19, 5);
		GameTest.waitFor("in the lava", () -> p.state == 12 && !p.collidable);
		GameTest.waitFor("restarted", () -> GameCanvas2.player != p && GameCanvas2.lives == left - 1);
	}

	@Test
	public void f_theSpringThrowsThePlayerUpToTheLedge() throws Exception {
		GameTest.play(12);
		GameTest.drop(40, 6).x += 16384;
		GameTest.waitFor("on the ledge", () -> GameCanvas2.player.grounded && GameCanvas2.player.y >> 16 == 3);
	}

	@Test
	public void g_theReleasedRunnerTakesThePlayerToTheExit() throws Exception {
		GameTest.play(13);
		GameCanvas2.levelUnlocked[14] = false;
		GameCanvas2.player.facing = 0;
		dive(40, 7, 30);
		GameTest.waitFor("runner", () -> GameCanvas2.autoPilot);
		GameTest.waitFor("hub", () -> GameCanvas2.currentLevel == 666);
		assertTrue(GameCanvas2.levelUnlocked[14]);
	}

	@Test
	public void h_theLeapingBossAndTheOneItCallsInAreBeatenAndLeaveTheExit() throws Exception {
		GameTest.play(14);
		beat(23);
		beat(25);
		GameTest.drop(18, 8);
		GameTest.waitFor("hub", () -> GameCanvas2.currentLevel == 666);
		assertTrue(GameCanvas2.levelUnlocked[21]);
	}

	@Test
	public void i_doorFifteenLeadsToTheBossWithStalactites() throws Exception {
		// the door of level 21, opened by level 14
		GameTest.play(666);
		GameTest.drop(32, 5).x += 16384;
		GameTest.waitFor("level 21", () -> GameCanvas2.currentLevel == 21);
		GameTest.waitFor("boss", () -> find(24) != null);
		hit(find(24));
		// after its leap to the other side, stalactites fall in columns 10 to 17 and leave blocks
		for (int i = 0; !stalactiteBlock(); i++) {
			assertTrue(i < 1000);
			Thread.sleep(20);
		}
		beat(24);
		GameTest.waitFor("next boss", () -> find(25) != null);
	}

	@Test
	public void j_upInTheAirGlidesAndTheFountainLiftsTheGlider() throws Exception {
		GameTest.play(12);
		Actor p = GameTest.drop(42, 2);
		p.x += 16384;
		Emulator.action(Canvas.UP);
		assertTrue(Actor.mounted);
		GameTest.waitFor("lifted", () -> p.vy < 0);
	}

	static boolean stalactiteBlock() {
		for (int x = 9; x < 18; x++) {
			for (int y = 0; y < 11; y++) {
				if (GameCanvas2.getTile(x, y) == 5) {
					return true;
				}
			}
		}
		return false;
	}
}
