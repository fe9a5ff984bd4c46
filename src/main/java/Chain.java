/*
 * Loads and runs two kinds of level object from a data stream. Kind 0 slides back and forth along
 * a straight line, reversing whenever its phase counter passes 4096 or drops below 0 while moving
 * backward. Kind 1 is a row of 16-pixel segments, each with its own state, timer and animation
 * frame. collidesWith both tests contact and starts the cycle of untouched segments, update moves
 * kind 0 or ticks every segment, and paint draws whichever form the kind selects.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Chain extends Sprite {
    private int velocity;
    private int phase;
    private int segmentCount;
    /**
     * Per-segment state from 0 to 4: 0 waits for a touch, 1 and 2 count as active, and 3 and 4 are
     * inactive, with 3 not drawn at all.
     */
    private int[] states;
    private int[] timers;
    private int[] frames;

    public final void load(DataInputStream in) throws IOException {
        this.kind = in.readUnsignedByte();
        setImageIndex(12 + this.kind);
        this.height = 1024;
        int startX = in.readInt();
        int startY = in.readInt();
        if (this.kind == 0) {
            width = 8192;
            int dx = in.readInt() - startX;
            int dy = in.readInt() - startY;
            int speed = in.readInt();
            // Scales the endpoint offset by speed (a 12-bit fraction), then by 83/1000 to match
            // the 83 ms frame; e.g. dx 8192 and speed 4096 give 8192 * 83 / 1000 = 679 per frame,
            // while velocity becomes 339, so phase passes 4096 after 13 frames.
            this.velocityX = 83 * (dx * speed >> 12) / 1000;
            this.velocityY = 83 * (dy * speed >> 12) / 1000;
            this.velocity = 83 * speed / 1000;
            this.phase = 0;
        } else if (this.kind == 1) {
            setSequence(29);
            segmentCount = in.readByte();
            this.width = segmentCount * 4096;
            this.states = new int[segmentCount];
            this.timers = new int[segmentCount];
            this.frames = new int[segmentCount];
            // Each segment starts with a full 24-frame timer; states, frames and the untouched
            // state 0 start at the array default of zero.
            for (int i = segmentCount; --i >= 0;) {
                this.timers[i] = 24;
            }
        }
        setPosition(startX, startY);
        // Only one effect id is read here, after the kind-specific fields, so the stream order
        // must match.
        this.effects = new int[1];
        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i] = in.readUnsignedShort();
        }
        addFlag(16);
    }

    public final int getScreenX() {
        return GameMidlet.toPixelX(x);
    }

    public final int getScreenY() {
        return GameMidlet.toPixelY(y);
    }

    public final void paint(Graphics g) {
        int py = GameMidlet.toPixelY(y);
        int imageId = GameMidlet.ensureSpriteLoaded(imageIndex);
        if (kind == 0) {
            // Drawn as a 2x2 block of 16-pixel tiles
            int px = GameMidlet.toPixelX(x);
            GameMidlet.drawSpriteFrame(imageId, g, 0, px, py - 16, 0);
            GameMidlet.drawSpriteFrame(imageId, g, 1, px + 16, py - 16, 0);
            GameMidlet.drawSpriteFrame(imageId, g, 2, px, py, 0);
            GameMidlet.drawSpriteFrame(imageId, g, 3, px + 16, py, 0);
        } else {
            // Segments are drawn right to left, starting at the right edge x + width and stepping
            // 16 pixels before each segment, so segment 0 ends up leftmost.
            int segX = GameMidlet.toPixelX(x + width);
            for (int i = segmentCount; --i >= 0;) {
                segX -= 16;
                if (states[i] != 3) {
                    int frameId = GameMidlet.getAnimationFrame(GameMidlet.ensureAnimationsLoaded(sequenceIndex),
                            states[i], frames[i]);
                    GameMidlet.drawSpriteFrame(GameMidlet.ensureSpriteLoaded(imageIndex), g, frameId, segX, py, flipMode);
                }
            }
        }
    }

    public final void update() {
        if (kind == 0) {
            translate(velocityX, velocityY);
            phase += velocity;
            // The lower bound is only checked while velocity is negative, so the first frame, with
            // phase still 0, never triggers a reversal.
            if (phase > 4096) {
                reverse();
            } else if (phase < 0 && velocity < 0) {
                reverse();
            }
        } else {
            for (int i = segmentCount; --i >= 0;) {
                frames[i] = (frames[i] + 1)
                        % GameMidlet.getFrameCount(GameMidlet.ensureAnimationsLoaded(sequenceIndex), states[i]);
                // State 0 never times out; any other state moves on once its timer goes below
                // zero, after 25 updates from a reset to 24.
                if (states[i] != 0 && --timers[i] < 0) {
                    advanceState(i);
                }
            }
        }
    }

    private final void reverse() {
        velocity = -velocity;
        flipVelocity();
    }

    public final boolean collidesWith(Sprite other) {
        boolean result = false;
        if (other.state != 3) {
            // ax is the left edge of the other's hitbox; the vertical extent tested comes from the
            // other's current vertical step, so a sprite with zero vertical speed gets zero
            // height.
            int ax = other.x - other.width / 2 + other.offsetX;
            if (GameMidlet.rectsOverlap(x, y, width, height,
                    ax, other.y - other.velocityY, other.hitboxWidth, Math.abs(other.velocityY))) {
                if (kind == 0) {
                    result = true;
                } else {
                    // Range of segments covered by the other sprite
                    int left = 1 + (ax + other.hitboxWidth - x >> 12);
                    if (left > segmentCount) left = segmentCount;
                    int right = ax - x >> 12;
                    if (right < 0) right = 0;
                    for (int i = left; --i >= right;) {
                        if (isActive(i)) {
                            // Only an untouched segment is advanced by contact; segments already
                            // in states 1 or 2 still report a hit without being advanced again.
                            if (states[i] == 0) {
                                advanceState(i);
                            }
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    public final int getDx() {
        return velocityX;
    }

    public final int getDy() {
        return velocityY;
    }

    private final boolean isActive(int i) {
        return states[i] < 3;
    }

    private final void advanceState(int i) {
        // Modulo 5 wraps state 4 back to 0, so a segment can be set off again after finishing its
        // cycle.
        states[i] = (states[i] + 1) % 5;
        timers[i] = 24;
        frames[i] = 0;
    }
}
