/*
 * Drives the player character from a per-frame update with a numbered state: 1 standing, 0
 * walking, 2 falling, 3 rising, 4 provoking, 5 firing, 6 and 7 timed states, 9 a final pose.
 * update first runs state timers or keyboard input, then move applies speed, gravity or a mounted
 * Chain's motion, and tile collision. onKey turns single key presses into jumps, shots and
 * provokes, while Trap, Walker and GameMidlet call the damage and message methods. energy refills
 * every frame and must be full to fire.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Sprite {
    /**
     * Kept between 0 and 2000 by addEnergy; refilling at 83 per frame takes 25 frames from empty
     * to full.
     */
    public int energy;
    private int stateTimer;
    /**
     * The Chain being ridden: its horizontal speed is added to the hero's, and its vertical speed
     * replaces the hero's.
     */
    public Chain mount;

    public final void load(DataInputStream in) throws IOException {
        setImageIndex(10);
        setSequence(26);
        setPosition(in.readInt(), in.readInt());
        // The hero record also carries a script id, which is stored in GameMidlet.
        GameMidlet.pendingScript = in.readUnsignedShort();
        addEnergy(2000);
        setStateStopped(1);
    }

    public final void render(Graphics g) {
        paint(g);
    }

    public final void update() {
        nextFrame();
        // States 7 and 6 both run 36-frame timers set by setStateTimed; at zero, 7 calls
        // checkDeath and 6 returns to standing and stops waiting scripts.
        if (state == 7) {
            if (--stateTimer == 0) {
                GameMidlet.checkDeath();
            }
        } else if (state == 6) {
            if (--stateTimer == 0) {
                setStateStopped(1);
                GameMidlet.stopScriptsWaiting(1000);
            }
        } else if (state == 4) {
            // States 4 and 5 end when the animation wraps back to frame 0.
            if (frame == 0) {
                setStateStopped(1);
            }
        } else if (state == 5) {
            if (frame == 0) {
                setStateStopped(1);
            }
        } else if (state != 9) {
            handleInput();
        }
        // Only state 7 skips movement, shot checks and energy refill.
        if (state != 7) {
            move();
            GameMidlet.checkShotsAtHero();
            regenerate();
        }
    }

    private void move() {
        int vx = velocityX;
        if (mount != null) {
            vx += mount.getDx();
        }
        x += vx;
        int flags = collideHorizontal(vx);
        // Bit 1 from the horizontal collision means a blocked move, undone by correctionX.
        if ((flags & 1) != 0) {
            x += correctionX;
        }
        if (mount != null) {
            // Riding ends once the chain no longer has flag 1.
            if (!mount.hasFlag(1)) {
                detach();
            }
        } else {
            // Gravity of 341 per frame, clamped to 4096, applies only when not mounted.
            velocityY = GameMidlet.clampValue(velocityY + 341, -4096, 4096);
        }
        int vy = velocityY;
        if (mount != null) {
            vy = mount.getDy();
        }
        y += vy;
        int vflags = collideVertical(vy);
        y += correctionY;
        // Landing turns falling into standing and rising into falling, and ends any ride.
        if ((vflags & 1) != 0) {
            if (state == 2) {
                setStateStopped(1);
            } else if (state == 3) {
                setState(2);
            }
            detach();
            velocityY = 0;
        }
        // Any downward speed switches to the falling state, even right after a jump.
        if (velocityY > 0 && state != 2) {
            setState(2);
        }
        // Bit 4 from either axis's collision is fatal.
        if (((flags | vflags) & 4) != 0) {
            kill();
        }
    }

    private void handleInput() {
        boolean right = (GameCanvas.keyState & 8) != 0;
        boolean left = (GameCanvas.keyState & 4) != 0;
        if (left || right) {
            switch (state) {
                case 0:
                case 2:
                case 3:
                    // Airborne states keep steering at speed 921; standing switches to walking
                    // first, and other states ignore direction keys.
                    velocityX = left ? -921 : 921;
                    break;
                case 1:
                    setState(0);
                    velocityX = left ? -921 : 921;
                    break;
            }
        }
        // Facing changes only when the held direction opposes the current facing; a release leaves
        // it as is.
        if ((facingLeft && right) || (!facingLeft && left)) {
            setFacingLeft(left);
        }
        if (state == 0 && !right && !left) {
            setStateStopped(1);
        }
    }

    public final void onKey(int key) {
        // Standing and walking accept every action; rising and falling allow only shots. The key
        // values tested match the bits getKeyMask produces.
        if (state <= 1) {
            if (key == 1) {
                launch(0);
            } else if (key == 32) {
                requestUse();
            } else if (key == 128) {
                launch(-921);
            } else if (key == 256) {
                launch(921);
            } else if (key == 16) {
                if (canFire()) {
                    shootThenStand();
                }
            } else if (key == 2) {
                if (GameMidlet.canProvoke) {
                    provoke();
                }
            }
        } else if (state <= 3 && key == 16 && canFire()) {
            fire();
        }
    }

    private final void requestUse() {
        if (mount == null) {
            // Flag 256 is only requested while not riding a chain.
            addFlag(256);
        }
    }

    public final boolean canFire() {
        // Firing needs the weapon and a completely full energy bar, which fire then empties.
        return (GameMidlet.hasWeapon && energy == 2000);
    }

    private void fire() {
        setAnimation(8);
        energy = 0;
        int dx = facingLeft ? -1359 : 1359;
        // Spawns actor type 0 at the front edge; Bullet gives that type range 24576, so at speed
        // 1359 it lasts 19 frames.
        GameMidlet.spawnActor(0, facingLeft ? getLeft() : getRight(), getMiddleY(), dx, 0);
        GameMidlet.playMusicOnce(GameMidlet.ensureMusicLoaded(68));
    }

    private void shootThenStand() {
        fire();
        setStateStopped(5);
    }

    private void regenerate() {
        if (energy < 2000) {
            addEnergy(83);
        }
    }

    public final void addEnergy(int e) {
        energy = GameMidlet.clampValue(energy + e, 0, 2000);
    }

    public final void interact(Trap t) {
        if (state == 2) {
            t.activate();
            bounce();
        }
    }

    private final void bounce() {
        GameMidlet.playMusicOnce(GameMidlet.ensureMusicLoaded(69));
        GameMidlet.vibrate(100);
        detach();
        // Bouncing off a trap gives -4096 vertical speed, stronger than the -2730 of a normal
        // jump.
        velocityY = -4096;
        setState(3);
    }

    private final void launch(int vx) {
        if (vx != 0) {
            setFacingLeft(vx < 0);
        }
        detach();
        velocityX = vx;
        velocityY = -2730;
        setState(3);
    }

    private final void provoke() {
        GameMidlet.playMusicOnce(GameMidlet.ensureMusicLoaded(73));
        setStateStopped(4);
    }

    public final void attach(Chain c) {
        // Attaching to the chain already ridden changes nothing; a new one snaps y to the chain
        // and stops the hero.
        if (mount != c) {
            mount = c;
            this.y = c.y;
            setStateStopped(1);
        }
    }

    private final void detach() {
        if (mount != null) {
            mount = null;
            // Vertical speed is zeroed only when a ride actually ends.
            velocityY = 0;
        }
    }

    public final void hurt() {
        takeDamage(1);
    }

    public final void hurtBadly() {
        takeDamage(2);
    }

    public final void takeDamage(int halves) {
        GameMidlet.removeHearts(halves);
        // Damage is counted in halves; reaching zero hearts kills, otherwise only the hurt sound
        // plays.
        if (GameMidlet.getHearts() == 0) {
            die();
        } else {
            GameMidlet.playMusicOnce(GameMidlet.ensureMusicLoaded(70));
        }
    }

    public final void kill() {
        GameMidlet.removeHearts(2);
        die();
    }

    public final void die() {
        GameMidlet.playMusicOnce(GameMidlet.ensureMusicLoaded(71));
        setStateTimed(7, 36);
    }

    public final void handleMessage(int msg, int param) {
        if (msg == 10) {
            GameMidlet.playMusicOnce(GameMidlet.ensureMusicLoaded(72));
            setStateTimed(6, 36);
        } else if (msg == 11) {
            GameMidlet.playMusicOnce(GameMidlet.ensureMusicLoaded(71));
            // State 9 is assigned directly with animation 7, and update afterwards neither reads
            // input nor counts a timer for it.
            state = 9;
            setAnimation(7);
        }
    }

    private final void setStateStopped(int newState) {
        velocityY = 0;
        velocityX = 0;
        setState(newState);
    }

    private final void setStateTimed(int newState, int timer) {
        stateTimer = timer;
        setStateStopped(newState);
    }

    public final boolean isProvoking(boolean otherFacingLeft) {
        // True only while provoking and facing the opposite way from the sprite asking.
        return state == 4 && facingLeft != otherFacingLeft;
    }
}
