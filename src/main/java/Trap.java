/*
 * Handles pickups and floor traps that stay in the level until used. Kinds 0 to 2 are collected on
 * touch, giving a heart or energy and time, and then removed; kind 3 springs the hero when landed
 * on while falling; kind 4 arms when nearby tiles are flagged and goes off after a delay. update
 * runs the animation and the kind 3 and 4 state timers.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Trap extends Sprite {
    /**
     * Indexed by kind minus 1: kind 1 gives 200 energy and 1 time, kind 2 gives 600 and 10.
     */
    private static final int[] energyGains = {200, 600};
    private static final int[] timeGains = {1, 10};
    public int counter;

    public final void load(DataInputStream in) throws IOException {
        init(in.readUnsignedByte(), in.readInt(), in.readInt());
    }

    public final void init(int type, int sx, int sy) {
        this.kind = type;
        if (this.kind < 3) {
            setImageIndex(11);
            setSequence(27);
            setAnimation(this.kind);
        } else {
            // Kinds 3 and above use their own image and sequence, offset from kind 3.
            setImageIndex(21 + this.kind - 3);
            setSequence(37 + this.kind - 3);
        }
        setPosition(sx, sy);
    }

    public final void checkTrigger() {
        // Positions shifted right by 12 give tile coordinates; any flag on a neighbouring tile
        // arms the trap for 60 frames.
        if (kind == 4 && GameMidlet.getNeighborFlags(x >> 12, y >> 12) != 0) {
            counter = 60;
            setState(1);
        }
    }

    public final void update() {
        nextFrame();
        if (kind == 3) {
            // Kind 3 returns to rest once its triggered animation has played through once.
            if (state == 1 && frame == 0) {
                setState(0);
            }
        } else if (kind == 4) {
            if (state == 1) {
                // After the 60-frame count the trap plays its sound and goes to state 2; when that
                // animation wraps, it kills the hero if flag 2 is set, clears the neighbouring
                // tile flags and removes itself.
                if (--counter == 0) {
                    GameMidlet.playMusicOnce(GameMidlet.ensureMusicLoaded(79));
                    setState(2);
                }
            } else if (state == 2 && frame == 0) {
                if (hasFlag(2)) {
                    GameMidlet.hero.kill();
                }
                GameMidlet.clearTileFlags(GameMidlet.getNeighborFlags(x >> 12, y >> 12));
                remove();
            }
        }
    }

    public final void activate() {
        setState(1);
    }

    public final void onTouch() {
        if (kind == 0) {
            GameMidlet.playMusicOnce(GameMidlet.ensureMusicLoaded(76));
            GameMidlet.addHeart();
            remove();
        } else if (kind <= 2) {
            GameMidlet.playMusicOnce(GameMidlet.ensureMusicLoaded(76));
            GameMidlet.hero.addEnergy(energyGains[kind - 1]);
            GameMidlet.addTime(timeGains[kind - 1]);
            remove();
        } else if (kind == 3) {
            GameMidlet.hero.interact(this);
        }
    }

    private final void remove() {
        GameMidlet.removeObject(this);
    }
}
