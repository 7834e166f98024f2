/*
 * Fixed-size particle pool. Parallel arrays hold each slot's position, velocity, life, an extra
 * value and a frame, and a slot is free while its life is zero or less. emit fills free slots with
 * randomized values, update advances live slots by deltaTime using the rule chosen by mode, and
 * draw renders them in the style chosen by type, so the two codes are independent. Type 11
 * particles also change GameCanvas2 score, health, lives or invincibility when they expire under
 * mode 0. sineTable must be filled elsewhere before mode 6 emits or mode 0 updates.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleSystem
{
    /**
     * type picks the draw style and mode picks the update rule. count is the pool size and is set
     * only in the constructor.
     */
    private int type; private int mode;
    private int count;
    private int[] posX;
    private int[] posY;
    private int[] velX;
    private int[] velY;
    /**
     * Per-particle value whose meaning depends on type and mode. It is the reward kind for type
     * 11, the image choice for types 8, 9 and 11, acceleration for modes 4 and 5, a parallax
     * factor for type 13 and a label index for type 14.
     */
    private int[] extra;
    /**
     * Remaining life; a slot is free at zero or less. New arrays hold 0, so the whole pool starts
     * free.
     */
    private int[] life;
    private int[] frame;
    public Image[] images;
    public static Random random = new Random();
    public boolean active = false;
    public long time = 0;

    /**
     * Allocates count entries per array.
     */
    public ParticleSystem(int type, int mode, int pad, int count)
    {
        this.type = type;
        this.mode = mode;
        this.count = count;
        this.posX = new int[count];
        this.posY = new int[count];
        this.velX = new int[count];
        this.velY = new int[count];
        this.extra = new int[count];
        this.life = new int[count];
        this.frame = new int[count];
    }

    /**
     * Spawns up to emitCount particles into free slots around (baseX, baseY), scaling base, spread
     * and direction by 32 (<< 5). Requests beyond the free slots are dropped silently.
     */
    public final void emit(int emitCount, int baseX, int baseY, int spreadX, int spreadY, int dirX, int dirY, int dirSpreadX, int dirSpreadY, int lifeMin, int lifeRange, int extraMin, int extraRange)
    {
        this.active = true;
        int bx = baseX << 5;
        int by = baseY << 5;
        int sx = spreadX << 5;
        int sy = spreadY << 5;
        int dx = dirX << 5;
        int dy = dirY << 5;
        int dsx = dirSpreadX << 5;
        int dsy = dirSpreadY << 5;
        // OR-ing in 1 keeps each modulus divisor nonzero. Java's % keeps the dividend's sign, so
        // offsets fall between -(d-1) and d-1. A zero spread gives divisor 1 and offset 0; spreadX
        // 2 gives divisor 65 and offsets -64..64.
        int sxRange = sx | 1;
        int syRange = sy | 1;
        int dsxRange = dsx | 1;
        int dsyRange = dsy | 1;
        // lifeRange is not scaled. A lifeRange of 4 gives divisor 5 and lives of
        // lifeMin-4..lifeMin+4, while 3 stays 3, giving lifeMin-2..lifeMin+2. A result of 0 or
        // less leaves the slot free.
        int lifeScale = lifeRange | 1;
        // Scan start for free slots. Each spawn moves it past the slot just filled, so later
        // spawns in this call skip taken slots.
        int nextSlot = 0;
        for (int i = 0; i < emitCount; i++)
        {
            for (int idx = nextSlot; idx < this.count; idx++)
            {
                if (this.life[idx] <= 0)
                {
                    nextSlot = idx + 1;
                    this.posX[idx] = bx + (random.nextInt() % sxRange);
                    this.posY[idx] = by + (random.nextInt() % syRange);
                    // Mode 6 emits in a random direction. The angle is 0..255, and the entry 64
                    // steps on (a quarter of 256) supplies the Y factor, both multiplied by a
                    // magnitude of dirX ± dirSpreadX.
                    if (this.mode == 6)
                    {
                        int angle = random.nextInt() & 0xFF;
                        int mag = dx + (random.nextInt() % dsxRange);
                        this.velX[idx] = sineTable[angle] * mag;
                        this.velY[idx] = sineTable[(angle + 64) & 0xFF] * mag;
                    }
                    else
                    {
                        this.velX[idx] = dx + (random.nextInt() % dsxRange);
                        this.velY[idx] = dy + (random.nextInt() % dsyRange);
                    }

                    this.life[idx] = lifeMin + (random.nextInt() % lifeScale);
                    // Masking to 24 bits keeps the random value non-negative, so extra lies in
                    // extraMin..extraMin+extraRange-1. An extraRange of 0 skips the modulus and
                    // gives extraMin exactly.
                    this.extra[idx] = extraMin + (extraRange == 0 ? 0 : (random.nextInt() & 16777215) % extraRange);
                    this.frame[idx] = ((random.nextInt() & 65535) % 3);
                    // Ends the slot search once a slot is filled, so each outer pass spawns at
                    // most one particle.
                    idx = this.count;
                }
            }
        }
    }

    /**
     * Advances each live particle by deltaTime using the rule for mode. Modes other than 0, 4, 5,
     * 6, 8, 9 and 10 leave particles unchanged, and nothing runs while active is false.
     */
    public final void update(long deltaTime)
    {
        if (!this.active)
        {
            return;
        }

        int i;
        switch (this.mode)
        {
        case 0:
            for (i = 0; i < this.count; ++i)
            {
                if (this.life[i] <= 0)
                {
                    continue;
                }

                this.active = true;
                // Positions move by velocity * deltaTime / 80 in long arithmetic; velX 800 at
                // deltaTime 40 adds 400.
                this.posX[i] = (int)((long)this.posX[i] + (long)this.velX[i] * deltaTime / 80L);
                this.posY[i] = (int)((long)this.posY[i] + (long)this.velY[i] * deltaTime / 80L);
                this.life[i] = (int)((long)this.life[i] - deltaTime);
                // bonus particles apply their reward when they expire
                if (this.life[i] <= 0 && this.type == 11)
                {
                    // extra 0 adds 5 score, 1 adds one health up to 3, 2 sets health to 3, 3
                    // grants invincibility until 10000 past elapsedMillis, and 4 adds a life.
                    // Other values give nothing.
                    if (this.extra[i] == 0)
                    {
                        GameCanvas2.addScore(5);
                    }
                    else if (this.extra[i] == 1)
                    {
                        if (GameCanvas2.health < 3)
                        {
                            ++GameCanvas2.health;
                        }
                    }
                    else if (this.extra[i] == 2)
                    {
                        GameCanvas2.health = 3;
                    }
                    else if (this.extra[i] == 3)
                    {
                        GameCanvas2.invincible = true;
                        GameCanvas2.invincibleUntil = GameCanvas2.elapsedMillis + 10000L;
                    }
                    else if (this.extra[i] == 4)
                    {
                        ++GameCanvas2.lives;
                    }
                }

                // Y velocity drops by 200 per unit of deltaTime. X velocity is recomputed each
                // step from the table entry at startTime >> 2 plus i * 2683, so particles sway out
                // of step with each other.
                this.velY[i] = (int)((long)this.velY[i] - 200L * deltaTime);
                this.velX[i] = (int)((sineTable[(int)((GameCanvas2.startTime >> 2) + i * 2683) & 0xFF] * deltaTime) << 3);
            }
            break;
        case 4:
            for (i = 0; i < this.count; ++i)
            {
                if (this.life[i] <= 0)
                {
                    continue;
                }

                this.active = true;
                this.posX[i] = (int)((long)this.posX[i] + (long)this.velX[i] * deltaTime / 80L);
                this.posY[i] = (int)((long)this.posY[i] + (long)this.velY[i] * deltaTime / 80L);
                this.life[i] = (int)((long)this.life[i] - deltaTime);
                this.velY[i] = (int)((long)this.velY[i] + (long)this.extra[i] * deltaTime);
                // extra acts as Y acceleration, and X is damped by (300 - deltaTime) / 300: 0.9 at
                // deltaTime 30, reaching 0 at deltaTime 300.
                this.velX[i] = (int)((long)this.velX[i] * (300L - deltaTime) / 300L);
            }
            break;
        case 5:
            for (i = 0; i < this.count; ++i)
            {
                if (this.life[i] <= 0)
                {
                    continue;
                }

                this.active = true;
                this.posX[i] = (int)((long)this.posX[i] + (long)this.velX[i] * deltaTime / 80L);
                this.posY[i] = (int)((long)this.posY[i] + (long)this.velY[i] * deltaTime / 80L);
                this.life[i] = (int)((long)this.life[i] - deltaTime);
                this.velY[i] = (int)((long)this.velY[i] + (long)this.extra[i] * deltaTime);
                // X velocity becomes a weighted mean of velX (weight 500) and velX / 4 (weight
                // deltaTime). velX 400 at deltaTime 100 gives (100*100 + 400*500) / 600 = 350.
                this.velX[i] = (int)(((long)(this.velX[i] / 4) * deltaTime + this.velX[i] * 500) / (deltaTime + 500L));
            }
            break;
        case 6:
            for (i = 0; i < this.count; ++i)
            {
                if (this.life[i] <= 0)
                {
                    continue;
                }

                this.active = true;
                this.posX[i] = (int)((long)this.posX[i] + (long)this.velX[i] * deltaTime / 80L);
                this.posY[i] = (int)((long)this.posY[i] + (long)this.velY[i] * deltaTime / 80L);
                this.life[i] = (int)((long)this.life[i] - deltaTime);
                // Both axes lose speed by the same (300 - deltaTime) / 300 factor that mode 4
                // applies to X.
                this.velY[i] = (int)(this.velY[i] * (300L - deltaTime) / 300L);
                this.velX[i] = (int)(this.velX[i] * (300L - deltaTime) / 300L);
            }
            break;
        case 8:
            for (i = 0; i < this.count; ++i)
            {
                if (this.life[i] <= 0)
                {
                    continue;
                }

                this.active = true;
                // Here velocity changes before position. Shift binds looser than +, so the step is
                // (1500 + life * deltaTime) >> 5; life 100 and deltaTime 20 give 3500 >> 5 = 109.
                this.velY[i] -= (1500 + this.life[i] * (int)deltaTime >> 5);
                this.posX[i] = (int)((long)this.posX[i] + (long)this.velX[i] * deltaTime / 80L);
                this.posY[i] = (int)((long)this.posY[i] + (long)this.velY[i] * deltaTime / 80L);
                this.life[i] = (int)((long)this.life[i] - deltaTime);
            }
            break;
        case 9:
            for (i = 0; i < this.count; ++i)
            {
                int lifeVal = this.life[i];
                if (lifeVal <= 0)
                {
                    continue;
                }

                this.active = true;
                // A particle holds still while life is 3950 or more. It then rises with a Y
                // velocity reset each step to -2000 * deltaTime, and life counts down in both
                // phases.
                if (lifeVal < 3950)
                {
                    this.velY[i] = -2000 * (int)deltaTime;
                    this.posX[i] = (int)((long)this.posX[i] + (long)this.velX[i] * deltaTime / 80L);
                    this.posY[i] = (int)((long)this.posY[i] + (long)this.velY[i] * deltaTime / 80L);
                }

                this.life[i] = (int)((long)this.life[i] - deltaTime);
            }
            break;
        case 10:
            for (i = 0; i < this.count; ++i)
            {
                if (this.life[i] <= 0)
                {
                    continue;
                }

                this.active = true;
                this.posY[i] = (int)((long)this.posY[i] + (long)this.velY[i] * deltaTime / 80L);
                this.life[i] = (int)((long)this.life[i] - deltaTime);
                // Only Y moves here. extra grows by life * deltaTime / 64, capped at 5000 per
                // step; life 640 at deltaTime 20 adds 200.
                int extraStep = this.life[i] * (int)deltaTime / 64;
                this.extra[i] += (extraStep > 5000 ? 5000 : extraStep);
                this.velY[i] = (int)((long)this.velY[i] + 60L * deltaTime);
            }
            break;
        }
    }

    /**
     * Draws live particles in the style chosen by type, each at its position >> 16; only type 13
     * uses cameraX. Anchor 3 centers an image on the point, 33 centers it horizontally above the
     * point, and 17 centers it horizontally below.
     */
    public final void draw(Graphics gc, int cameraX)
    {
        if (!this.active)
        {
            return;
        }

        int i;
        switch (this.type)
        {
        case 3:
            gc.setColor(16756655);
            for (i = 0; i < this.count; ++i)
            {
                int lifeVal = this.life[i];
                if (lifeVal <= 0)
                {
                    continue;
                }

                gc.fillRect(this.posX[i] >> 16, this.posY[i] >> 16, 2, 2);
            }
            break;
        case 6:
            for (i = 0; i < this.count; ++i)
            {
                int lifeVal = this.life[i];
                if (lifeVal <= 0)
                {
                    continue;
                }

                // The image index counts up as life runs out: life 450..599 shows image 0 and life
                // 0..149 shows image 3.
                int frameIdx = 3 - (lifeVal / 150);
                int px = this.posX[i] >> 16;
                int py = this.posY[i] >> 16;
                gc.drawImage(this.images[frameIdx], px, py, 3);
            }
            break;
        case 8:
            for (i = 0; i < this.count; ++i)
            {
                int lifeVal = this.life[i];
                if (lifeVal <= 0)
                {
                    continue;
                }

                // Cycles three images every 100 of life, starting at extra - 256; extra 258 and
                // life 250 give 2 + 2 = 4.
                int imgIdx = this.extra[i] - 256 + (lifeVal / 100 % 3);
                int px = this.posX[i] >> 16;
                int py = this.posY[i] >> 16;
                gc.drawImage(this.images[imgIdx], px, py, 3);
            }
            break;
        case 9:
            for (i = 0; i < this.count; ++i)
            {
                int lifeVal = this.life[i];
                if (lifeVal <= 0)
                {
                    continue;
                }

                // extra picks one of nine images and stays the same for the particle's life.
                int imgIdx = this.extra[i] % 9;
                int px = this.posX[i] >> 16;
                int py = this.posY[i] >> 16;
                gc.drawImage(this.images[imgIdx], px, py, 3);
            }
            break;
        case 10:
            for (i = 0; i < this.count; ++i)
            {
                int lifeVal = this.life[i];
                if (lifeVal <= 0)
                {
                    continue;
                }

                // Four images repeat every 400 of life.
                int frameIdx = lifeVal / 100 % 4;
                int px = this.posX[i] >> 16;
                int py = this.posY[i] >> 16;
                gc.drawImage(this.images[frameIdx], px, py, 3);
            }
            break;
        case 11:
            for (i = 0; i < this.count; ++i)
            {
                int lifeVal = this.life[i];
                if (lifeVal <= 0)
                {
                    continue;
                }

                // The same extra that chose the reward in update chooses the image.
                int imgIdx = this.extra[i];
                int px = this.posX[i] >> 16;
                int py = this.posY[i] >> 16;
                gc.drawImage(this.images[imgIdx], px, py, 3);
            }
            break;
        case 12:
            gc.setColor(16731983);
            for (i = 0; i < this.count; ++i)
            {
                int lifeVal = this.life[i];
                if (lifeVal <= 0)
                {
                    continue;
                }

                int px = this.posX[i] >> 16;
                int py = this.posY[i] >> 16;
                // Above 3950, the threshold mode 9 also uses, an image chosen by (life - 3950) /
                // 150 is drawn. Below it a 2x2 dot is drawn.
                if (lifeVal > 3950)
                {
                    int imgIdx = (lifeVal - 3950) / 150;
                    gc.drawImage(this.images[imgIdx], px, py, 33);
                }
                else
                {
                    gc.fillRect(px, py, 2, 2);
                }
            }
            break;
        case 13:
            // Adds screenWidth << 15 to scrollX and divides by 32, giving the reference that
            // cameraX is offset against.
            int camWorldX = ((GameCanvas2.scrollX + (GameCanvas2.screenWidth << 15)) / 32);
            // Slots are drawn from the last down, so lower slots paint over higher ones.
            for (i = this.count - 1; i >= 0; --i)
            {
                int lifeVal = this.life[i];
                if (lifeVal <= 0)
                {
                    continue;
                }

                int px = this.posX[i] >> 16;
                int py = this.posY[i] >> 16;
                // extra scales the camera offset as a fraction of 2^32; an offset of 1000 with
                // extra 2^30 shifts the image 250 left.
                int parallaxX = (int)((long)(camWorldX - cameraX) * this.extra[i] >> 32);
                // Four images cycle every 80 of life, each drawn 6 below the particle's y.
                gc.drawImage(this.images[lifeVal / 80 & 3], px - parallaxX, py + 6, 3);
            }
            break;
        case 14:
            for (i = 0; i < this.count; ++i)
            {
                int lifeVal = this.life[i];
                if (lifeVal <= 0)
                {
                    continue;
                }

                int px = this.posX[i] >> 16;
                int py = this.posY[i] >> 16;
                // extra 1 shows the first label, and values above 19 clamp to the last; extra 25
                // shows index 18.
                int textIdx = this.extra[i] - 1;
                if (textIdx > 18)
                {
                    textIdx = 18;
                }

                GameCanvas2.drawText(gc, multiplierLabels[textIdx], px, py, 17);
            }
        }
    }

    private static String[] multiplierLabels = { "x2", "x3", "x4", "x5", "x6", "x7", "x8", "x9", "x10", "x11", "x12", "x13", "x14", "x15", "x16", "x17", "x18", "x19", "x20" };

    /**
     * Reads are masked with & 0xFF, so it needs at least 256 entries. It is public and static and
     * is not filled in this class.
     */
    public static int[] sineTable;
}
