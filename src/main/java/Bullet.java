public final class Bullet extends Sprite {
    private static final int[] lifetimes = {24576, 4096, 24576};
    private int life;

    public final void spawn(int type, int sx, int sy, int dx, int dy) {
        this.kind = type;
        setImageIndex(23 + type);
        setSequence(39 + type);
        // The type indexes lifetimes, so only types 0 to 2 are valid.
        this.life = lifetimes[type];
        this.velocityX = dx;
        this.velocityY = dy;
        setFacingLeft(dx < 0);
        setPosition(sx, sy);
    }

    public final void update() {
        nextFrame();
        x += velocityX;
        // Range is spent only by horizontal distance. A type 0 shot at 1359 per frame is removed
        // on its 19th update.
        life -= Math.abs(velocityX);
        int flags = collideHorizontal(velocityX);
        y += velocityY;
        flags |= collideVertical(velocityY);
        if ((flags & 1) != 0 || life < 0) {
            remove();
        }
        if (kind == 1) {
            // Type 1 falls under gravity
            velocityY = GameMidlet.clampValue(velocityY + 341, -4096, 4096);
        }
    }

    public final void remove() {
        GameMidlet.removeActor(this);
    }
}
