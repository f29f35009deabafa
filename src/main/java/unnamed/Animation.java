/*
 * Plays a seven-frame 80x80 sprite effect at one spot, then waits a random number of ticks and
 * replays it at a random new spot; tick advances the frame and draw blits it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Animation implements TrackData, Tables {
  private GameContext core;
  private int x;
  private int y;
  private int frame;

  public Animation(GameContext core) {
    this.core = core;
    reset();
  }

  private void reset() {
    x = 0;
    y = 0;
    frame = 0;
  }

  // Negative frame acts as a random delay before the next appearance
  private void randomize() {
    x = core.randomInt(200);
    y = core.randomInt(200);
    frame = -core.randomInt(60);
  }

  public final void tick() {
    frame++;
    // Frames 0 to 6 play, and reaching 7 picks a new spot and delay at once, so draw never sees
    // frame 7.
    if (frame > 6) {
      randomize();
    }
  }

  public final void draw(ScreenPainter painter) {
    if (frame < 0) {
      return;
    }

    Image image = core.getImage(0, 0xd);
    // Frames sit three per row in 80-pixel cells: frame 4 reads from source (80, 80).
    painter.drawImageClipped(image, x, y, frame % 3 * 80, frame / 3 * 80, 80, 80, 0);
  }
}
