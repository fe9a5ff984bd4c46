/*
 * Loads a scenery object whose kind picks how it looks and behaves. Kind 3 is an invisible 4096 by
 * 4096 area that is never drawn or animated, kind 2 shows a hint text when used, and other kinds
 * play effect 1 instead.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Decoration extends Sprite {
    private int hintId;

    public final void load(DataInputStream in) throws IOException {
        this.kind = in.readUnsignedByte();
        if (kind == 2) {
            setImageIndex(11);
            setSequence(27);
            setAnimation(3);
        } else if (kind == 3) {
            // Invisible trigger area
            this.height = 4096;
            width = 4096;
        } else {
            setImageIndex(19 + this.kind);
            setSequence(35 + this.kind);
        }
        // The position comes before the optional hint id, so the stream order is kind, x, y, the
        // hint id for kind 2 only, then two effect ids.
        setPosition(in.readInt(), in.readInt());
        if (kind == 2) {
            this.hintId = in.readInt();
        }
        this.effects = new int[2];
        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i] = in.readUnsignedShort();
        }
    }

    public final void paint(Graphics g) {
        if (kind != 3) {
            super.paint(g);
        }
    }

    public final void update() {
        if (kind != 3) {
            nextFrame();
        }
    }

    public final boolean interact() {
        if (kind == 2) {
            GameMidlet.showMessage(GameMidlet.getHintText(hintId));
        } else {
            playEffect(1);
        }
        // Every call reports the interaction as handled, whatever the kind.
        return true;
    }
}
