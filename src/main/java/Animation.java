/**
 * A sprite's animation: five frames of animation id, looping (-1) or played once (1). The art is a
 * blank placeholder, so the animation is its own renderer: GameWorld.drawSprite draws a plain box
 * where setPosition put it, white while the renderer's flag is set.
 */
final class Animation {
    /**
     * renderer is this same object, so a.renderer.flag and flag are one field.
     */
    final Animation renderer = this;
    int id = -1;
    int loop;
    int flag;
    int screenX;
    int screenY;
    private int frame;

    /**
     * No range check here; update pulls a looping frame back into 0..4, while a play-once frame at
     * 4 or more stays put.
     */
    final void play(int newFrame) {
        frame = newFrame;
    }

    final int getFrame() {
        return frame;
    }

    final void setFlag(int newFlag) {
        flag = newFlag;
    }

    final void setPosition(int sx, int sy) {
        screenX = sx;
        screenY = sy;
    }

    // One frame a call: a looping animation wraps after the fifth, one played once stays on it.
    final void update() {
        if (loop == -1) {
            frame = (frame + 1) % 5;
        } else if (frame < 4) {
            ++frame;
        }
    }

    /**
     * Only a play-once animation ever finishes; a looping one never does.
     */
    final boolean isFinished() {
        return loop == 1 && frame == 4;
    }
}
