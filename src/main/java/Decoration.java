import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Decoration extends Sprite {
    private int itemId;

    public final void load(DataInputStream in) throws IOException {
        this.pivotX = in.readUnsignedByte();
        if (pivotX == 2) {
            setImageIndex(11);
            setSequence(27);
            setAnimation(3);
        } else if (pivotX == 3) {
            // Invisible trigger area
            this.height = 4096;
            width = 4096;
        } else {
            setImageIndex(19 + this.pivotX);
            setSequence(35 + this.pivotX);
        }
        setPosition(in.readInt(), in.readInt());
        if (pivotX == 2) {
            this.itemId = in.readInt();
        }
        this.effects = new int[2];
        for (int i = 0; i < this.effects.length; i++) {
            this.effects[i] = in.readUnsignedShort();
        }
    }

    public final void paint(Graphics g) {
        if (pivotX != 3) {
            super.paint(g);
        }
    }

    public final void update() {
        if (pivotX != 3) {
            nextFrame();
        }
    }

    public final boolean interact() {
        if (pivotX == 2) {
            GameMidlet.showMessage(GameMidlet.getHintText(itemId));
        } else {
            playEffect(1);
        }
        return true;
    }
}
