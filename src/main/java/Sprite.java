/*
 * Gives a game object a position, size, hitbox, animation and flag bits, all in fixed-point map
 * units where 256 units make a pixel and 4096 make a tile. Image size, hitbox and frame are looked
 * up through GameMidlet: changing the image, sequence or animation reloads width/height or the
 * hitbox. The tile collision methods put their push-back distance in the shared static correctionX
 * or correctionY, so callers must read it after each call, before any sprite calls again.
 * Subclasses override update, paint and handleMessage.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    public int[] effects;

    /**
     * Set by collideVertical and shared by every sprite; zeroed at the start of each call, so it
     * holds only the last sprite's result.
     */
    public static int correctionY;
    public static int correctionX;

    /**
     * x is the horizontal centre and y the bottom edge of the sprite, as getLeft, getTop and
     * getScreenX show.
     */
    public int x, y;
    public int width, height;
    public int offsetX;
    public int offsetY;
    public int hitboxWidth, hitboxHeight;
    public int velocityX;
    public int velocityY;
    public int flags;
    public boolean facingLeft;

    public int state;
    public int objectId;

    public int imageIndex;
    public int sequenceIndex;
    public int animation;
    public int frame;
    /**
     * 2 when facing left, otherwise 0; passed to every GameMidlet size, extent and draw lookup.
     */
    public int flipMode;

    public int kind;

    /**
     * Resets flipMode to 0 without changing facingLeft, then reloads width and height for the new
     * image.
     */
    public final void setImageIndex(int id) {
        imageIndex = id;
        flipMode = 0;
        updateScale();
    }

    public final void setSequence(int id) {
        sequenceIndex = id;
        frame = 0;
        animation = 0;
        updateHitbox();
    }

    public final void setAnimation(int state) {
        if (animation != state) {
            animation = state;
            frame = 0;
            updateHitbox();
        }
    }

    public final void updateScale() {
        int data = GameMidlet.ensureSpriteLoaded(imageIndex);
        // The image base is multiplied by 4096/16 = 256, turning pixels into map units: a base of
        // 16 gives 4096, one tile.
        width = (GameMidlet.getSpriteBase(data, flipMode) << 12) / 16;
        height = (GameMidlet.getSpriteBaseAlt(data, flipMode) << 12) / 16;
    }

    /**
     * Hitbox size and offset come from the current frame of the current animation, so this runs
     * whenever frame, animation or sequence changes. The offsets are negated so that adding them
     * to the left or top edge moves the hitbox inward.
     */
    private void updateHitbox() {
        int data = GameMidlet.ensureSpriteLoaded(imageIndex);
        int animations = GameMidlet.ensureAnimationsLoaded(sequenceIndex);
        int f = GameMidlet.getAnimationFrame(animations, animation, frame);
        hitboxWidth = (GameMidlet.getSpriteExtent(data, f, flipMode) << 12) / 16;
        hitboxHeight = (GameMidlet.getSpriteExtentAlt(data, f, flipMode) << 12) / 16;
        offsetX = (-GameMidlet.getSpriteOffsetX(data, f, flipMode) << 12) / 16;
        offsetY = (-GameMidlet.getSpriteOffsetY(data, f, flipMode) << 12) / 16;
    }

    public void paint(Graphics g) {
        int animations = GameMidlet.ensureAnimationsLoaded(sequenceIndex);
        int f = GameMidlet.getAnimationFrame(animations, animation, frame);
        GameMidlet.drawSpriteFrame(GameMidlet.ensureSpriteLoaded(imageIndex), g, f, getScreenX(), getScreenY(), flipMode);
    }

    public final void nextFrame() {
        // Wraps back to frame 0 after the last one; a frame count of 0 would throw
        // ArithmeticException.
        frame = (frame + 1) % GameMidlet.getFrameCount(GameMidlet.ensureAnimationsLoaded(sequenceIndex), animation);
        updateHitbox();
    }

    public final void setFacingLeft(boolean flag) {
        facingLeft = flag;
        updateFlip();
    }

    private void updateFlip() {
        flipMode = facingLeft ? 2 : 0;
    }

    public void update() {
    }

    public final void flipVelocity() {
        velocityX = -velocityX;
        velocityY = -velocityY;
    }

    public final void setPosition(int nx, int ny) {
        x = nx;
        y = ny;
    }

    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public int getScreenX() {
        return GameMidlet.toPixelX(x - width / 2);
    }

    public int getScreenY() {
        return GameMidlet.toPixelY(y - height);
    }

    public final int getLeft() {
        return x - width / 2;
    }

    public final int getRight() {
        return x + width / 2;
    }

    public final int getMiddleY() {
        return y - height / 2;
    }

    public final int getTop() {
        return y - height;
    }

    /**
     * Uses the state number as the animation number too, so the animation restarts only when the
     * state actually changes.
     */
    public final void setState(int newState) {
        state = newState;
        setAnimation(newState);
    }

    public boolean collidesWith(Sprite other) {
        return GameMidlet.rectsOverlap(x - width / 2 + offsetX, y - height + offsetY, hitboxWidth, hitboxHeight,
                                       other.x - other.width / 2 + other.offsetX, other.y - other.height + other.offsetY, other.hitboxWidth, other.hitboxHeight);
    }

    /**
     * Checks tiles in one column at three rows: the hitbox top, the middle of the hitbox height
     * (the variable bottom), and 256 units (one pixel) above the feet. Returns the OR of their
     * flags; bit 1 means blocked, and correctionX then holds the push needed to leave the tile.
     */
    public final int collideHorizontal(int dir) {
        int left = x - width / 2 + offsetX;
        int right = left + hitboxWidth;
        int top = y - height + offsetY;
        int bottom = top + hitboxHeight / 2;
        int bottomEdge = y - 256;
        int result = 0;
        correctionX = 0;
        if (top < 0) {
            top = 0;
        } else {
            top >>= 12;
        }
        int bottomTile = bottom >> 12;
        // Rows beyond the map are clamped to the last row, and rows above it to row 0, so
        // getTileFlags only gets row numbers inside the map.
        if (bottomEdge >= GameMidlet.mapPxH) {
            bottomEdge = GameMidlet.mapTilesH - 1;
        } else {
            bottomEdge >>= 12;
        }
        if (bottomTile < 0 || bottomEdge < 0) {
            bottomEdge = 0;
            bottomTile = 0;
        } else if (bottomTile >= GameMidlet.mapTilesH || top >= GameMidlet.mapTilesH) {
            top = bottomEdge;
            bottomTile = bottomEdge;
        }
        // A dir of 0 means check the side the sprite faces.
        if (dir == 0) {
            dir = facingLeft ? -1 : 1;
        }
        if (dir < 0) {
            // Past the left map edge the sprite is pushed right by exactly -x and reported as
            // blocked.
            if (x < 0) {
                correctionX = -x;
                result = 1;
            } else if (left >= 0) {
                int tile = left >> 12;
                result = GameMidlet.getTileFlags(tile, bottomEdge) | GameMidlet.getTileFlags(tile, bottomTile) | GameMidlet.getTileFlags(tile, top);
                if ((result & 1) != 0) {
                    correctionX = GameMidlet.floorFixed(left + 4096) - left;
                }
            }
        } else if (dir > 0) {
            if (x >= GameMidlet.mapPxW) {
                // At or past the right edge the push puts x one pixel (256 units) inside the map
                // width.
                correctionX = GameMidlet.mapPxW - x - 256;
                result = 1;
            } else if (right < GameMidlet.mapPxW) {
                int tile = right >> 12;
                result = GameMidlet.getTileFlags(tile, bottomEdge) | GameMidlet.getTileFlags(tile, bottomTile) | GameMidlet.getTileFlags(tile, top);
                if ((result & 1) != 0) {
                    correctionX = GameMidlet.floorFixed(right) - right - 256;
                }
            }
        }
        return result;
    }

    /**
     * Checks the row at the top (moving up) or the feet (moving down), sampling the hitbox's left
     * column, the centre column and the right column.
     */
    public final int collideVertical(int dir) {
        int left = x - width / 2 + offsetX;
        int right = left + hitboxWidth;
        int top = y - height + offsetY;
        int bottom = y;
        int result = 0;

        correctionY = 0;

        if (left < 0) {
            left = 0;
        } else {
            left >>= 12;
        }

        if (right >= GameMidlet.mapPxW) {
            right = GameMidlet.mapTilesW - 1;
        } else {
            right >>= 12;
        }

        int midTile = x >> 12;

        if (dir < 0) {
            if (top < 0) {
                correctionY = -top;
                result = 1;
            } else {
                int row = top >> 12;
                result = GameMidlet.getTileFlags(left, row) | GameMidlet.getTileFlags(midTile, row) | GameMidlet.getTileFlags(right, row);
                // Moving up, flag 4 blocks as well as flag 1, and the result is reduced to just 1.
                if ((result & 1) != 0 || (result & 4) != 0) {
                    result = 1;
                    correctionY = GameMidlet.floorFixed(top + 4096) - top;
                }
            }
        } else if (dir > 0) {
            if (bottom >= GameMidlet.mapPxH) {
                correctionY = GameMidlet.mapPxH - bottom;
                // Hitting the map bottom reports 5, bits 1 and 4, and snaps the feet to the map
                // height.
                result = 5;
            } else {
                // The floor is tested only when this move of dir units reached or crossed
                // floorFixed(bottom). Then flag 2 also blocks, and the other flags in the result
                // are kept.
                if (bottom - dir <= GameMidlet.floorFixed(bottom)) {
                    int row = bottom >> 12;
                    result = GameMidlet.getTileFlags(left, row) | GameMidlet.getTileFlags(midTile, row) | GameMidlet.getTileFlags(right, row);
                    if ((result & 1) != 0 || (result & 2) != 0) {
                        result |= 1;
                        correctionY = GameMidlet.floorFixed(bottom) - bottom;
                    }
                }
            }
        }
        return result;
    }

    public final boolean isOnScreen() {
        // The hero must be within 128 pixels across and 176 pixels up or down; each limit is
        // shifted by 8 into map units.
        if (Math.abs(GameMidlet.heroX - x) > (128 << 8) || Math.abs(GameMidlet.heroY - y) > (176 << 8)) {
            return false;
        }
        return true;
    }

    public final void playEffect(int index) {
        // 0xFFFF marks an effect slot with no script, so nothing is started.
        if (effects[index] != 0xFFFF) {
            int script = GameMidlet.startScript(effects[index]);
            GameMidlet.runScript(script);
        }
    }

    public final boolean hasFlag(int flag) {
        if ((flags & flag) != 0) {
            return true;
        }
        return false;
    }

    public final void addFlag(int flag) {
        flags |= flag;
    }

    public final void setFlag(int flag, boolean value) {
        if (value) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    public final void toggleFlag(int flag) {
        if ((flags & flag) != 0) {
            flags &= ~flag;
        } else {
            flags |= flag;
        }
    }

    /**
     * Message 0 removes the sprite from the game; the base class ignores all other messages.
     */
    public void handleMessage(int msg, int param) {
        if (msg == 0) {
            GameMidlet.removeObject(this);
        }
    }

}
