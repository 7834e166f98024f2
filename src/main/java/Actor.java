/*
 * Models the game's objects, each behaving by its numeric type, with position, size and velocity
 * in 16.16 fixed point: 65536 units make one tile and one tile is 32 screen pixels. Each frame,
 * step runs the per-type behaviour against GameCanvas2.player. tick calls move, then applies
 * hazard tiles, timers, the spin hit and a state derived from motion. move applies drag and
 * gravity, then sweeps through tiles and the shared sprites list one tile at a time, while
 * collideWith resolves contact with another actor and paint dispatches to a per-type drawer
 * reading the same timer, state and facing fields. Static fields such as mounted, flashTimer,
 * spawnCount and the leap target are shared by every instance, so one actor's changes are seen by
 * all others.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * y is the bottom edge and x the left edge: the code takes the top as y - height and the right as
 * x + width. The screen fields hold the same box in pixels, 32 per tile.
 */
public final class Actor {
	/**
	 * Chosen in the constructor but rewritten at run time by type 20 when it lands, so every
	 * switch on type sees the new value from then on.
	 */
	public byte type;

	/**
	 * Codes seen in the code: tick derives 0, 1 or 4 from motion, die sets 10 and the actor is
	 * deactivated once timer reaches zero, knockBack sets 12, and 5 is an attack or leap whose
	 * length the timer counts.
	 */
	public byte state;
	/**
	 * 0 faces positive x and 1 negative x. move overwrites it from the sign of horizontal motion,
	 * and many formulas use it as a number, such as 800 - 1600 * facing giving +800 or -800.
	 */
	public byte facing;
	/**
	 * Static, so it is one flag for the whole game: set when a type 4 actor captures a rider,
	 * cleared by knockBack at zero health and by type 16 contact, and reset from
	 * GameCanvas2.exitBoarded when type 1 lands outside state 13.
	 */
	public static boolean mounted = false;

	/**
	 * Milliseconds, counted up or down with a per-type meaning; types 14 and 15 hold a level
	 * number here instead, passed to changeLevel and drawn as digits by paintDoor.
	 */
	public long timer;
	/**
	 * The y before the current sweep; move compares it with the new y to tell a landing from above
	 * apart from passing a one-way tile or sprite from below.
	 */
	private int prevY;

	// positions and sizes are 16.16 fixed point
	public int x;
	public int y;
	public int width;
	public int height;
	/**
	 * Cached pixel coordinates computed as value << 5 >> 16, that is value * 32 / 65536; x =
	 * 196608 (three tiles) gives 96. Code that moves an actor refreshes them, since most painting
	 * draws from them.
	 */
	public int screenX;
	public int screenY;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Extra horizontal speed added to vx in move; it decays by the same drag as vx and is cleared
	 * when a wall is hit.
	 */
	private int kickX;
	/**
	 * vx is applied as elapsedDelta * vx >> 4, so 1600 moves 100 units per ms; vy is applied as
	 * elapsedDelta * vy with no shift, and gravity adds 1 per ms. Negative vy is upward.
	 */
	public int vx;
	public int vy;
	/**
	 * Set by move whenever the actor changed position; an actor standing on this one as its
	 * platform loses grounded when it sees this true, so its gravity resumes.
	 */
	private boolean moved;

	/**
	 * active gates step, move and collideWith; alive gates paint. Dying enemies clear both once
	 * their timer runs out.
	 */
	public boolean active;
	public boolean alive;

	public boolean grounded;
	/**
	 * Set when the last horizontal sweep hit a solid tile; walking types 10, 11 and 18 read it to
	 * turn around.
	 */
	private boolean blocked;
	/**
	 * 16.16 restitution: a bounce turns vy into -vy * bounce >> 16, so 32768 halves the speed.
	 * Types 14 and 15 read it as a flag that pushes the rider out sideways.
	 */
	public int bounce;
	/**
	 * Bounces left before a landing stops the actor; starts at 7, or 0 for types 23 to 25, and
	 * type 25 reuses it as the index into patrolX and patrolY.
	 */
	private int bounces;
	/**
	 * -1 marks an actor others can stand on, with per-type effects in move; otherwise it sets the
	 * ratio by which a rising actor pushes this one up, so it must then not be 0.
	 */
	public int weight;
	/**
	 * When false, move skips all tile and sprite tests and just integrates position.
	 */
	public boolean collidable;
	/**
	 * Actor list scanned by move for standing and pushing and by tick for the spin hit; tick reads
	 * it without a null check, while move tolerates null.
	 */
	public Vector sprites;

	/**
	 * Actor carried by a type 4, 14 or 15 actor; step draws it toward this actor's centre each
	 * frame.
	 */
	public Actor rider;
	/**
	 * Actor last stood on, set by the sprite landing search and cleared whenever vertical motion
	 * starts.
	 */
	private Actor platform;
	/**
	 * Created only for the types listed in the constructor's switch, and left null otherwise.
	 */
	private ParticleSystem animation;
	/**
	 * Scratch result of the downward sprite search in move: the sprite with the deepest overlap.
	 */
	private static Actor hitTarget;
	/**
	 * Static leap target in 16.16, written by leapTo and read by the boss leap state, so only one
	 * leap target exists at a time.
	 */
	private static int targetX = 0;
	private static int targetY = 0;
	/**
	 * Hits a boss can still take, shared by all boss actors and reset to 5 by each boss
	 * constructor; die counts it down.
	 */
	public static int spawnCount = 5;
	/**
	 * Milliseconds of the mount transition, kept in 0..200: tick raises it while mounted and
	 * lowers it otherwise, and paintPlayer draws a fixed frame until it settles at either end.
	 */
	public static long flashTimer = 0L;
	/**
	 * Actor spawned by the most recent hit on tile 100.
	 */
	public static Actor lastSpawned = null;
	/**
	 * Tile columns and rows that type 25 leaps to in turn, indexed by bounces modulo 6.
	 */
	private static int[] patrolX = {29, 26, 6, 3, 6, 26};
	private static int[] patrolY = {11, 6, 6, 11, 6, 6};
	/**
	 * Screen size in 16.16 tile units, pixels << 16 / 32; a 240 pixel wide screen gives 491520,
	 * 7.5 tiles. resizeView must recompute both after the screen size changes, as paint culls with
	 * them.
	 */
	private static int viewHalfW = (GameCanvas2.screenWidth << 16) / 32;
	private static int viewHalfH = (GameCanvas2.screenHeight << 16) / 32;
	/**
	 * Frame index of each body segment for types 18 (A) and 11 (B), drawn from the last entry to
	 * the first by paint.
	 */
	private static int[] frameSetA = {3, 1, 0, 0, 0};
	private static int[] frameSetB = {3, 0, 0, 0, 0};
	/**
	 * Per-frame scale of the wave offset and per-frame horizontal nudge in pixels for the
	 * segmented drawing in paint; both are indexed by the final frame number.
	 */
	private static int[] shadowWeights = {2, 1, 1, 1, 2, 1, 1, 1};
	private static int[] frameOffsets = {0, 4, 4, -5, 0, -4, -4, 5};

	/**
	 * Fields set before the switch are defaults that some types override; the screen fields are
	 * derived last from the given x, y, width and height.
	 */
	public Actor(byte type, int x, int y, int width, int height, int weight, boolean collidable) {
		this.state = 0;
		this.facing = 0;
		
		this.timer = 0L;
		
		this.moved = false;
		
		this.active = true;
		this.alive = true;
		
		this.grounded = false;
		this.blocked = false;
		
		this.bounces = 7;
		
		this.rider = null;
		this.platform = null;
		
		this.type = type;
		
		// Only these types get a ParticleSystem; its images come from GameCanvas2 as they stand
		// now, so those arrays must be loaded before such an actor is built.
		switch (type) {
			default:
				break;
			case 12:
			case 6:
				this.animation = new ParticleSystem(10, 8, 0, 20);
				this.animation.images = GameCanvas2.bossFrames;
				break;
			case 4:
				this.animation = new ParticleSystem(9, 8, 0, 20);
				this.animation.images = GameCanvas2.alphaFrames;
				break;
			case 17:
				this.animation = new ParticleSystem(13, 10, 0, 40);
				// The image set is picked from gameState at construction time only.
				this.animation.images = (GameCanvas2.gameState == 0) ? GameCanvas2.goldFrames : GameCanvas2.bubbleImages;
				break;
			case 16:
				this.animation = new ParticleSystem(12, 9, 0, 20);
				this.animation.images = GameCanvas2.buttonImages;
				break;
			case 23:
			case 24:
			case 25:
				this.animation = new ParticleSystem(10, 6, 0, 10);
				this.animation.images = GameCanvas2.bossFrames;
				// Each boss resets the shared hit counter, and with no bounces it lands dead on
				// every leap.
				spawnCount = 5;
				this.bounces = 0;
				break;
		}
		this.x = x;
		// prevY starts equal to y, so the first sweep sees no row change.
		this.prevY = y;
		this.y = y;
		this.width = width;
		this.height = height;
		this.screenX = x << 5 >> 16;
		this.screenY = y << 5 >> 16;
		this.screenWidth = (byte) (width << 5 >> 16);
		this.screenHeight = (byte) (height << 5 >> 16);
		this.weight = weight;
		this.collidable = collidable;
	}

	/**
	 * Lifts the player while they are above this actor and inside a cone that widens by dist /
	 * spreadDivisor on each side. The lift falls linearly from 4800 at dist 0 to 0 at reach -
	 * 1 tiles plus 8192; for example, with reach 10, a dist of 299008 gives 2400. The
	 * sine term adds to it, and an upward-moving player gets less.
	 */
	private void boostPlayer(long elapsedDelta, int verticalOffset, int reach, int spreadDivisor, int maxForce) {
		// No lift once health has reached zero.
		if (GameCanvas2.health <= 0) {
			return;
		}
		
		// Vertical distance between the player's feet and a point one tile below this actor's top,
		// made positive when the player is below it.
		int dist = GameCanvas2.player.y - (this.y - this.height + 65536);
		if (dist < 0) {
			dist = -dist;
		}
		
		// verticalOffset is the caller's player.y - y, possibly shifted; with it plus height at
		// most 0 the player's feet are at or above this actor's top.
		if (verticalOffset + this.height <= 0) {
			
			if (dist < reach * 65536 + 8192) {
				
				// The cone widens with distance: at dist 5 tiles and spreadDivisor 5 it reaches
				// one tile past each side. The lift also needs the shared mounted flag.
				if (GameCanvas2.player.x + GameCanvas2.player.width > this.x - dist / spreadDivisor &&
					GameCanvas2.player.x < this.x + this.width + dist / spreadDivisor &&
					Actor.mounted) {
					
					// Sine looked up from startTime / 16 in a 256 entry table, scaled by 256 and
					// forced to be at most 0, so it only shortens dist and pulses the lift upward.
					int sine = ParticleSystem.sineTable[(int) GameCanvas2.startTime >> 4 & 0xFF] << 8;
					if (sine > 0) {
						sine = -sine;
					}
					
					long force = 4800L - (dist + sine) * 4800L / (65536 * (reach - 1) + 8192);
					
					// An upward-moving player (vy < 0) gets vy * 16 taken off the force.
					if (GameCanvas2.player.vy < 0) {
						force += GameCanvas2.player.vy << 4;
					}
					
					if (force > maxForce) {
						force = maxForce;
					}
					
					if (force > 0L) {
						// Force is scaled per 80 ms: force 2400 over 40 ms takes 150 * 40 / 80 =
						// 75 from vy.
						GameCanvas2.player.vy = (int) (GameCanvas2.player.vy - force / 16L * elapsedDelta / 80L);
					}
				}
			}
		}
	}

	/**
	 * Starts a straight-line leap at speed 1600 toward tile (x, y), storing the target in the
	 * shared targetX and targetY and entering state 5, where step stops it once x passes the
	 * target. vy is the slope times 1600 shifted by 4 to match how move applies vy: from tile (10,
	 * 8) to (13, 4), vx = 1600 and vy = -(1600 * 262144 / 196608) >> 4 = -2133 >> 4 = -134.
	 */
	private void leapTo(int x, int y) {
		targetX = x << 16;
		targetY = y << 16;
		this.facing = (byte) ((targetX > this.x) ? 0 : 1);
		
		// Avoids a zero divisor below when the actor already stands on the target column, where
		// facing has come out as 1.
		if (this.x == targetX) {
			--targetX;
		}
		
		if (this.facing == 1) {
			this.vx = -1600;
			this.vy = -(1600 * (this.y - targetY) / (this.x - targetX)) >> 4;
		} else {
			this.vx = 1600;
			this.vy = -(1600 * (this.y - targetY) / (targetX - this.x)) >> 4;
		}
		this.state = (byte) 5;
	}

	/**
	 * Runs one frame of type-specific behaviour. Distances run from this actor to
	 * GameCanvas2.player, centre to centre horizontally and feet to feet vertically; types not
	 * listed do nothing. Nothing follows the switch, so an early return has the same effect as a
	 * break.
	 */
	public final void step(long elapsedDelta) {
		if (!this.active) {
			return;
		}
		
		int xDist = GameCanvas2.player.x + GameCanvas2.player.width / 2 - (this.x + this.width / 2);
		int absXDist = xDist;
		int yDist = GameCanvas2.player.y - this.y;
		int absYDist = yDist;
		
		if (absXDist < 0) {
			absXDist = -absXDist;
		}
		if (absYDist < 0) {
			absYDist = -absYDist;
		}
		
		switch (this.type) {
			
		default:
			break;
			
		case 3:
			if (absXDist > 458752) {
				return; //if too far
			}
					
			GameCanvas2.hintLabel = (int) this.timer;
			// Pulls the camera a quarter of the way from the view centre toward this actor:
			// scrollX counts pixels times 65536, so adding half the screen and dividing by 32
			// gives the view centre in 16.16 tile units.
			GameCanvas2.cameraOffset = ((GameCanvas2.scrollX + (GameCanvas2.screenWidth << 15)) / 32 - this.x) / 4;
			GameCanvas2.cameraFocusY = this.y;
			
			break;
			
		case 4:
			// Runs the emitter only near the view: its left edge minus 6 tiles left of the view's
			// right edge, and its right edge plus 2 tiles right of the view's left edge, compared
			// after scaling by 32 into scrollX units.
			if (this.x - 393216 << 5 < GameCanvas2.scrollX + (GameCanvas2.screenWidth << 16) &&
				this.x + this.width + 393216 / 3 << 5 > GameCanvas2.scrollX) {
					
					// Counts up and emits once per 500 ms, subtracting rather than resetting so
					// the remainder carries over and the rate does not drift.
					this.timer += elapsedDelta;
					if (this.timer > 500L) {
						this.animation.emit(1, this.x + this.width / 2, this.y, 32768, 0, 0, 0, 1536, 0, 5000, 500, 0, 3);
						this.timer -= 500L;
					}
					this.animation.update(elapsedDelta);
			}
					
			if (this.rider == null) {
				
				// Captures the player within one tile horizontally, at or above this actor's feet
				// and within 4 tiles vertically; from then on the else branch keeps lifting the
				// rider.
				if (absXDist < 65536 && GameCanvas2.player.y <= this.y &&
					absYDist < 262144) {
					
					this.rider = GameCanvas2.player;
					GameCanvas2.exitBoarded = true;
					Actor.mounted = true;
					this.rider.state = (byte) 4;
					this.rider.grounded = false;
					GameCanvas2.soundCue = true;
				}
			} else {
				
				this.rider.grounded = false;
				GameCanvas2.soundCue = true;
				
				// Closes elapsedDelta / 500 of the gap to this actor's centre per step; at 50 ms
				// that is a tenth.
				int distance = this.rider.x + this.rider.width / 2 - (this.x + this.width / 2);
				this.rider.x = (int) (this.rider.x - distance * elapsedDelta / 500L);
				
				// Damps the rider's horizontal speed to 4/5 each step.
				this.rider.vx = (this.rider.vx << 2) / 5;
				int ridingHeight = this.rider.y - this.y + this.height;
				
				if (ridingHeight < 0) {
					ridingHeight = -ridingHeight;
				}
				
				// Lift falls linearly over 9 tiles, then clamps to 1500..7000: a rider 4.5 tiles
				// away gets 4800 - 294912 * 4800 / 589824 = 2400.
				long ridingPull = 4800L - ridingHeight * 4800L / 589824L;
				if (this.rider.vy < 0) {
					ridingPull = ridingPull + (this.rider.vy << 4);
				}
				
				if (ridingPull > 7000L) {
					ridingPull = 7000L;
				}
				if (ridingPull < 1500L) {
					ridingPull = 1500L;
				}
				
				if (ridingPull > 0L) {
					this.rider.vy = (int) (this.rider.vy - ridingPull / 16L * elapsedDelta / 80L);
				}
				
				// Leaving through the top of the map unlocks the current level and changes level.
				if (this.rider.y < 0) {
					GameCanvas2.unlockLevel(GameCanvas2.currentLevel);
					GameCanvas2.changeLevel(-1, GameCanvas2.currentLevel);
				}
			}
					
			break;
			
		case 5:
			
			// The timer counts down, clamped at 0. The attack fires its projectile on the step
			// that crosses 1800 ms, 600 ms after the 2400 ms attack starts, from the front edge at
			// 3/5 of the height above the feet.
			if (this.timer > 0L) {
				long origTimer = this.timer;
				
				this.timer -= elapsedDelta;
				if (this.timer < 0L) {
					this.timer = 0L;
				}
				
				if (this.state == 5 && origTimer > 1800L && this.timer <= 1800L) {
					GameCanvas2.spawnParticle((byte) 8, this.x + ((this.facing == 1) ? 0 : this.width), this.y - this.height * 3 / 5, (this.facing == 1) ? -2000 : 2000, 0);
				}
			}
			// Dying (state 10) waits for the timer set by die, then deactivates.
			if (this.state == 10) {
				
				if (this.timer == 0L) {
					this.alive = false;
					this.active = false;
				}
				
			} else if (absXDist <= 675840 && absYDist <= 430080) {
				
				// Acts only within 10.3125 tiles horizontally and 6.5625 tiles vertically. It
				// faces the player except during an attack, which keeps its direction.
				if (this.state != 5)
					this.facing = (byte) ((xDist > 0) ? 0 : 1);
				
				if (this.grounded) {
					// Landing from a jump starts a 500 ms pause in state 1.
					if (this.state == 4) {
						this.timer = 500L;
						this.state = (byte) 1;
					}
					
					// After the pause it heads toward facing at 2000 and either attacks when
					// within 4.6875 by 1.875 tiles or jumps with vy -312.
					if (this.timer == 0L) {
						this.vx = 2000 - 4000 * this.facing;
						if (absXDist < 307200 && absYDist < 122880) {
							this.state = (byte) 5;
							this.timer = 2400L; 
							break;
						}
						this.state = (byte) 4;
						this.vy -= 312;
						this.grounded = false;
					}
				}
			}
			
			break;
			
		case 6:
			
			// Same view test as type 4 but with a 3 tile right margin; boosts with reach 10 tiles,
			// cone spread 1/5 and force cap 7500.
			if (this.x - 393216 << 5 < GameCanvas2.scrollX + (GameCanvas2.screenWidth << 16) &&
				this.x + this.width + 393216 / 2 << 5 > GameCanvas2.scrollX) {
				
				if (this.animation != null) {
					this.timer += elapsedDelta;
					
					if (this.timer > 500L) {
						this.animation.emit(1, this.x + this.width / 2, this.y - this.height, 32768, 0, 0, 0, 1536, 0, 5000, 500, 0, 0);
						this.timer -= 500L;
					}
					this.animation.update(elapsedDelta);
				}
				
				this.boostPlayer(elapsedDelta, yDist, 10, 5, 7500);
			}
			
			break;
			
		case 7:
			
			// Counts down the compression set when something lands on it; paintSpring draws from
			// this timer.
			if (this.timer > 0L) {
				this.timer -= elapsedDelta;
				if (this.timer <= 0L) {
					this.timer = 0L;
					return;
				}
			}
			
			break;
			
		case 16:
			// width must be at least one tile, since width >> 16 divides the intervals: a 3 tile
			// actor emits every 500 ms, and each wait adds 0..511 ms of jitter divided by 3.
			if (this.x - 327680 << 5 < GameCanvas2.scrollX + (GameCanvas2.screenWidth << 16) &&
				this.x + this.width + 131072 << 5 > GameCanvas2.scrollX) {
				
				if (this.animation != null) {
					this.timer += elapsedDelta;
					if (this.timer > 1500 / (this.width >> 16)) {
						
						this.animation.emit(1, this.x + this.width / 2, this.y + 32768 - this.height, (this.width - 16384) / 2, 0, 0, 0, 1536, 0, 5000, 0, 0, 0);
						this.timer -= (1500 + (ParticleSystem.random.nextInt() & 511)) / (this.width >> 16);
					}
					this.animation.update(elapsedDelta);
				}
				
				// The lift is measured from one tile lower, with reach 6, a wider cone and a cap
				// of 3000.
				this.boostPlayer(elapsedDelta, yDist - 65536, 6, 10, 3000);
			}
			
			break;
			
		case 12:
			if (this.x - 393216 << 5 < GameCanvas2.scrollX + (GameCanvas2.screenWidth << 16) &&
				this.x + this.width + 196608 << 5 > GameCanvas2.scrollX && this.animation != null) {
				
				// Uses the particle system's own time as the emission clock, since timer here
				// holds the fountain period.
				this.animation.time += elapsedDelta;
				if (this.animation.time > 500L) {
					this.animation.time -= 500L;
					// While the fountain runs it emits from the top; while walking and moving it
					// leaves bubbles at its feet.
					if (this.timer != 0L) {
						this.animation.emit(1, this.x + this.width / 2, this.y - this.height, 32768, 0, 0, 0, 1536, 0, 5000, 500, 0, 0);
					} else if (this.vx != 0) {
						GameCanvas2.bubbleEffects.emit(1, this.x + this.width / 2, this.y, this.width, 0, 0, -4096, 8192, 4096, 700, 300, 259, 0);
					}
				}
				this.animation.update(elapsedDelta);
			}
			
			// A non-zero timer, started at 10000 by a stomp in move, keeps it a fountain; on
			// expiry the height returns to 58982 (0.9 tile) and it walks from the next step. With
			// timer 0 on entry it falls through and walks as type 10.
			if (this.timer != 0L) {
				this.timer -= elapsedDelta;
				if (this.timer <= 0L) {
					this.timer = 0L;
					this.height = 58982;
					this.screenHeight = this.height << 5 >> 16;
				}
				this.boostPlayer(elapsedDelta, yDist - 10, 10, 5, 7500);
				break;
			}
			// otherwise walks like type 10
			
		case 10:
			
			if (this.timer > 0L) {
				this.timer -= elapsedDelta;
				if (this.timer < 0L) {
					this.timer = 0L;
				}
			}
			if (this.state == 10) {
					
				if (this.timer == 0L) {
					this.alive = false;
					this.active = false;
				}
				
			} else if (absXDist <= 675840 && absYDist <= 430080) {
					
				if (this.grounded) { //on the ground
					// Row holding the feet; the probe sits 4096 units (1/16 tile) past the leading
					// edge.
					int footRow = this.y - 10 >> 16;
					
					int aheadX = (this.facing == 1) ? (this.x - 4096) : (this.x + 4096 + this.width);
					aheadX >>= 16;
					
					int belowFlags = GameCanvas2.getTileFlags(aheadX, footRow + 1);
					int aheadFlags = GameCanvas2.getTileFlags(aheadX, footRow);
					// Turns when the last sweep hit a wall, the tile ahead has flag 0x80000, or
					// the tile under the probe has neither the solid 0x100 nor the one-way 0x2000
					// flag, so it turns at ledges.
					if (this.blocked || (aheadFlags & 0x80000) != 0 || ((belowFlags & 0x100) == 0 && (belowFlags & 0x2000) == 0)) {
						this.vx = 0;
						this.facing = (byte) ((this.facing == 1) ? 0 : 1);
					}
					
					// Speed is reapplied on every grounded step, since move's drag lowers it.
					this.vx = 800 - 1600 * this.facing;
				}
			}
			
			break;
			
		case 11:
		case 18:
			
			// Dying wait: deactivates once the timer set by die runs out.
			if (this.state == 10 && this.timer > 0L) {
				
				this.timer -= elapsedDelta;
				
				if (this.timer <= 0L) {
					this.timer = 0L;
					this.alive = false;
					this.active = false;
				}
				
			} else if (this.state == 15) { //turning around
				// Turn pause: counts up to 2000 ms from the value set on stopping, then turns and
				// walks again.
				this.vx = 0;
				
				this.timer += elapsedDelta;
				if (this.timer >= 2000L) {
					this.facing = (byte) ((this.facing == 0) ? 1 : 0);
					this.timer = 0L;
					this.state = (byte) 1;
				}
				
			} else if (this.state == 5) {
				
				// Attack of 2400 ms: on crossing 1800 ms it fires the projectile from 2/5 of the
				// height above the feet and skips walking that step.
				int originalTimer = (int) this.timer;
				
				this.timer -= elapsedDelta;
				if (this.timer <= 0L) {
					this.timer = 0L;
					this.state = (byte) 1;
				}
				if (originalTimer > 1800 && this.timer <= 1800L) {
					
					GameCanvas2.spawnParticle((byte) 8, this.x + ((this.facing == 1) ? 0 : this.width), this.y - (this.height << 1) / 5, (this.facing == 1) ? -2000 : 2000, 0);
					break;
				}
			} else if (absXDist <= 675840 && absYDist <= 430080) {
				
				// Type 18 guard: with a non-zero timer and the player close behind, it stands and
				// counts up to 2000 ms before turning; with the player ahead it counts the timer
				// back down and skips walking for that step.
				if (this.type == 18 && this.timer != 0L && absXDist < 430080 && absYDist < 61440) {
					
					if ((xDist > 0 && this.facing != 0) || (xDist < 0 && this.facing != 1)) {
						this.vx = 0; 
						
						this.timer += elapsedDelta;
						if (this.timer < 2000L) {
							break;
						}
						this.facing = (byte) ((this.facing == 0) ? 1 : 0);
						this.timer = 0L;
					} else if (this.timer > 0L) {
						this.timer -= elapsedDelta;
						break;
					}
				}
				// Type 18 attacks when the player is within 4.6875 by 0.9375 tiles and on the side
				// it faces.
				if (this.type == 18 && absXDist < 307200 && absYDist < 61440) {
					if ((this.facing == 0 && this.x < GameCanvas2.player.x) || 
						(this.facing == 1 && this.x > GameCanvas2.player.x)) {
						
						this.state = (byte) 5; //spin
						this.timer = 2400L;
						break;
					}
				}
					
				this.vx = 800 - 1600 * this.facing;
					
				// Probes the floor under where the leading edge will be after adding vx as a
				// position offset.
				int testY = this.y - 10 >> 16;
					
				int testX = (this.facing == 1) ? (this.x + this.vx) : (this.x + this.vx + this.width);
				testX >>= 16;
					
				int flags = GameCanvas2.getTileFlags(testX, testY + 1);
				
				// keep walking while there is ground ahead
				if (!this.blocked && ((flags & 0x100) != 0 || (flags & 0x2000) != 0)) {
					break;
				}
				// No floor ahead or a wall: stop and enter the state 15 turn pause, counting from
				// 1 ms.
				this.vx = 0;
				this.blocked = false;
				this.timer = 1L;
				this.state = (byte) 15;
				return;
			}
			
			break;
			
		case 14:
		case 15:
			
			// Doors act only while carrying a rider, which move assigns when an actor lands fully
			// on a door with facing 1.
			if (this.rider == null) {
				break;
			}
			
			// A grounded rider is released and shown again.
			if (this.rider.grounded) {
				this.rider.alive = true;
				this.rider = null;
				this.bounce = 0;
				
				break;
			}
			
			// A non-zero bounce pushes the rider out at 2000.
			if (this.bounce != 0) {
				this.rider.vx = 2000;
				
				break;
			}
			
			// Draws the rider to the door's centre as type 4 does; once the rider's top sinks
			// below the door's y it is pinned there and the level changes to the number held in
			// timer.
			int distance = this.rider.x + this.rider.width / 2 - (this.x + this.width / 2);
			this.rider.x = (int) (this.rider.x - distance * elapsedDelta / 500L);
				
			this.rider.vx = (this.rider.vx << 2) / 5;
			if (this.rider.y - this.rider.height > this.y) {
				this.rider.y = this.y + this.rider.height;
				this.rider.vy = 0;
				
				GameCanvas2.unlockLevel(GameCanvas2.currentLevel);
				GameCanvas2.changeLevel((int) this.timer, -1);
			}
				
			break;
			
		case 17:
			// Emits every 400 ms while within 13 tiles left or 2 tiles right of the view.
			if (this.x - 851968 << 5 < GameCanvas2.scrollX + (GameCanvas2.screenWidth << 16) &&
				this.x + this.width + 131072 << 5 > GameCanvas2.scrollX) {
				this.timer += elapsedDelta;
				if (this.timer > 400L) {
					this.animation.emit(1, this.x + this.width / 2, this.y - this.height / 2, 0, 0, 0, 0, 0, 0, 7000, 500, 0, 0);
					this.timer -= 400L;
				}
				this.animation.update(elapsedDelta);
			}
				
			break;
			
		case 20: //turns into another type once it lands
			// Becomes another type on landing, chosen by state: 0 gives type 5 of 0.8 by 0.9
			// tiles, 1 gives type 10 of 1.6 by about 0.99 tiles, and any other gives type 26 with
			// a 1000 ms timer and the old size.
			if (this.grounded) {
				
				if (this.state == 0) {
					this.type = (byte) 5;
					this.width = 52428;
					this.height = 58982;
				} else if (this.state == 1) {
					this.type = (byte) 10;
					this.width = 104857;
					this.height = 64880;
				} else {
					this.type = (byte) 26;
					this.timer = 1000L;
				}
				
				this.screenWidth = (byte) (this.width << 5 >> 16);
				this.screenHeight = (byte) (this.height << 5 >> 16);
			}
				
			break;
			
		case 21:
			// On landing writes tile 5 at its own tile and removes itself.
			if (this.grounded) {
				GameCanvas2.setTile(this.x >> 16, this.y >> 16, 5);
				this.alive = false;
				this.active = false;
			}
			
			break;
			
		case 23:
		case 24:
		case 25:
			//boss
			
			this.animation.update(elapsedDelta);
			
			// The boss timer is decremented without a clamp, so it can go negative; the phase code
			// below acts at timer <= 0.
			this.timer -= elapsedDelta;
			
			// Shot speed from the player's offset: 5 tiles to the right gives 327680 / 160 = 2048.
			int speedX = xDist / 160;
			
			switch (this.state) {
			
			case 2: //grinding hand
				// Within 6 tiles, two particles per expired phase, the second with up to 499 extra
				// speed either way, since % can return a negative value.
				if (absXDist < 393216 && this.timer <= 0L) {
					GameCanvas2.spawnParticle((byte) 19, this.x + this.width / 2, this.y - this.height / 4, speedX << 1, 3000);
					int spread = ParticleSystem.random.nextInt() % 500;
					GameCanvas2.spawnParticle((byte) 19, this.x + this.width / 2, this.y - this.height / 4, (speedX << 1) + spread, 3000);
				}
				
				break;
			
			case 3: //shooting arrows
				// Within 5 tiles, spawns sprite code 6400 with index 0 or 1, then moves it onto
				// the boss and gives it a slight upward speed and the shot speed.
				if (absXDist < 327680 && this.timer <= 0L) {
					int arrowIndex = (ParticleSystem.random.nextInt() & 65535) % 2;
					Actor arrow = GameCanvas2.spawnSprite(6400, this.x >> 16, this.y >> 16, arrowIndex, 0);
					arrow.x = this.x;
					arrow.y = this.y;
					arrow.screenX = this.x << 5 >> 16;
					arrow.screenY = this.y << 5 >> 16;
					arrow.vy = -200;
					arrow.vx = speedX;
				}
				
				break;
			
			case 4: //falling stalactites
				if (this.timer <= 0L) {
					// Drops objects across columns 10 to 17, stepping 1 to 3 columns each time
					// (nextInt() % 2 is -1, 0 or 1), each raised by 0 or 2 tiles and shifted
					// almost one tile left.
					int stalacTile = 10;
					while (stalacTile < 18) {
						Actor stalac = GameCanvas2.spawnSprite(6656, stalacTile, 0, 0, 0);
						stalac.y -= ParticleSystem.random.nextInt() & 131072;
						
						stalac.x -= 65535;
						stalac.screenX = stalac.x << 5 >> 16;
						stalacTile += ParticleSystem.random.nextInt() % 2 + 2;
					}
				}
				
				break;
			
			case 5: //leaping
				// More than one tile above the map top the boss is gone: it deactivates and spawns
				// the next object, at tile (11, 8) for types 23 and 24 and at (18, 10) with a
				// burst for type 25.
				if (this.y < -65536) {
					
					this.alive = false;
					this.active = false;
					
					if (this.type == 23 || this.type == 24) {
						GameCanvas2.spawnSprite(1792, 11, 8, 0, 0);
					} else if (this.type == 25) {
						GameCanvas2.spawnSprite(2560, 18, 10, 1, 0);
						
						GameCanvas2.coinEffects.emit(9, 1212416, 622592, 12288, 12288, 48, 48, 16, 16, 700, 300, 0, 9);
					}
				}
				
				// Holds the timer at 1 during the leap so the phase switch waits; crossing targetX
				// in the direction of travel stops the leap with timer 0, so the next phase is
				// chosen in this same step.
				this.timer = 1L;
				
				if (targetX <= this.x) { //stop once the leap target is reached
					if (this.facing == 0) {
						this.timer = 0L;
						this.vy = 0;
						this.vx = 0;
					}
				} else if (this.facing == 1) {
					this.timer = 0L;
					this.vy = 0;
					this.vx = 0;
				}
				
				break;
			}
			
			// Phase cycles: type 23 goes arrows, a 1000 ms pause, then a leap; type 24 alternates
			// a 2000 to 10191 ms pause with grinding, with stalactites after a leap; type 25
			// grinds and, from grinding, leaps to the next patrol point on a coin flip.
			if (this.timer <= 0L) {
				
				switch (this.type) {
				
				case 23:
					if (this.state == 1) {
						// sign is +1 or -1; an offset of 4 with sign -1 leaps to column 9, row 4.
						int sign = 1 - ((ParticleSystem.random.nextInt() & 1) << 1);
						int columnOffset = (ParticleSystem.random.nextInt() & 65535) % 5 + 2;
						this.leapTo(13 + columnOffset * sign, 4);
					} else if (this.state == 3) {
						this.timer = 1000L;
						
						this.state = (byte) 1;
					} else {
						this.state = (byte) 3; //switch to arrow state
						this.timer = 2000L;
					}
					
					break;
					
				case 24:
					if (this.state == 5) { //stalactites after the leap
						this.state = (byte) 4;
						this.timer = 1000L;
					} else if (this.state != 1) {
						this.state = (byte) 1;
						this.timer = (ParticleSystem.random.nextInt() & 8191) + 2000;
					} else {
						this.state = (byte) 2; //grinding hands state
						this.timer = 1000L;
					}
					
					break;
					
				case 25:
					if (this.state == 2) {
						int rand = ParticleSystem.random.nextInt() & 1;
						if (rand != 0) {
							this.leapTo(patrolX[this.bounces], patrolY[this.bounces]);
							this.bounces = (this.bounces + 1) % 6;
							
							break;
						}
					}
					
					this.state = (byte) 2; //grinding fist
					this.timer = 1000L;
					break;
					
				default:
					break;
				}
			}
			
			// Faces the player except mid-leap, where facing steers the stop test above.
			if (this.state != 5) { //update facing to point towards player
				this.facing = (this.x > GameCanvas2.player.x) ? (byte) 1 : (byte) 0;
			}
			
			break;
		}
	}

	/**
	 * Per-frame update: moves, applies hazard tile 95 and invincibility, clamps to the map, runs
	 * the timer and the shared mount transition, resolves the spin hit, then derives state from
	 * motion. Actors more than one tile past the map's right edge are frozen.
	 */
	public final void tick(long elapsedDelta) {
		
		if (this.x > GameCanvas2.mapWidth + 1 << 16) { //if past the right edge of the map
			return;
		}
		
		this.move(elapsedDelta); //update location
		
		// Any grounded actor passing through here ends the running chain.
		if (GameCanvas2.chainCount != 0 && this.grounded)
			GameCanvas2.chainCount = 0;
		
		// Hazard tile 95 beside the body in the feet row knocks it away at 3000; one under either
		// bottom corner keeps vx and bounces up. Skipped while invincible, at zero health or
		// already hurt (state 12).
		if (!GameCanvas2.invincible && GameCanvas2.health > 0 && this.state != 12) {
			
			if (GameCanvas2.getTile(this.x - 1 >> 16, this.y >> 16) == 95) {
				this.knockBack(3000, -208);
			} else if (GameCanvas2.getTile(this.x + this.width + 1 >> 16, this.y >> 16) == 95) {
				this.knockBack(-3000, -208);
			} else if (GameCanvas2.getTile(this.x - 1 >> 16, this.y + 1 >> 16) == 95 ||
				GameCanvas2.getTile(this.x + this.width + 1 >> 16, this.y + 1 >> 16) == 95) {
				this.knockBack(this.vx, -312);
			}
		}
		
		if (GameCanvas2.invincible) {
			// Ends invincibility once elapsedMillis passes invincibleUntil; until then emits a
			// particle every 80 ms through the shared frameTime accumulator.
			if (GameCanvas2.elapsedMillis > GameCanvas2.invincibleUntil) {
				GameCanvas2.invincible = false;
			} else {
				
				GameCanvas2.frameTime += elapsedDelta;
				if (GameCanvas2.frameTime > 80L) {
					GameCanvas2.frameTime -= 80L;
					GameCanvas2.coinEffects.emit(1, this.x + this.width / 2, this.y - this.height / 2, 0, 0, 0, 0, 75, 75, 1000, 200, 0, 9);
				}
			}
		}
		
		if (this.x < 0) {
			this.x = 0; //out of bounds
		}
		if (this.x + this.width > GameCanvas2.mapWidth << 16) {
			this.x = (GameCanvas2.mapWidth << 16) - this.width;
		}
		
		// origTimer keeps the value before this step so the spin check can fire on crossing 175
		// ms.
		long origTimer = this.timer;
		this.timer -= elapsedDelta;
		if (this.timer < 0L) {
			this.timer = 0L;
		}
		
		// While mounted, flashTimer climbs to 200 and clears isDead on arriving; otherwise it
		// falls back to 0.
		if (Actor.mounted) {
			if (Actor.flashTimer < 200L) {
				Actor.flashTimer += elapsedDelta;
				if (Actor.flashTimer >= 200L) {
					Actor.flashTimer = 200L;
					GameCanvas2.isDead = false;
				}
			}
		} else if (Actor.flashTimer > 0L) {
			Actor.flashTimer -= elapsedDelta;
			
			if (Actor.flashTimer < 0L) {
				Actor.flashTimer = 0L;
			}
		}
		
		if (this.state == 5) { //spin attack
			// Runs once, on the step where the timer reaches or passes 175 ms. The hit point is 0.9375
			// tiles ahead of the centre at mid height, with a 0.625 tile margin around each sprite.
			// sprites must be set before this actor reaches this branch.
			if (origTimer > 175L && this.timer <= 175L) {
				int spinX = (this.facing == 1) ? (this.x + this.width / 2 + -61440) : (this.x + this.width / 2 + 61440);
				
				spinX >>= 16;
				
				int spinY = this.y - this.height / 2 >> 16;
				
				int spinTile = GameCanvas2.getTile(spinX, spinY);
				if (spinTile == 96) {
					this.onTileHit(spinX, spinY, spinTile, 0);
				}
				// Scans from the end of the list and kills only the first match, then stops.
				int i = this.sprites.size() - 1;
				boolean inReach = false;
				while (i >= 0) {
					Actor s = (Actor) this.sprites.elementAt(i);
					
					int xRay = this.x + this.width / 2;
					xRay += ((this.facing == 1) ? -61440 : 61440);
					int yRay = this.y - this.height / 2;
					
					int rayWidth = 40960;
					
					inReach = (s.active && s.state != 10 &&
						xRay > s.x - rayWidth && xRay < s.x + s.width + rayWidth &&
						yRay > s.y - s.height - rayWidth && yRay < s.y + rayWidth);
					
					if (inReach) {
						s.die();
						break;
					}
					--i;
				}
				
			}
			
			// The spin holds until its timer reaches 0, then drops into the motion-derived state
			// below.
			if (this.timer != 0L) {
				return;
			}
			this.state = (byte) 1;
		}
		
		// These states keep themselves: 14 always, 12 while its timer runs, 13 until grounded.
		if (this.state == 14 || (this.state == 12 && this.timer > 0L) || (!this.grounded && this.state == 13)) {
			return;
		}
		
		// Otherwise the state follows motion: 4 for any vy, 1 when moving sideways, 0 at rest.
		if (this.vy != 0) {
			this.state = (byte) 4;
		} else if (this.vx != 0) {
			this.state = (byte) 1;
		} else {
			this.state = (byte) 0;
		}
	}

	/**
	 * Integrates one frame: drag, gravity, then a vertical and a horizontal sweep, each advancing
	 * at most one tile per iteration and testing every tile column or row the box spans, so fast
	 * motion cannot skip a tile. Tiles with flag 0x100 are solid, and 0x2000 is one-way from
	 * above; sprite tests use the sprites list.
	 */
	public final void move(long elapsedDelta) {
		int drag;
		
		if (!this.active || this.state == 10) {
			return;
		}
		
		this.moved = false;
		
		drag = 1;
		
		// Reads the platform's moved flag as left by its latest move call, so whether this rider
		// notices the platform's motion in this frame depends on update order.
		if (this.platform != null) {
			if (this.platform.moved) {
				this.grounded = false;
			}
		}
		
		// Types 22 and above skip drag and gravity. Drag is 1 per ms in the air and 4 on the
		// ground: a grounded vx of 800 over 50 ms drops to 600, and the clamps keep it from
		// crossing zero.
		if (this.type < 22) {
			if (this.grounded) {
				drag = 4;
			}
			
			if (this.vx < 0) { //horizontal drag
				this.vx = (int) (this.vx + drag * elapsedDelta);
				if (this.vx >= 0) {
					this.vx = 0;
				}
			} else if (this.vx > 0) {
				this.vx = (int) (this.vx - drag * elapsedDelta);
				if (this.vx <= 0) {
					this.vx = 0;
				}
			}
			if (this.kickX < 0) { //kick drag
				this.kickX = (int) (this.kickX + drag * elapsedDelta);
				if (this.kickX >= 0) {
					this.kickX = 0;
				}
			} else if (this.kickX > 0) {
				this.kickX = (int) (this.kickX - drag * elapsedDelta);
				if (this.kickX <= 0) {
					this.kickX = 0;
				}
			}
		}
		// Gravity applies only in the air or while moving sideways, so a resting actor's vy stays
		// 0, while a moving one re-tests the floor each frame and can walk off edges.
		if (this.type < 22 && (!this.grounded || this.vx + this.kickX != 0)) {
			
			// Type 1 falling while mounted gets a third of gravity and a cap of 125.
			if (this.type == 1 && Actor.mounted && this.state != 14 && this.vy > 0) {
				this.vy = (int) (this.vy + elapsedDelta / 3L);
				if (this.vy > 125) {
					this.vy = 125;
				}
			} else {
				this.vy = (int) (this.vy + elapsedDelta); //gravity
			}
		}
		if (!this.collidable) { //if not collidable, then just return now
			
			// Non-collidable actors move without tests; once below the map they are removed,
			// except types 1 and 16.
			this.y = (int) (this.y + elapsedDelta * this.vy);
			this.x = (int) (this.x + (elapsedDelta * this.vx >> 4));
			this.screenX = this.x << 5 >> 16;
			this.screenY = this.y << 5 >> 16;
			
			if (this.y > GameCanvas2.mapHeight << 16 && this.type != 1 && this.type != 16) {
				this.active = false;
				this.alive = false;
			}
			return;
		}
		if (this.vy != 0) {
			int landingSpeed = 0;
			this.moved = true;
			this.platform = null;
			// Destination for the whole frame; the loops below step toward it.
			int targetY = (int) (this.y + elapsedDelta * this.vy);
			
			boolean wasGrounded = this.grounded;
			this.grounded = false;
			
			if (this.vy > 0) {
				this.prevY = this.y;
				
				// move down one tile at a time, checking the row under the feet
				while (true) {
					this.y += 65536;
					if (this.y > targetY) {
						this.y = targetY;
					}
					int row = this.y >> 16;
					
					// Scans columns from the right edge leftward: the first lands on x + width -
					// 1, and the last is clamped to x and skipped if it repeats the previous
					// column. For x = 2.25 tiles and width 1.5 tiles, columns 3 then 2 are tested.
					int scanX = this.x + this.width + 65536 - 1;
					int lastScanX = scanX;
					
					while (true) {
						scanX -= 65536;
						if (scanX < this.x) {
							scanX = this.x;
							if (lastScanX >> 16 == scanX >> 16) {
								break;
							}
						}
						lastScanX = scanX;
						int flags = GameCanvas2.getTileFlags(scanX >> 16, row);
						boolean oneWay = (flags & 0x2000) != 0;
						// A one-way tile counts only when the feet have entered a new row since
						// prevY.
						if ((flags & 0x100) != 0 || oneWay && this.prevY >> 16 < this.y >> 16) {
							this.grounded = true;
							if (this.bounces > 0) {
								--this.bounces;
								this.vy = -this.vy * this.bounce >> 16;
							} else {
								landingSpeed = this.vy;
								this.vy = 0;
							}
							// Snaps to the last unit above the floor row, so y >> 16 is the row
							// above and y + 1 lies in the floor.
							this.y = (this.y & ~0xffff) - 1;
						}
						if (this.grounded || scanX <= this.x) {
							break;
						}
					}
					
					// Finds the sprite top the feet sank deepest into this step, among active
					// sprites spanning this actor horizontally.
					if (this.sprites != null) {
						hitTarget = null;
						int depth = 0;
						for (int index = this.sprites.size() - 1; index >= 0; --index) {
							Actor other = (Actor) this.sprites.elementAt(index);
							int overlap;
							if (other != this && other.active && this.prevY < this.y
								&& this.x + this.width > other.x && this.x < other.x + other.width
								&& (overlap = this.y - (other.y - other.height)) > 0 && overlap < other.height && overlap > depth) {
								
								// Sprites with weight -1 react by type, and passThrough skips them
								// as floors; sprites of any other weight are plain floors.
								if (other.weight == -1) {
									boolean passThrough;
									if (other.state == 10) {
										passThrough = true;
									} else {
										switch (other.type) {
										case 5:
										case 10:
											// Stomp: coming from at or above its top kills it and
											// bounces this actor up at -687; from the side or
											// below it is tested as a floor.
											if (this.prevY <= other.y - other.height) {
												if (other.state != 10) {
													hitTarget = null;
													this.grounded = false;
													this.prevY = this.y = other.y - other.height;
													this.vy = -687;
													other.die();
												}
												passThrough = true;
											} else {
												passThrough = false;
											}
											break;
										case 6:
											// Solid only when landed on from above; from below it
											// is skipped.
											if (this.prevY > other.y - other.height) {
												passThrough = true;
											} else {
												passThrough = false;
											}
											break;
										case 7:
											// Spring: from above it launches this actor at -729
											// and sets its 200 ms timer with a sound; it never
											// acts as a floor.
											if (this.prevY < other.y - other.height) {
												hitTarget = null;
												this.grounded = false;
												this.prevY = this.y = other.y - other.height;
												this.vy = -729;
												other.timer = 200L;
												SoundCanvas.playSfx(3);
											}
											passThrough = true;
											break;
										case 11:
										case 18:
											passThrough = true;
											break;
										case 12:
											// Landing on an idle one turns it into a fountain for
											// 10000 ms with height 1 unit, flips it and bounces
											// this actor at -208; otherwise it is tested as a
											// floor.
											if (other.timer == 0L && this.prevY <= other.y - other.height) {
												if (other.timer == 0L) {
													other.timer = 10000L;
													other.height = 1;
													other.screenHeight = other.height << 5 >> 16;
												}
												other.facing = (other.facing == 0) ? (byte) 1 : (byte) 0;
												this.prevY = this.y = other.y - other.height;
												this.vy = -208;
												passThrough = true;
											} else {
												passThrough = false;
											}
											break;
										case 14:
										case 15:
											// Landing fully within a door with facing 1 makes this
											// actor its rider: hidden, non-collidable and pulled
											// in by step. A partial landing or a door facing 0 is
											// a floor, and from below the door is skipped.
											if (this.prevY <= other.y - other.height) {
												if (this.x >= other.x && this.x + this.width <= other.x + other.width) {
													if (other.facing == 1) {
														GameCanvas2.soundCue = true;
														other.rider = this;
														this.alive = false;
														this.collidable = false;
														passThrough = true;
													} else {
														passThrough = false;
													}
												} else {
													passThrough = false;
												}
											} else {
												passThrough = true;
											}
											break;
										case 23:
										case 24:
										case 25:
										case 26:
											passThrough = true;
											break;
										default:
											passThrough = false;
											break;
										}
									}
									if (passThrough) {
										continue;
									}
								}
								depth = overlap;
								hitTarget = other;
							}
						}
						
						// Lifts out of the deepest overlap, then bounces or stops; type 2 also
						// loses vx on stopping.
						if (depth > 0) {
							this.platform = hitTarget;
							this.grounded = true;
							this.y -= depth;
							if (this.bounces > 0) {
								--this.bounces;
								this.vy = -this.vy * this.bounce >> 16;
							} else {
								this.vy = 0;
								if (this.type == 2) {
									this.vx = 0;
								}
							}
						}
					}
					
					// Keeps stepping until grounded or at the target.
					if (!this.grounded && this.y < targetY) {
						continue;
					}
					
					boolean dust = false;
					// First landing of type 1: in state 13 it strikes the first tile below with
					// flag 0x40000, probing under the centre, then 16128 units (about a quarter
					// tile) left, then right, passing the landing speed; otherwise it restores
					// mounted from exitBoarded. Dust shows only if no tile was struck and the drop
					// exceeded one unit.
					if (this.grounded && !wasGrounded && this.type == 1) {
						if (this.state == 13) {
							int offset = 0;
							dust = true;
							for (int probe = 0; probe < 3; probe++) {
								int tileX = this.x + this.width / 2 + offset >> 16;
								int tileY = (this.y >> 16) + 1;
								int tile = GameCanvas2.getTile(tileX, tileY);
								if ((GameCanvas2.tileFlags[tile] & 0x40000) != 0) {
									this.onTileHit(tileX, tileY, tile, landingSpeed);
									dust = false;
									break;
								}
								offset = (probe == 0) ? -16128 : 16128;
							}
						} else {
							dust = true;
							Actor.mounted = GameCanvas2.exitBoarded;
						}
					}
					
					if (dust && this.prevY < this.y - 1) {
						GameCanvas2.dropAnim.emit(5, this.x + this.width / 2, this.y, this.width / 4, 0, 0, 0, 10000, 1000, 400, 199, -300, 200);
					}
					this.screenY = this.y << 5 >> 16;
					break;
				}
			} else {
				this.moved = true;
				this.prevY = this.y;
				boolean hit = false;
				
				// move up one tile at a time, checking the row at the head
				while (true) {
					this.y -= 65536;
					if (this.y < targetY) {
						this.y = targetY;
					}
					// Row of the head; only solid tiles stop upward motion, so one-way tiles are
					// passed.
					int row = this.y - this.height >> 16;
					
					int scanX = this.x + this.width + 65536 - 1;
					int lastScanX = scanX;
					
					while (true) {
						scanX -= 65536;
						if (scanX < this.x) {
							scanX = this.x;
							if (lastScanX >> 16 == scanX >> 16) {
								break;
							}
						}
						lastScanX = scanX;
						if ((GameCanvas2.getTileFlags(scanX >> 16, row) & 0x100) != 0) {
							// Reflects vy plus 1, so a zero bounce still leaves a downward speed,
							// and puts the top one unit inside the row below the solid one.
							this.vy = (-this.vy * this.bounce >> 16) + 1;
							this.y = (this.y - this.height + 65536 & ~0xffff) + this.height + 1;
							hit = true;
						}
						if (hit || scanX <= this.x) {
							break;
						}
					}
					
					if (this.sprites != null) {
						int depth = 0;
						for (int index = this.sprites.size() - 1; index >= 0; --index) {
							Actor other = (Actor) this.sprites.elementAt(index);
							int overlap;
							// Active sprites without weight -1 that this actor rises into are
							// pushed up in proportion to its weight over theirs: weight 2 into
							// weight 1 over 50 ms adds -10000 to their vy. This actor then stops
							// against the deepest one.
							if (other != this && this.prevY > this.y && this.x + this.width > other.x
								&& other.active && this.x < other.x + other.width && other.weight != -1
								&& (overlap = other.y - (this.y - this.height)) > 0 && overlap < other.height && overlap > depth) {
								depth = overlap;
								hitTarget = other;
								// push the sprite above upwards by weight ratio
								other.vy = (int) (other.vy - elapsedDelta * 100L * this.weight / other.weight);
							}
						}
						
						if (depth > 0) {
							hit = true;
							this.y += depth;
							if (this.bounces > 0) {
								--this.bounces;
								this.vy = -this.vy * this.bounce >> 16;
							} else {
								this.vy = 0;
								if (this.type == 2) {
									this.vx = 0;
								}
							}
						}
					}
					
					if (!hit && this.y > targetY) {
						continue;
					}
					this.screenY = this.y << 5 >> 16;
					break;
				}
			}
		}
		
		// dx includes kickX, and the distance is elapsedDelta * dx >> 4: 800 over 50 ms moves 2500
		// units, about 0.04 tile. facing follows the direction here, overriding step.
		int dx = this.vx + this.kickX;
		if (dx != 0) {
			this.moved = true;
			int targetX = (int) (this.x + (elapsedDelta * dx >> 4));
			if (dx > 0) {
				this.blocked = false;
				this.facing = 0;
				
				while (true) {
					this.x += 65536;
					if (this.x > targetX) {
						this.x = targetX;
					}
					int column = this.x + this.width >> 16;
					
					// Scans rows of the leading column from the top down, first at y - height + 1
					// and last clamped to y, skipping a repeated row.
					int scanY = this.y - this.height - 65536 + 1;
					int lastScanY = scanY;
					
					while (true) {
						scanY += 65536;
						if (scanY > this.y) {
							scanY = this.y;
							if (lastScanY >> 16 == scanY >> 16) {
								break;
							}
						}
						lastScanY = scanY;
						if ((GameCanvas2.getTileFlags(column, scanY >> 16) & 0x100) != 0) {
							this.vx = -(this.vx * this.bounce) >> 16;
							this.kickX = 0;
							// Snaps so the right edge sits on the blocking column's left boundary,
							// and reflects vx by bounce.
							this.x = (this.x + this.width & ~0xffff) - this.width;
							this.blocked = true;
						}
						if (this.blocked || scanY >= this.y) {
							break;
						}
					}
					
					if (!this.blocked && this.x < targetX) {
						continue;
					}
					this.screenX = this.x << 5 >> 16;
					return;
				}
			}
			
			this.moved = true;
			this.blocked = false;
			this.facing = 1;
			
			while (true) {
				this.x -= 65536;
				if (this.x < targetX) {
					this.x = targetX;
				}
				int column = this.x >> 16;
				
				int scanY = this.y - this.height - 65536 + 1;
				int lastScanY = scanY;
				
				while (true) {
					scanY += 65536;
					if (scanY > this.y) {
						scanY = this.y;
						if (lastScanY >> 16 == scanY >> 16) {
							break;
						}
					}
					lastScanY = scanY;
					if ((GameCanvas2.getTileFlags(column, scanY >> 16) & 0x100) != 0) {
						this.vx = -(this.vx * this.bounce) >> 16;
						this.kickX = 0;
						// Snaps the left edge to the boundary just right of the blocking column.
						this.x = (this.x & ~0xffff) + 65536;
						this.blocked = true;
					}
					if (this.blocked || scanY >= this.y) {
						break;
					}
				}
				
				if (!this.blocked && this.x > targetX) {
					continue;
				}
				this.screenX = this.x << 5 >> 16;
				return;
			}
		}
	}

	/**
	 * Applies the effects of hitting a tile: scoring, pickups, tile moves and replacement through
	 * tileAfterHit. tile must be a valid index into tileAfterHit.
	 */
	private void onTileHit(int tileX, int tileY, int tile, int impact) {
		int sound = -1;
		// Tiles with flag 0x400000 advance chapter before anything else.
		if ((GameCanvas2.getTileFlags(tileX, tileY) & 0x400000) != 0) {
			++GameCanvas2.chapter;
		}

		// Outside the spin the hitter is knocked: tile 96 sets vy to half the impact, any other
		// tile launches it at -458.
		if (this.state != 5) {
			this.grounded = false;
			if (tile == 96) {
				this.vy = impact / 2;
			} else {
				this.vy = -458;
			}
		}

		boolean scored = false;
		boolean marked = false;
		int icon = -1;
		switch (tile) {
			case 55: {
				// Moves the tile two rows down to a nearby column: shift lies in -(n-1)..n-1 with
				// n = 2 + tileY / 20, so tileY 40 gives -3..3, and outside columns 5..15 the
				// opposite shift is used. It then scores like the cases below.
				int shift = ParticleSystem.random.nextInt() % (2 + tileY / 20);
				int dropX = tileX + shift;
				if (dropX < 5 || dropX > 15) {
					dropX = tileX - shift;
				}

				GameCanvas2.setTile(tileX, tileY, 20);
				GameCanvas2.setSelectedTile(dropX, tileY + 2, 55);
			}
			// fall-through
			case 5:
			case 25:
			case 26:
			case 96:
				scored = true;
				GameCanvas2.addScore(1);
				GameCanvas2.bubbleEffects.emit(4, (tileX << 16) + 32768, (tileY << 16) + 32768, 12288, 12288, 0, 0, 8192, 8192, 700, 300, 256, 0);
				break;
			// Records a checkpoint at this actor's position and at the tile.
			case 27:
				scored = true;
				GameCanvas2.checkpointSet = true;
				GameCanvas2.checkpointX = this.x;
				GameCanvas2.checkpointY = this.y;
				GameCanvas2.checkpointTileX = tileX;
				GameCanvas2.checkpointTileY = tileY;
				GameCanvas2.coinEffects.emit(9, (tileX << 16) + 32768, (tileY << 16) + 32768, 12288, 12288, 48, 48, 16, 16, 700, 300, 0, 9);
				marked = true;
				sound = 4;
				break;
			// 29, 32, 33, 34 and 81 set marked and fall into 86, 82, 83, 84 and 85 for the icon
			// and score.
			case 29:
				marked = true;
			case 86:
				icon = 0;
				scored = true;
				break;
			case 32:
				marked = true;
			case 82:
				icon = 1;
				scored = true;
				break;
			case 33:
				marked = true;
			case 83:
				icon = 2;
				scored = true;
				break;
			case 34:
				marked = true;
			case 84:
				icon = 3;
				scored = true;
				break;
			// 60 to 69 move the selected tile by a fixed offset, keeping the same tile id.
			case 60:
				GameCanvas2.setSelectedTile(tileX + 1, tileY, tile);
				break;
			case 61:
				GameCanvas2.setSelectedTile(tileX + 2, tileY, tile);
				break;
			case 62:
				GameCanvas2.setSelectedTile(tileX + 1, tileY + 1, tile);
				break;
			case 63:
				GameCanvas2.setSelectedTile(tileX + 2, tileY + 1, tile);
				break;
			case 64:
				GameCanvas2.setSelectedTile(tileX + 2, tileY - 1, tile);
				break;
			case 65:
				GameCanvas2.setSelectedTile(tileX - 1, tileY, tile);
				break;
			case 66:
				GameCanvas2.setSelectedTile(tileX - 2, tileY, tile);
				break;
			case 67:
				GameCanvas2.setSelectedTile(tileX - 1, tileY + 1, tile);
				break;
			case 68:
				GameCanvas2.setSelectedTile(tileX - 2, tileY + 1, tile);
				break;
			case 69:
				GameCanvas2.setSelectedTile(tileX - 2, tileY - 1, tile);
				break;
			case 81:
				marked = true;
			case 85:
				icon = 4;
				scored = true;
				break;
			case 90:
				icon = 0;
				marked = true;
				scored = true;
				break;
			case 91:
				icon = 1;
				marked = true;
				scored = true;
				break;
			case 92:
				icon = 2;
				marked = true;
				scored = true;
				break;
			case 93:
				icon = 3;
				marked = true;
				scored = true;
				break;
			case 94:
				icon = 4;
				marked = true;
				scored = true;
				break;
			case 100:
				lastSpawned = GameCanvas2.spawnSprite(6400, tileX << 16, tileY << 16, 3, 0);
				lastSpawned.x = tileX << 16;
				lastSpawned.y = tileY << 16;
				lastSpawned.screenX = lastSpawned.x << 5 >> 16;
				lastSpawned.screenY = lastSpawned.y << 5 >> 16;
				lastSpawned.vy = -200;
				lastSpawned.vx = 0;
				GameCanvas2.bubbleEffects.emit(4, (tileX << 16) + 32768, (tileY << 16) + 32768, 12288, 12288, 0, 0, 8192, 8192, 700, 300, 256, 0);
				break;
			default:
				// Any other tile first clears a pending selection, so the check below passes; 35
				// to 44 then place tile + 25 (60 to 69) at the same offset used by that tile's own
				// case above.
				if (GameCanvas2.bonusTimer != 0L) {
					GameCanvas2.removeSelectedTile();
					GameCanvas2.bonusTimer = 0L;
				}

				if (GameCanvas2.bonusTimer == 0L) {
					switch (tile) {
						case 35:
							GameCanvas2.setSelectedTile(tileX + 1, tileY, tile + 25);
							marked = true;
							break;
						case 36:
							GameCanvas2.setSelectedTile(tileX + 2, tileY, tile + 25);
							marked = true;
							break;
						case 37:
							GameCanvas2.setSelectedTile(tileX + 1, tileY + 1, tile + 25);
							marked = true;
							break;
						case 38:
							GameCanvas2.setSelectedTile(tileX + 2, tileY + 1, tile + 25);
							marked = true;
							break;
						case 39:
							GameCanvas2.setSelectedTile(tileX + 2, tileY - 1, tile + 25);
							marked = true;
							break;
						case 40:
							GameCanvas2.setSelectedTile(tileX - 1, tileY, tile + 25);
							marked = true;
							break;
						case 41:
							GameCanvas2.setSelectedTile(tileX - 2, tileY, tile + 25);
							marked = true;
							break;
						case 42:
							GameCanvas2.setSelectedTile(tileX - 1, tileY + 1, tile + 25);
							marked = true;
							break;
						case 43:
							GameCanvas2.setSelectedTile(tileX - 2, tileY + 1, tile + 25);
							marked = true;
							break;
						case 44:
							GameCanvas2.setSelectedTile(tileX - 2, tileY - 1, tile + 25);
							marked = true;
							break;
						default:
							break;
					}
				}
				break;
		}
		// Tiles 81 to 94 also burst bubbles.
		if (tile > 80 && tile < 95) {
			GameCanvas2.bubbleEffects.emit(4, (tileX << 16) + 32768, (tileY << 16) + 32768, 12288, 12288, 0, 0, 8192, 8192, 700, 300, 256, 0);
		}

		if (icon != -1) {
			GameCanvas2.bonusIcons.emit(1, (tileX << 16) + 32768, (tileY << 16) + 32768, 0, 0, 0, 0, 0, 0, 1300, 0, icon, 0);
			GameCanvas2.coinEffects.emit(9, (tileX << 16) + 32768, (tileY << 16) + 32768, 12288, 12288, 48, 48, 16, 16, 700, 300, 0, 9);
		}

		if (marked) {
			GameCanvas2.flashTile = tileY * GameCanvas2.mapWidth + tileX;
			GameCanvas2.flashUntil = GameCanvas2.startTime + 250L;
		}

		if (scored) {
			int previousCount = GameCanvas2.chainCount;
			// Every fifth consecutive score shows a label: going from 4 to 5 gives bonus 1, and 9
			// to 10 gives 2. tick resets the count on any grounded step.
			int bonus = ++GameCanvas2.chainCount / 5;
			if (previousCount / 5 != bonus) {
				GameCanvas2.chainLabels.emit(1, (tileX << 16) + 32768, (tileY << 16) + 32768, 0, 0, 0, 0, 0, 0, 2000, 0, bonus, 0);
			}

			if (GameCanvas2.bestChain < GameCanvas2.chainCount) {
				GameCanvas2.bestChain = GameCanvas2.chainCount;
			}
		}

		// tileAfterHit gives the tile left behind, with 0 meaning no change; 50 and 51 also set
		// flags and pick sound 4.
		byte replacement = GameCanvas2.tileAfterHit[tile];
		if (replacement != 0) {
			GameCanvas2.setTile(tileX, tileY, replacement);
			if (replacement == 50) {
				GameCanvas2.autoSave = true;
				sound = 4;
			}

			if (replacement == 51) {
				GameCanvas2.allowPause = true;
				sound = 4;
			}
		}

		// Default sound is 0, or 1 when an icon was shown.
		if (sound == -1) {
			sound = (icon == -1) ? 0 : 1;
		}
		SoundCanvas.playSfx(sound);
	}

	/**
	 * Adds delta to vx and clamps only on the side it moved toward: vx 1000 with delta -300 and
	 * min -1200 gives 700, and a negative delta leaves a vx above max alone.
	 */
	public final void accelerate(int delta, int min, int max) {
		this.vx += delta;
		if (delta < 0) {
			if (this.vx < min) {
				this.vx = min;
				return;
			}
		} else if (this.vx > max) {
			this.vx = max;
		}
	}

	/**
	 * Reacts to a fatal hit by type; types not listed ignore it.
	 */
	public final void die() {
		switch (this.type) {
		case 1:
			GameCanvas2.gameOver = true;
			// Level 666 costs no life; lives never go below -1, and with lives left the same level
			// restarts.
			if (GameCanvas2.currentLevel != 666) {
				GameCanvas2.lives--;
			}
	
			if (GameCanvas2.lives < -1) {
				GameCanvas2.lives = -1;
			}
	
			GameCanvas2.soundCue = true;
			if (GameCanvas2.lives > 0) {
				GameCanvas2.changeLevel(GameCanvas2.currentLevel, -1);
				return;
			}
			GameCanvas2.changeLevel(-1, GameCanvas2.currentLevel);
			return;
		case 5:
		case 10:
		case 11:
		case 18:
			// Enemies enter state 10 for 600 ms, which step counts down before deactivating them
			// and paintPuff draws.
			this.state = (byte) 10;
			this.timer = 600L;
			GameCanvas2.bonusIcons.emit(1, this.x + this.width / 2, this.y - this.height / 2, 0, 0, 0, 0, 0, 0, 1300, 0, 0, 0);
			SoundCanvas.playSfx(2);
			return;
		case 12:
			// Type 12 only turns around.
			this.facing = (this.facing == 1) ? (byte) 0 : (byte) 1;
			break;
		case 23:
		case 24:
		case 25:
			// Bosses spend one hit from the shared spawnCount. The last hit leaps 10 tiles right
			// and 10 up, off the top where step removes it; otherwise type 24 leaps to column 18
			// when left of 13 tiles and to 6 otherwise, and the others hop one tile up and left.
			// With no hits left nothing happens.
			if (spawnCount > 0) {
				--spawnCount;
				this.animation.emit(5, this.x + this.width / 2, this.y - this.height / 2, 0, 0, 0, 0, 75, 75, 1000, 200, 0, 0);
				if (spawnCount == 0) {
					this.leapTo((this.x >> 16) + 10, (this.y >> 16) - 10);
					return;
				}
				if (this.type == 24) {
					this.leapTo(this.x < 851968 ? 18 : 6, 3);
					return;
				}
				this.leapTo((this.x >> 16) - 1, (this.y >> 16) - 1);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Applies this actor's contact effect to other when their boxes overlap, with y as the bottom
	 * edges. For damaging types, other is knocked back in this actor's facing direction unless
	 * already hurt, and while invincibility is on this actor dies instead.
	 */
	public final void collideWith(Actor other) {
		if (!this.active || this.state == 10) {
			return;
		}

		if (other.x + other.width > this.x && other.x < this.x + this.width && other.y > this.y - this.height && other.y - other.height < this.y) {
			switch (this.type) {
				case 5:
				case 10:
				case 11:
				case 18:
				case 21:
					break;
				case 8:
				case 19:
					// Projectiles vanish on any contact; only an undeflected one goes on to
					// damage.
					this.active = false;
					this.alive = false;
					// deflected when the player spins into it, or while the player is invincible
					if ((other.state == 14 || GameCanvas2.invincible) && (other.facing == 0 && this.vx < 0 || other.facing == 1 && this.vx > 0)) {
						int hitX = this.x + (this.facing == 1 ? this.width / 3 : this.width - this.width / 3);
						if (this.type == 8) {
							GameCanvas2.deflectSparks.emit(4, hitX, this.y - this.width / 2, 0, 0, -this.vx, 0, 500, 500, 1200, 300, 0, 0);
							return;
						}
						GameCanvas2.coinEffects.emit(5, hitX, this.y - this.width / 2, 0, 0, 0, 0, 150, 150, 1200, 300, 0, 9);
						return;
					}
					break;
				case 12:
					// Harmless while its fountain timer runs.
					if (this.timer != 0L) {
						return;
					}
					break;
				case 16:
					// Feet more than one tile below its top put other in state 12 for 10000 ms,
					// non-collidable and unmounted, without touching health.
					if (other.y > this.y - this.height + 65536) {
						GameCanvas2.soundCue = true;
						other.state = (byte) 12;
						other.timer = 10000L;
						other.collidable = false;
						mounted = false;
					}
					return;
				case 26:
					// Touching it sets GameCanvas2.autoPilot and nothing else.
					GameCanvas2.autoPilot = true;
					return;
				default:
					return;
			}

			if (GameCanvas2.invincible) {
				this.die();
				return;
			}

			if (other.state != 12) {
				other.knockBack(this.facing == 0 ? 3000 : -3000, -312);
			}
		}
	}

	/**
	 * Hurts this actor: state 12 for 1000 ms with the given speed, and one health lost. Only
	 * reaching exactly 0 makes it fall through the map for 10000 ms with no collisions and ends
	 * mounting.
	 */
	private void knockBack(int vx, int vy) {
		this.state = (byte) 12;
		this.timer = 1000L;
		this.vx = vx;
		this.vy = vy;
		if (--GameCanvas2.health == 0) {
			this.timer = 10000L;
			this.collidable = false;
			this.grounded = false;
			mounted = false;
		}
	}

	/**
	 * Must run after GameCanvas2.screenWidth or screenHeight change, since paint culls with these
	 * cached values.
	 */
	public static void resizeView() {
		viewHalfW = (GameCanvas2.screenWidth << 16) / 32;
		viewHalfH = (GameCanvas2.screenHeight << 16) / 32;
	}

	/**
	 * Culls against the view in 16.16 units, scrollX / 32, then draws by type with MIDP anchors:
	 * 33 is bottom-centre, 3 centre, 36 bottom-left, 40 bottom-right, 20 top-left and 17
	 * top-centre.
	 */
	public final void paint(Graphics graphics) {
		if (!this.alive) {
			return;
		}

		int viewLeft = GameCanvas2.scrollX / 32;
		int viewRight = viewLeft + viewHalfW;
		// Types 4, 6, 12 and 16 get a horizontal-only test widened by one width on each side;
		// types 14 and 15 get one extra tile left, right and below.
		if (this.type != 6 && this.type != 4 && this.type != 12 && this.type != 16) {
			if (this.type == 14 || this.type == 15) {
				viewLeft -= 65536;
				viewRight += 65536;
			}

			if (this.x + this.width < viewLeft || this.x > viewRight) {
				return;
			}

			int viewTop = GameCanvas2.scrollY / 32;
			int viewBottom = viewTop + viewHalfH;
			if (this.type == 14 || this.type == 15) {
				viewBottom += 65536;
			}

			if (this.y < viewTop || this.y - this.height > viewBottom) {
				return;
			}
		} else if (this.x + (this.width << 1) < viewLeft || this.x - this.width > viewRight) {
			return;
		}

		switch (this.type) {
			case 1:
				this.paintPlayer(graphics);
				return;
			case 3:
				graphics.drawImage(GameCanvas2.effectImages[0], this.screenX + this.screenWidth / 2, this.screenY, 33);
				graphics.drawImage(GameCanvas2.effectImages[2], this.screenX + this.screenWidth / 2, this.screenY - 10, 33);
				return;
			case 4:
				this.paintEmitter(graphics);
				return;
			case 5:
				this.paintJumper(graphics);
				return;
			case 6:
				this.paintFountain(graphics);
				return;
			case 7:
				this.paintSpring(graphics);
				return;
			case 8:
				// Alternates two images every 300 ms of timer.
				graphics.drawImage(GameCanvas2.bigImages[(int) this.timer / 300 & 1], this.screenX + this.screenWidth / 2, this.screenY - this.screenHeight / 2, 3);
				break;
			case 10:
				this.paintWalker(graphics);
				return;
			case 11:
			case 18: {
				if (this.state == 10) {
					this.paintPuff(graphics);
					break;
				}

				// Draws the body as segments, last first, 10 pixels apart. During the 2000 ms
				// turn, phase is timer: a segment whose share of 2000 (400 each for 5 segments)
				// has passed switches to the other direction's frames and shifts, and moving or
				// turning segments ride a sine wave. The attack state draws with phase 0.
				int phase = (this.state == 5) ? 0 : (int) this.timer;
				int length = frameSetB.length;
				int stride = (this.facing == 1) ? -10 : 10;
				int offsetX = -this.screenWidth / 2;
				if (this.facing == 1) {
					offsetX += 10 * (length + 1);
				}

				if (phase > 0) {
					offsetX = (int) (offsetX + stride * length * this.timer / 2000L);
				}

				int threshold = 2000;
				int shift = 0;
				for (int part = length - 1; part >= 0; part--) {
					int frame = (this.type == 11) ? frameSetB[part] : frameSetA[part];
					int offsetY = 0;
					int remaining = threshold - phase;
					if (remaining < 0) {
						shift = stride * ((length << 1) + 1) * remaining / 2000;
						if (this.facing == 0) {
							frame += 4;
						}
					} else if (this.facing == 1) {
						frame += 4;
					}

					offsetX += stride;
					if (frame != 3 && frame != 7) {
						if (this.timer > 1600L && (frame == 1 || frame == 5)) {
							frame++;
							offsetY -= 5;
						}
					} else {
						offsetY -= 10;
					}

					if (this.vx != 0 || phase != 0) {
						offsetY -= (256 + ParticleSystem.sineTable[(part << 8) / (length - 2) + (int) GameCanvas2.startTime / 5 & 0xff] << 5) * shadowWeights[frame] / 8000;
					}

					int partX = shift + frameOffsets[frame];
					this.paintPart(graphics, GameCanvas2.bullets, frame, offsetX + partX, offsetY, 33);
					threshold -= 2000 / length;
					shift = 0;
				}
				return;
			}

			case 12:
				this.paintWalkingVent(graphics);
				return;
			case 14:
			case 15:
				this.paintDoor(graphics);
				return;
			case 16:
				this.paintHazard(graphics);
				return;
			case 17:
				graphics.drawImage(GameCanvas2.goldFrames[4], this.screenX, this.screenY, 36);
				if (this.animation != null) {
					this.animation.draw(graphics, this.x + this.width / 2);
				}
				return;
			case 19:
				graphics.drawImage(GameCanvas2.alphaIcons[(int) this.timer / 300 & 3], this.screenX + this.screenWidth / 2, this.screenY - this.screenHeight / 2, 3);
				return;
			case 20:
				// Sets timer to 500 on each draw, so paintPuff shows its last frame, 2.
				this.timer = 500L;
				this.paintPuff(graphics);
				return;
			case 21:
				graphics.drawImage(GameCanvas2.enemyFrames[0], this.screenX, this.screenY, 36);
				return;
			case 23:
			case 24:
			case 25: {
				int frame = (this.facing == 0) ? 0 : 5;
				// Body and hand bob with a sine of elapsedMillis / 8; sine 0 gives hand frame 1
				// and bob 0. Outside the leap and pause states with time left, the body uses frame
				// 4 and the hand frame 0.
				int sine = ParticleSystem.sineTable[(int) (GameCanvas2.elapsedMillis / 8L) & 0xff];
				int handFrame = (sine + 256) * 3 / 512;
				int bob = (sine << 5) / 1024;
				if (this.state != 5 && this.state != 1 && this.timer > 0L) {
					handFrame = -1;
					frame = 0;
				}

				if (frame >= 5) {
					--frame;
				}

				this.paintPart(graphics, GameCanvas2.bossPartFrames, frame + 4, 0, bob - GameCanvas2.bossPartFrames[1].getHeight(), 33);
				this.paintPart(graphics, GameCanvas2.bossPartFrames, handFrame + 1 + frame, 0, bob, 33);
				this.animation.draw(graphics, 0);
				return;
			}

			case 26: {
				int centerX = this.screenX + this.screenWidth / 2;
				int drawY = this.screenY;
				graphics.drawImage(GameCanvas2.totemFrames[0], centerX, drawY, 33);
				drawY -= 4;
				graphics.drawImage(GameCanvas2.totemFrames[1], centerX, drawY, 33);
				drawY -= 10;
				if (this.timer > 0L) {
					// The top piece lowers by 32 * timer / 6000 pixels: 1000 ms left gives 5.
					drawY = (int) (drawY + 32L * this.timer / 6000L);
				}
				graphics.drawImage(GameCanvas2.totemFrames[2], centerX, drawY, 33);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * While the fountain timer runs it draws only the fountain a quarter width left. Otherwise it
	 * draws three walking parts, frames alternating every 2500 units of x, then the fountain with
	 * x and screenY shifted and restored, so the actor's fields are unchanged after painting.
	 */
	public final void paintWalkingVent(Graphics graphics) {
		int side = this.facing == 0 ? 0 : 1;
		if (this.timer != 0L) {
			this.x -= this.width / 4;
			this.paintFountain(graphics);
			this.x += this.width / 4;
			return;
		}

		int nudgeX = this.facing == 0 ? 3 : 0;
		this.paintPart(graphics, GameCanvas2.ventFrames, side * 5, -this.screenWidth / 2 + nudgeX, 0, 36);
		int walkFrame = this.x / 2500 & 1;
		this.paintPart(graphics, GameCanvas2.ventFrames, 1 + (side << 1) + side * 5 + walkFrame, -this.screenWidth / 2 + nudgeX, 0, 40);
		this.paintPart(graphics, GameCanvas2.ventFrames, 3 - (side << 1) + side * 5 + walkFrame, this.screenWidth / 2 + nudgeX - 5, 0, 36);
		// Net shift is 32 - screenHeight pixels, undone step by step after paintFountain.
		this.screenY -= this.screenHeight + 8;
		this.screenY += 8;
		this.screenY += 32;
		this.x -= this.width / 4;
		if (this.facing == 1) {
			this.x += this.width / 5;
		}

		this.paintFountain(graphics);
		if (this.facing == 1) {
			this.x -= this.width / 5;
		}

		this.x += this.width / 4;
		this.screenY -= 8;
		this.screenY -= 32;
		this.screenY += this.screenHeight + 8;

		if (this.animation != null) {
			this.animation.draw(graphics, 0);
		}
	}

	/**
	 * Two parts, ordered and anchored by facing; while moving, the front part sways by a sine of x
	 * / 200.
	 */
	public final void paintWalker(Graphics graphics) {
		if (this.state == 10) {
			this.paintPuff(graphics);
			return;
		}

		int frameBase = this.facing == 0 ? 0 : 2;
		int partWidth = GameCanvas2.walkerFrames[1].getWidth();
		int sway = (this.vx == 0 ? 0 : (ParticleSystem.sineTable[this.x / 200 & 255] + 256) * 20 << 5 >> 16);
		if (this.facing == 1) {
			this.paintPart(graphics, GameCanvas2.walkerFrames, frameBase + 1, sway - this.screenWidth / 2, 0, 36);
			this.paintPart(graphics, GameCanvas2.walkerFrames, frameBase, partWidth - this.screenWidth / 2, 0, 36);
			return;
		}

		this.paintPart(graphics, GameCanvas2.walkerFrames, frameBase + 1, -sway + this.screenWidth / 2, 0, 40);
		this.paintPart(graphics, GameCanvas2.walkerFrames, frameBase, -partWidth + this.screenWidth / 2, 0, 40);
	}

	/**
	 * During the attack the frames step from 0 to 4 as the timer falls from 2400 to 1800: at 2400,
	 * 4 - 600 / 150 gives 0, and at 1800 it gives 4. Facing 1 adds 5.
	 */
	public final void paintJumper(Graphics graphics) {
		int frame = 0;
		if (this.state == 10) {
			this.paintPuff(graphics);
			return;
		}

		if (this.state == 4) {
			frame = this.facing == 0 ? 0 : 5;
		} else if (this.state == 5) {
			if (this.timer < 1800L) {
				frame = this.facing == 0 ? 0 : 5;
			} else if (this.timer > 0L) {
				frame = (int) ((this.facing == 0 ? 4 : 9) - (this.timer - 1800L) / 150L);
			}
		} else if (this.timer != 0L) {
			frame = this.facing == 0 ? 1 : 6;
		} else {
			frame = this.facing == 0 ? 0 : 5;
		}

		this.paintPart(graphics, GameCanvas2.jumperFrames, frame, 0, 0, 33);
	}

	/**
	 * Frame is timer / 150 capped at 2, so from die's 600 ms it shows 2 until the timer falls
	 * below 300, then 1, then 0 below 150.
	 */
	private void paintPuff(Graphics graphics) {
		int frame = (int) this.timer / 150;
		if (frame > 2) {
			frame = 2;
		}

		int centerX = this.screenX + this.screenWidth / 2;
		int centerY = this.screenY - this.screenHeight / 2;
		graphics.drawImage(GameCanvas2.puffFrames[frame], centerX, centerY, 3);
	}

	/**
	 * The top is drawn lower by timer * 32 / 512 pixels: 200 ms gives 12.
	 */
	public final void paintSpring(Graphics graphics) {
		int centerX = this.screenX + this.screenWidth / 2;
		int pressedY = this.screenY + (((int) this.timer << 5) / 512);
		graphics.drawImage(GameCanvas2.springImage, centerX, this.screenY, 33);
		graphics.drawImage(GameCanvas2.springTopImage, centerX, pressedY - GameCanvas2.springImage.getHeight(), 33);
	}

	/**
	 * Red fill 320 pixels tall from 32 pixels above screenY, then one image per tile of width, 32
	 * pixels apart.
	 */
	public final void paintHazard(Graphics graphics) {
		int offset = 0;
		graphics.setColor(0xFF0000);
		graphics.fillRect(this.screenX, this.screenY + 64 - 96, this.width << 5 >> 16, 320);
		for (int covered = 0; covered < this.width; covered += 65536) {
			graphics.drawImage(GameCanvas2.hazardImage, this.screenX + offset, this.screenY - 96, 20);
			offset += 32;
		}

		if (this.animation != null) {
			this.animation.draw(graphics, 0);
		}
	}

	/**
	 * animation must be non-null, which the constructor sets up for type 4.
	 */
	public final void paintEmitter(Graphics graphics) {
		this.animation.draw(graphics, 0);
	}

	/**
	 * Draws a sign above the door: timer values 1..99 show as digits, any other value a fixed
	 * image.
	 */
	public final void paintDoor(Graphics graphics) {
		int centerX = this.x + this.width / 2 << 5 >> 16;
		int baseY = this.screenY;
		int signX = centerX - 21;
		int topY = baseY - 32;
		graphics.drawImage(GameCanvas2.effectImages[0], signX, topY, 33);
		if (this.timer > 0L && this.timer < 100L) {
			if (this.timer % 10L == 1L) {
				GameCanvas2.drawDigits(graphics, signX, topY - 16, GameCanvas2.effectImages[1], (int) this.timer / 10, 1, 3, false);
			} else {
				GameCanvas2.drawDigits(graphics, signX - 2, topY - 16, GameCanvas2.effectImages[1], (int) this.timer / 10, 1, 10, false);
				GameCanvas2.drawDigits(graphics, signX + 2, topY - 16, GameCanvas2.effectImages[1], (int) this.timer % 10, 1, 6, false);
			}
		} else {
			graphics.drawImage(GameCanvas2.effectImages[3], signX, topY - 16, 3);
		}

		int frame = this.facing == 1 ? 2 : 1;
		Image[] doorImages = this.type == 14 ? GameCanvas2.doorFrames : GameCanvas2.caveFrames;
		graphics.drawImage(doorImages[frame], centerX, topY, 3);
		// The marker bobs above a door with facing 1 unless timer % 10 is 1 and level timer + 10
		// is unlocked.
		if (this.timer < 100L && this.facing == 1 && (this.timer % 10L != 1L || !GameCanvas2.levelUnlocked[(int) this.timer + 10])) {
			int bob = (ParticleSystem.sineTable[(int) (GameCanvas2.elapsedMillis / 5L) & 255] << 5) / 4 >> 8;
			graphics.drawImage(GameCanvas2.markerImage, centerX, baseY - 49 + bob, 3);
		}

		// Marks the player alive just long enough for its paint to run, clipped to 256 by 128
		// pixels above the door's base, then restores the full-screen clip by undoing the
		// translation; the front frame drawn after covers the rider.
		if (this.rider != null) {
			GameCanvas2.player.alive = true;
			graphics.setClip(centerX - 128, baseY - 128, 256, 128);
			GameCanvas2.player.paint(graphics);
			graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), GameCanvas2.screenWidth, GameCanvas2.screenHeight);
			GameCanvas2.player.alive = false;
		}

		graphics.drawImage(doorImages[0], centerX, baseY, 33);
	}

	/**
	 * Frame cycles 1, 2, 3 every 100 ms of startTime; an idle type 12 shows 1.
	 */
	public final void paintFountain(Graphics graphics) {
		int frame = 1 + (int) (GameCanvas2.startTime / 100L % 3L);
		if (this.type == 12 && this.timer == 0L) {
			frame = 1;
		}

		// From x, not the cached screenX, so a caller's shift of x moves the drawing.
		int centerX = (this.x << 5 >> 16) + this.screenWidth / 2;
		int baseY = this.screenY;
		if (this.type == 6) {
			Image column = GameCanvas2.fountainFrames[0];
			column.getHeight();
			// Type 6 stacks the column image every 16 pixels from the top of its height down to
			// its base.
			for (int rowY = baseY - (this.height << 5) / 65536; rowY < baseY; rowY += 16) {
				graphics.drawImage(column, centerX, rowY, 17);
			}
		}

		graphics.drawImage(GameCanvas2.fountainFrames[frame], centerX, baseY - (this.height << 5 >> 16), 3);

		if (this.animation != null) {
			this.animation.draw(graphics, 0);
		}
	}

	/**
	 * Picks a frame per state, adding 19 for facing 1.
	 */
	public final void paintPlayer(Graphics graphics) {
		boolean mountedPose = mounted;
		int frame;
		switch (this.state) {
			case 0:
				frame = 9 + (this.facing == 0 ? 0 : 19);
				break;
			case 1:
				if (this.facing == 0) {
					// The running frame steps every 24576 units (0.375 tile) of x over 6 frames;
					// facing 1 counts from 268435456 (4096 tiles) minus x, so the sequence runs
					// backward and stays non-negative for x below that.
					frame = 11 + this.x / 24576 % 6;
					break;
				}
				frame = 35 - (268435456 - this.x) / 24576 % 6;
				break;
			case 4:
				if (this.grounded) {
					frame = 10 + (this.facing == 0 ? 0 : 19);
					break;
				}
				if (mounted) {
					if (this.facing == 0) {
						frame = this.vy > 0 ? 5 : 4;
						break;
					}
					frame = this.vy > 0 ? 24 : 23;
					break;
				}
				if (this.facing == 0) {
					frame = this.vy > 0 ? 3 : 10;
					break;
				}
				frame = this.vy > 0 ? 22 : 29;
				break;
			case 5:
				// Spin frame from the timer: 0 ms gives offset 2, 117 gives 1, 234 gives 0.
				frame = (int) ((this.facing == 0 ? 0 : 19) + (2L - 3L * this.timer / 351L));
				break;
			case 12:
				frame = 8 + (this.facing == 0 ? 0 : 19);
				break;
			case 13:
				frame = 18 + (this.facing == 0 ? 0 : 19);
				break;
			case 14:
				// Frames come from the timer, 6 + (1 - timer / 100): 0 gives 7 and 100 gives 6,
				// drawn without the mounted pose.
				frame = (int) ((6 + (this.facing == 0 ? 0 : 19)) + (1L - this.timer / 100L));
				mountedPose = false;
				break;
			default:
				frame = 0;
				break;
		}

		int centerX = this.x + this.width / 2 << 5 >> 16;
		int baseY = this.screenY;
		// Frames 1 and 20 are drawn shifted 16 pixels.
		if (frame == 20) {
			centerX -= 16;
		} else if (frame == 1) {
			centerX += 16;
		}

		// still fading in or out of the mounted pose
		if (!this.grounded && mounted && flashTimer != 200L || !mounted && flashTimer != 0L) {
			if (this.facing == 0) {
				frame = 10;
			} else {
				frame = 29;
			}
		}

		graphics.drawImage(GameCanvas2.charImages[frame], centerX, baseY, 33);
		int index = frame * 6;
		if (mountedPose) {
			index += 3;
		}

		// playerAttachments holds 6 bytes per frame: image, x offset and y offset for the normal pose, then
		// the same three for the mounted pose. -1 means no attachment.
		byte attachment = GameCanvas2.playerAttachments[index];
		if (attachment != -1) {
			byte offsetX = GameCanvas2.playerAttachments[index + 1];
			byte offsetY = GameCanvas2.playerAttachments[index + 2];
			if (mounted && flashTimer != 200L || !mounted && flashTimer != 0L) {
				if (this.facing == 1) {
					attachment = 21;
					offsetX = 8;
					offsetY = -10;
				} else {
					attachment = 2;
					offsetX = -8;
					offsetY = -10;
				}
			}

			graphics.drawImage(GameCanvas2.tileImages[attachment], centerX + offsetX, baseY + offsetY, 33);
		}

		// Shows the banner while invincible, up to 500 ms past invincibleUntil.
		if (GameCanvas2.invincible && GameCanvas2.elapsedMillis - 500L < GameCanvas2.invincibleUntil) {
			graphics.drawImage(GameCanvas2.alphaBanner[0], centerX, baseY - this.screenHeight / 2, 3);
		}
	}

	/**
	 * Draws a frame at an offset from the bottom-centre of the cached screen box.
	 */
	private void paintPart(Graphics graphics, Image[] images, int frame, int offsetX, int offsetY, int anchor) {
		graphics.drawImage(images[frame], this.screenX + this.screenWidth / 2 + offsetX, this.screenY + offsetY, anchor);
	}
}
