/*
 * Runs five kinds of level creature, each with its own update routine on top of one shared
 * animation step. Kind 0 bites when touched and can be shot down for a while, kind 1 slides back
 * and forth and hurts on touch, kind 2 drops projectiles at intervals, and kinds 3 and 4 walk
 * between two waypoints. Kind 4 charges at a provoking hero, and kind 3 attacks, shoots and drops
 * a pickup when shot dead. The countdown field is shared by attack cooldowns, recovery and spawn
 * timing, and flags record patrol, charge and drop choices.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Walker extends Sprite {
    /**
     * Every kind starts in state 0; only a kind 4 without flag 256 starts charging instead.
     */
    private static final int[] zeroes = {0, 0, 0, 0, 0};
    private int countdown;
    private int resetCount;
    private int moveLength;
    private int travelled;
    private int[] waypoints;
    private int targetX;

    public final void load(DataInputStream in) throws IOException {
        this.kind = in.readUnsignedByte();
        setImageIndex(14 + this.kind);
        setSequence(30 + this.kind);
        int startX = in.readInt();
        int startY = in.readInt();
        setPosition(startX, startY);
        this.effects = new int[2];
        for (int i = 0; i < this.effects.length; i++) {
            // Both effect ids default to 0xFFFF; only kind 3 reads a real second effect id from
            // the stream.
            this.effects[i] = 0xFFFF;
        }
        if (kind == 0 || kind == 2) {
            this.countdown = 0;
            // The stored delay is divided by the 83 ms frame length, so 1000 becomes 12 frames.
            this.resetCount = in.readShort() / 83;
        } else if (this.kind == 1) {
            int endX = in.readInt();
            int endY = in.readInt();
            int dx = endX - startX;
            int dy = endY - startY;
            int speed = in.readInt();
            // Same per-frame conversion as a kind 0 Chain: offset times speed as a 12-bit
            // fraction, then times 83/1000.
            this.velocityX = 83 * (dx * speed >> 12) / 1000;
            this.velocityY = 83 * (dy * speed >> 12) / 1000;
            this.moveLength = 83 * speed / 1000;
            this.travelled = 0;
        } else {
            // Holds two x, y pairs: the start point and a second point read from the stream.
            this.waypoints = new int[4];
            this.waypoints[0] = startX;
            this.waypoints[1] = startY;
            this.waypoints[2] = in.readInt();
            this.waypoints[3] = in.readInt();
            // Runs before the stream flags are added; with flag 512 clear, the toggle sets it and
            // the first target is the second point.
            chooseWaypoint();
            addFlag(in.readInt());
            if (this.kind == 3) {
                this.effects[1] = in.readUnsignedShort();
            }
        }
        if (kind == 4 && !hasFlag(256)) {
            startCharging();
        } else {
            setState(zeroes[this.kind]);
        }
    }

    private final void setTarget(int tx, int ty) {
        this.targetX = tx;
        // Only x is used: the walker heads toward targetX at a fixed 682 per frame and faces that
        // way, and the target y is ignored.
        this.velocityX = targetX > x ? 682 : -682;
        setFacingLeft(velocityX < 0);
    }

    // Toggles between the two stored waypoints
    private final void chooseWaypoint() {
        // Each call flips flag 512 and moves the target to the other stored point.
        toggleFlag(512);
        int i = hasFlag(512) ? 2 : 0;
        setTarget(waypoints[i], waypoints[i + 1]);
    }

    public final void update() {
        nextFrame();
        if (kind == 0) {
            updateSundew();
        } else if (kind == 1) {
            updateHazard();
        } else if (kind == 2) {
            updateDropper();
        } else if (kind == 3) {
            updateCannibal();
        } else {
            updateRhino();
        }
    }

    private final void updateRhino() {
        handleGround();
        // advance reports a blocked move, so a wall turns the rhino around.
        if (advance()) {
            turnAround();
        }
        GameMidlet.hitByShot(this);
        if (this.state == 1) {
            // Only a charging rhino can run over a cannibal.
            GameMidlet.runOverCannibal(this);
        }
    }

    private final void checkArrival() {
        if (this.velocityX > 0) {
            // The test depends on the direction of travel, so overshooting the target still counts
            // as arriving.
            if (this.x >= this.targetX) {
                chooseWaypoint();
            }
        } else {
            if (this.x <= this.targetX) {
                chooseWaypoint();
            }
        }
    }

    private final void startCharging() {
        // Charging sets flag 16, ends patrolling by clearing flag 256, and uses state 1.
        addFlag(16);
        clearFlag(256);
        setState(1);
    }

    private final void turnAround() {
        flip();
        // Without flag 1024 a turn also ends the charge and returns to patrol.
        if (!hasFlag(1024)) {
            clearFlag(16);
            addFlag(256);
            setState(0);
        }
    }

    private final void handleGround() {
        if (hasFlag(256)) {
            checkArrival();
            checkProvoked();
        } else {
            // While not patrolling, an empty tile under the walker turns it around.
            int flags = GameMidlet.getTileFlags(x >> 12, y >> 12);
            if (flags == 0) {
                turnAround();
            }
        }
    }

    private final void checkProvoked() {
        if (GameMidlet.hero.isProvoking(facingLeft)) {
            // Provocation counts within 24576 horizontally and with the hero's middle between this
            // walker's top and y.
            if (GameMidlet.absDiff(x, GameMidlet.heroX) <= 24576) {
                if (GameMidlet.inRange(GameMidlet.heroMiddleY, getTop(), y)) {
                    startCharging();
                }
            }
        }
    }

    private final void dropItem() {
        // A walker with flag 1024 leaves the larger kind 2 pickup, otherwise kind 1, at its own
        // position.
        int type = hasFlag(1024) ? 2 : 1;
        Trap trap = new Trap();
        trap.init(type, x, this.y);
        GameMidlet.addObject(trap);
        remove();
        playEffect(1);
    }

    private final void updateCannibal() {
        // State 3 counts down to dropping the pickup and being removed, 4 counts down to recovery
        // in state 0, 1 attacks, 2 fires, and 0 patrols.
        if (this.state == 3) {
            if (--this.countdown == 0) {
                dropItem();
            }
        } else if (this.state == 4) {
            if (--this.countdown == 0) {
                clearFlag(16);
                setState(0);
            }
        } else if (this.state == 1) {
            if (frame == 0) {
                if (hasFlag(2)) {
                    GameMidlet.hero.hurt();
                }
                // The 36-frame countdown blocks another attack, since react and checkSight both
                // need it at or below zero.
                setDelayedState(0, 36);
            }
        } else if (this.state == 2) {
            if (frame == 0) {
                fireAtPlayer();
            }
        } else {
            tickWhenIdle();
            if (this.state != 2) {
                if (advance()) {
                    flip();
                }
            }
        }
        // Shots are only checked while alive, in states 0 to 2.
        if (this.state < 3) {
            checkShot();
        }
    }

    private final void fireAtPlayer() {
        int dx = this.facingLeft ? -1359 : 1359;
        GameMidlet.spawnActor(2, x, getMiddleY(), dx, 0);
        setDelayedState(0, 36);
    }

    private final void checkSight() {
        if (hasFlag(2048)) {
            int dx = x - GameMidlet.heroX;
            // A positive dx means the hero is on the left, which must match the facing, within
            // 20480 horizontally and between this walker's top and y vertically.
            boolean playerLeft = dx > 0;
            if (countdown <= 0
                    && playerLeft == facingLeft
                    && Math.abs(dx) <= 20480
                    && GameMidlet.inRange(GameMidlet.heroMiddleY, getTop(), this.y)) {
                setState(2);
            }
        }
    }

    private final void checkShot() {
        if (GameMidlet.hitByShot(this)) {
            GameMidlet.playMusicOnce(GameMidlet.ensureMusicLoaded(75));
            setDelayedState(hasFlag(1024) ? 4 : 3, 36);
            addFlag(16);
        }
    }

    public final void startDeath() {
        GameMidlet.playMusicOnce(GameMidlet.ensureMusicLoaded(75));
        setDelayedState(3, 36);
        addFlag(16);
    }

    private final void tickWhenIdle() {
        if (hasFlag(256)) {
            checkArrival();
        }
        // Only reaching exactly zero clears flag 1; the countdown keeps going negative afterwards.
        if (--countdown == 0) {
            clearFlag(1);
        }
        checkSight();
    }

    public final boolean isLiveCannibal() {
        return kind == 3 && state != 3;
    }

    private final void flip() {
        velocityX = -velocityX;
        setFacingLeft(!facingLeft);
    }

    private final boolean advance() {
        x += velocityX;
        // A blocked move is undone by correctionX before reporting it.
        if ((collideHorizontal(velocityX) & 1) != 0) {
            x += correctionX;
            return true;
        }
        return false;
    }

    private final void updateSundew() {
        // State 2 bites when its animation wraps and then cools down for 36 frames, state 0 counts
        // its cooldown, and state 1 waits out resetCount frames after being shot.
        if (this.state == 2) {
            if (frame == 0) {
                if (hasFlag(2)) {
                    GameMidlet.hero.hurt();
                }
                setDelayedState(0, 36);
            }
        } else if (this.state == 0) {
            if (--countdown == 0) {
                clearFlag(1);
            }
        } else if (this.state == 1) {
            // Testing at or below zero also ends state 1 when resetCount is 0.
            if (--countdown <= 0) {
                setState(0);
            }
        }
        if (this.state != 1) {
            // A shot in state 1 is not checked, so a walker already shot down cannot be shot again
            // until it recovers.
            if (GameMidlet.hitByShot(this)) {
                GameMidlet.playMusicOnce(GameMidlet.ensureMusicLoaded(74));
                setDelayedState(1, resetCount);
            }
        }
    }

    private final void updateHazard() {
        if (this.state == 1) {
            if (frame == 0) {
                setState(0);
            }
        }
        // Moves back and forth like a kind 0 Chain, reversing when travelled passes 4096 or drops
        // below 0 while moving backward.
        translate(velocityX, velocityY);
        travelled += moveLength;
        if (travelled > 4096) {
            bounceWall();
        } else if (travelled < 0 && moveLength < 0) {
            bounceWall();
        }
    }

    private final void bounceWall() {
        flipVelocity();
        moveLength = -moveLength;
    }

    private final void updateDropper() {
        // countdown starts at 0, so the first drop happens on the first update and then once every
        // resetCount + 1 frames, as actor type 1 falling at 341.
        if (--countdown < 0) {
            countdown = resetCount;
            GameMidlet.spawnActor(1, x, y, 0, 341);
        }
    }

    public final void react() {
        // Called on contact; what happens depends on the kind and on state and countdown, so
        // touches during cooldowns do nothing.
        if (kind == 0) {
            if (this.state == 0 && countdown <= 0) {
                setState(2);
            }
        } else if (kind == 1) {
            if (this.state == 0) {
                GameMidlet.hero.hurt();
                setState(1);
            }
        } else if (kind == 3) {
            if (this.state != 1 && countdown <= 0) {
                setState(1);
            }
        } else if (kind == 4) {
            if (this.state == 1) {
                GameMidlet.hero.hurtBadly();
            }
        } else {
            // Kind 2 and any other kind only play effect 0.
            playEffect(0);
        }
    }

    private final void remove() {
        GameMidlet.removeObject(this);
    }

    private final void setDelayedState(int newState, int timer) {
        countdown = timer;
        setState(newState);
    }
}
