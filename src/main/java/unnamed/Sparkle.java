/*
 * Animates a small sprite from an image strip, in one of two ways. After init, draw goes through
 * 16x16 frames on a repeating timer at a fixed or given position. After initRandom, update moves
 * through 8 frames and then jumps to a random position. drawSparkle draws the source rectangle
 * that Tables assigns to the current frame.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Sparkle implements Tables, TrackData, GameConstants {
    public int frameCount;

    public int timer;

    public int period;

    public int posX;

    public int posY;

    public int frame;

    public int style;

    public boolean alive;

    public Image image;

    public Random random;

    public final void init(Image image, int x, int y, int frameCount, int offset, int frameDelay) {
        this.image = image;
        posX = x;
        posY = y;
        this.frameCount = frameCount;
        // period is at least 1, so the division in draw never divides by zero. A positive offset
        // starts the timer below 0, which delays the first frame.
        period = Math.max(1, frameDelay);
        timer = -offset;
        frame = 0;
        alive = true;
        random = null;
    }

    public final void initRandom(Image image, int style, Random random) {
        init(image, 0, 0, 0, 0, 0);
        this.random = random;
        this.style = style;
        respawn();
    }

    public final void draw(ScreenPainter painter) {
        // Frames show only during the first 5 periods of each cycle. Example: period 3 and timer 7
        // give source x 7 / 3 * 16 = 32, the third frame.
        if (0 <= timer && timer < 5 * period) {
            int offset = timer / period * 16;
            painter.drawImageClipped(image, posX, posY, offset, 0, 16, 16, 0);
        }

        timer++;
        if (timer >= frameCount) {
            timer -= frameCount;
        }
    }

    public final void drawAt(ScreenPainter painter, int x, int y) {
        posX = x;
        posY = y;
        draw(painter);
    }

    public final void update() {
        if (!alive) {
            return;
        }

        // Starting from timer 1, two calls are needed before the frame advances, because the timer
        // goes from 1 to 0 and then to -1. The first wait lasts as long as the random timer set by
        // respawn.
        timer--;
        if (timer < 0) {
            frame++;
            timer = 1;
            if (8 <= frame) {
                respawn();
                frame = 0;
            }
        }
    }

    public final void drawSparkle(ScreenPainter painter) {
        int index;

        // -1 in sparkleFrames means nothing is drawn for this frame. sparkleRects holds x, y, width,
        // height per entry.
        if ((index = Tables.sparkleFrames[frame]) == -1) {
            return;
        }

        int srcX = Tables.sparkleRects[index * 4 + 0];
        int srcY = Tables.sparkleRects[index * 4 + 1];
        int srcWidth = Tables.sparkleRects[index * 4 + 2];
        int srcHeight = Tables.sparkleRects[index * 4 + 3];
        painter.drawImageClipped(image, posX, posY, srcX, srcY, srcWidth, srcHeight, 10);
    }

    private int randomInt(int bound) {
        // Clearing the sign bit makes the result fall in 0 to bound - 1.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    private void respawn() {
        if (alive && random != null) {
            // For style 1, x is picked in 0 to 165, and any value above 45 is moved up by 120. So
            // x ends in 0 to 45 or 166 to 285, skipping 46 to 165. Other styles use 0 to 239.
            posX = randomInt(style == 1 ? 166 : 240);
            posY = randomInt(240);
            if (style == 1 && 45 < posX) {
                posX += 120;
            }

            timer = randomInt(30);
            return;
        }
    }
}
