import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the resource files that GameMidlet loads from the jar's root (see resourceNames):
 * placeholder art (flat-colour PNGs of the sizes the code needs), silent MIDI tunes, and the
 * tile table, maps, objects and scripts of levels 0 to 6. Run by the build before the tests
 * and the jar: java src/build/java/MakeResources.java target/classes
 */
public final class MakeResources {
    private static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        write("a", png(96, 64, 0xE0A030));
        // /b: 0 hearts (full, empty), 1 energy bar (full, empty), 2 bar texture, 3 and 4 logos
        write("b", packed(png2(20, 9, 0xE02020, 0x502020), png2(60, 5, 0xF0E020, 0x505050),
                png(16, 16, 0x203060), png(64, 24, 0x30A0E0), png(64, 24, 0xE060A0)));
        write("c", png(66, 176, 0x80C0F0));
        write("d", png(66, 176, 0x70A0C0));
        write("e", png(66, 176, 0x406080));
        write("f", tileSet());
        writeSprites();
        writeAnimations();
        writeLevels();
        byte[][] tunes = new byte[15][];
        for (int i = 0; i < tunes.length; i++) {
            tunes[i] = silentMidi();
        }
        write("z", packed(tunes));
    }

    // ---- sprite sheets (SPR3) and animation tables ----

    private static void writeSprites() throws IOException {
        write("g", sheet(12, 20, 0x2040E0));                                   // hero
        write("h", sheet(12, 12, 0xF02040, 0xF0F040, 0xF0A020, 0x905020));    // heart, items, trunk
        // moving platform: a 2x2 block whose top row is drawn 16 px above its walking line, so lowered
        write("i", sheet(16, 16, new int[] {-16, -16, 0, 0}, 0xA07040, 0xA07040, 0xA07040, 0xA07040));
        write("j", sheet(16, 8, 0xB08050, 0x907040, 0x705030));               // bridge segment
        write("k", sheet(16, 16, 0x20A040));                                   // sundew
        write("l", sheet(16, 16, 0x606070));                                   // moving hazard
        write("m", sheet(8, 8, 0x4080F0));                                     // dropper and its drop
        write("n", sheet(14, 22, 0x804020));                                   // cannibal
        write("o", sheet(28, 18, 0x707070));                                   // rhino
        write("p", sheet(16, 16, 0x40C0A0));                                   // decoration 0
        write("q", sheet(16, 32, 0xC0A040));                                   // decoration 1
        write("r", sheet(14, 10, 0x30B030));                                   // toad
        write("s", sheet(8, 12, 0xD03030));                                    // dynamite
        write("t", sheet(6, 4, 0xF0F0F0));                                     // hero's shot
        write("u", sheet(12, 3, 0x603010));                                    // spear
    }

    private static void writeAnimations() throws IOException {
        int[] two = {0, 0};
        byte[][] v = new byte[15][];
        v[0] = anims(two);                                  // walker 2 (dropper) and shot 1
        v[1] = anims(two);                                  // shot 2
        v[2] = anims(two);                                  // shot 0
        v[3] = anims(two, two, two, two, two);              // cannibal
        v[4] = anims(two, two);                             // moving hazard
        v[5] = anims(two, two);                             // rhino
        v[6] = anims(two, two, two);                        // sundew
        v[7] = anims(new int[] {0}, new int[] {1}, new int[] {2}, new int[] {3}); // traps 0-2, trunk
        v[8] = anims(two, two, two, two, two, two, two, two, two);               // hero
        v[9] = anims(two, two, two);                        // dynamite
        v[10] = anims(two, two);                            // toad
        v[11] = anims(new int[] {0, 1, 2, 3});              // platform 0 (not read)
        v[12] = anims(new int[] {0}, new int[] {1}, new int[] {2}, new int[] {2}, new int[] {0}); // bridge
        v[13] = anims(two);                                 // decoration 0
        v[14] = anims(two);                                 // decoration 1
        write("v", packed(v));
    }

    // ---- levels ----

    private static final String TILES = ".#=^B";
    private static final int GROUND = 10;

    /**
     * Level 0 begins every quest (its exit, left of the start, leads to level quest + 1); quest k
     * then plays level k: 1 pick-ups and a trunk, 2 hazards and a cannibal to shoot, 3 the rhino,
     * 4 platforms, 5 the toad and the dynamite, 6 the last exit.
     */
    private static void writeLevels() throws IOException {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        // empty, ground, one-way platform, spikes, boulder (drawn as tile 49 while it stands)
        int[][] tiles = {{0, 0}, {1, 1}, {2, 2}, {3, 4}, {0, 0x10}};
        t.writeShort(tiles.length);
        for (int[] tile : tiles) {
            t.writeByte(tile[0]);
            t.writeByte(tile[1]);
        }
        String flat = "####################################";
        byte[][] maps = {
            map(".......===..............", "............#...........", "########################"),
            map(flat),
            map("######^#####################################"),
            map(flat),
            map("#########.....#####...##################"),
            map("..........................BB........", "..........................BB........", flat),
            map(flat),
        };
        byte[][] objects = new byte[8][];
        byte[][] scripts = new byte[7][];
        objects[0] = table.toByteArray();
        for (int level = 0; level < 7; level++) {
            Script s = new Script();
            Objects o = new Objects();
            o.hero(0, level == 0 ? 4 : 2, 0xFFFF);
            int exit = s.here();
            if (level == 0) {
                s.push(1).push(0).op(64).op(80).op(49).op(0);
                int failed = s.here();
                s.push(1000).push(11).op(53).hint(19).push(1001).op(32).push(5).op(48).op(0);
                o.hero(1, 4, failed);
                o.decoration(3, 1, 0, exit);
            } else if (level < 6) {
                s.push(4).push(0).op(64).op(80).op(49).push(5).op(48).op(0);
            } else {
                s.push(3).op(48).op(0);
            }
            int kill = s.here();
            s.hint(0).op(0);
            if (level == 1) {
                o.hazard(5, 7);
                o.trap(0, 10);
                o.trap(1, 12);
                o.trap(2, 13);
                o.trap(2, 14);
                o.hazard(16, 18);
                o.trap(2, 21);
                o.decoration(2, 24, 6, 0xFFFF);
                o.decoration(3, 32, 0, exit);
            } else if (level == 2) {
                int sundews = s.here();
                s.hint(56).op(0);
                o.decoration(0, 9, 0, sundews);
                o.timed(0, 12, GROUND, 3000);
                o.timed(2, 17, 6, 1000);
                o.hazard(21, 23);
                o.walker(3, 30, 34, 256 | 2048, kill);
                o.decoration(3, 41, 0, exit);
            } else if (level == 3) {
                o.walker(3, 7, 8, 256, kill);
                o.walker(4, 12, 9, 256, kill);
                o.decoration(3, 29, 0, exit);
            } else if (level == 4) {
                int platforms = s.here();
                s.hint(52).op(0);
                o.decoration(1, 4, 0, platforms);
                o.platform(7, 12, 1024);
                o.bridge(19, 3);
                o.decoration(3, 36, 0, exit);
            } else if (level == 5) {
                o.trap(3, 6);
                o.trap(4, 20);
                o.decoration(3, 32, 0, exit);
            } else if (level == 6) {
                o.decoration(3, 10, 0, exit);
            }
            objects[level + 1] = o.bytes();
            scripts[level] = s.bytes();
        }
        write("w", packed(objects));
        write("x", packed(maps));
        write("y", packed(scripts));
    }

    /** A map 11 tiles high: the rows given are the bottom ones, the rows above them are empty. */
    private static byte[] map(String... rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        int width = rows[0].length();
        d.writeShort(width);
        d.writeShort(GROUND + 1);
        for (int row = 0; row <= GROUND; row++) {
            int given = row - (GROUND + 1 - rows.length);
            for (int i = 0; i < width; i++) {
                d.writeByte(given < 0 ? 0 : TILES.indexOf(rows[given].charAt(i)));
            }
        }
        return bytes.toByteArray();
    }

    /** A level's object list. Objects stand on the ground, in the middle of the tile column given. */
    private static final class Objects {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream d = new DataOutputStream(bytes);
        private int count;

        private void record(int type, int kind, int column, int row) throws IOException {
            d.writeByte(type);
            d.writeByte(kind);
            d.writeInt(column * 4096 + 2048);
            d.writeInt(row * 4096);
            count++;
        }

        void hero(int entry, int column, int script) throws IOException {
            d.writeByte(254);
            d.writeInt(entry);
            d.writeInt(column * 4096 + 2048);
            d.writeInt(GROUND * 4096);
            d.writeShort(script);
            count++;
        }

        void trap(int kind, int column) throws IOException {
            record(255, kind, column, GROUND);
        }

        /** Walker 0 (sundew) or 2 (dropper), with its time in ms. */
        void timed(int kind, int column, int row, int ms) throws IOException {
            record(253, kind, column, row);
            d.writeShort(ms);
        }

        /** Walker 1, moving along the ground to another column and back, 2 s each way. */
        void hazard(int column, int to) throws IOException {
            record(253, 1, column, GROUND);
            d.writeInt(to * 4096 + 2048);
            d.writeInt(GROUND * 4096);
            d.writeInt(2048);
        }

        /** Walker 3 (cannibal) or 4 (rhino), with its second waypoint on the ground. */
        void walker(int kind, int column, int to, int flags, int killScript) throws IOException {
            record(253, kind, column, GROUND);
            d.writeInt(to * 4096 + 2048);
            d.writeInt(GROUND * 4096);
            d.writeInt(flags);
            if (kind == 3) {
                d.writeShort(killScript);
            }
        }

        /** Platform 0, two tiles wide, its top at ground level, moving from column to column. */
        void platform(int column, int to, int speed) throws IOException {
            d.writeByte(252);
            d.writeByte(0);
            d.writeInt(column * 4096);
            d.writeInt(GROUND * 4096);
            d.writeInt(to * 4096);
            d.writeInt(GROUND * 4096);
            d.writeInt(speed);
            d.writeShort(0xFFFF);
            count++;
        }

        /** Platform 1, a crumbling bridge at ground level. */
        void bridge(int column, int segments) throws IOException {
            d.writeByte(252);
            d.writeByte(1);
            d.writeInt(column * 4096);
            d.writeInt(GROUND * 4096);
            d.writeByte(segments);
            d.writeShort(0xFFFF);
            count++;
        }

        /** A decoration with the script run when the hero touches it; kind 2 shows its hint at *. */
        void decoration(int kind, int column, int hint, int touch) throws IOException {
            record(251, kind, column, GROUND);
            if (kind == 2) {
                d.writeInt(hint);
            }
            d.writeShort(touch);
            d.writeShort(0xFFFF);
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream a = new DataOutputStream(all);
            a.writeShort(count);
            a.write(bytes.toByteArray());
            return all.toByteArray();
        }
    }

    /** Script bytecode, as GameMidlet.stepScript reads it. */
    private static final class Script {
        private final ByteArrayOutputStream code = new ByteArrayOutputStream();

        Script op(int op) {
            code.write(op);
            return this;
        }

        Script push(int value) {
            code.write(16);
            code.write(value >>> 24);
            code.write(value >>> 16);
            code.write(value >>> 8);
            code.write(value);
            return this;
        }

        /** Event 2: show hint h. */
        Script hint(int h) {
            return push(2).push(h).op(49);
        }

        int here() {
            return code.size();
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream a = new DataOutputStream(all);
            a.writeShort(code.size());
            a.write(code.toByteArray());
            return all.toByteArray();
        }
    }

    // ---- file forms ----

    /** A packed file: u16 offset and u16 length for each entry, then the entries. */
    private static byte[] packed(byte[]... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        int offset = 4 * entries.length;
        for (byte[] entry : entries) {
            d.writeShort(offset);
            d.writeShort(entry.length);
            offset += entry.length;
        }
        for (byte[] entry : entries) {
            d.write(entry);
        }
        return bytes.toByteArray();
    }

    private static byte[] sheet(int w, int h, int... colours) throws IOException {
        return sheet(w, h, new int[colours.length], colours);
    }

    /** A sprite sheet of one block: one frame of the sheet's size for each colour, dy px up. */
    private static byte[] sheet(int w, int h, int[] dy, int... colours) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(0x53505233);
        d.writeShort(colours.length);
        d.writeShort(w);
        d.writeShort(h);
        d.writeInt(0x46444154);
        d.writeInt(0);
        for (int i = 0; i < colours.length; i++) {
            byte[] png = png(w, h, colours[i]);
            d.writeByte(0);
            d.writeByte(dy[i]);
            d.writeInt(png.length);
            d.write(png);
        }
        d.writeInt(0);
        return bytes.toByteArray();
    }

    /** An animation table: each animation a list of frame numbers. */
    private static byte[] anims(int[]... animations) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        int length = 0;
        for (int[] a : animations) {
            length += a.length;
        }
        d.writeShort(animations.length);
        d.writeShort(length);
        int offset = 0;
        for (int[] a : animations) {
            d.writeShort(a.length);
            d.writeShort(offset);
            offset += a.length;
        }
        for (int[] a : animations) {
            for (int frame : a) {
                d.writeByte(frame);
            }
        }
        return bytes.toByteArray();
    }

    /** The tile set: 8x8 tiles of 16 px, each a flat colour (0 ground, 1 platform, 2 spikes, 48 boulder). */
    private static byte[] tileSet() throws IOException {
        int[] colours = new int[64];
        for (int i = 0; i < 64; i++) {
            colours[i] = 0x808080 ^ (i * 0x0A1408);
        }
        colours[0] = 0x805020;
        colours[1] = 0x40A040;
        colours[2] = 0xC0C0C0;
        colours[48] = 0x505050;
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                image.setRGB(x, y, colours[(y / 16) * 8 + x / 16]);
            }
        }
        return encode(image);
    }

    private static byte[] png(int w, int h, int colour) throws IOException {
        return png2(w, h, colour, colour);
    }

    /** An image whose left half has one colour and right half another. */
    private static byte[] png2(int w, int h, int left, int right) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, x < w / 2 ? left : right);
            }
        }
        return encode(image);
    }

    private static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** A standard MIDI file of one track that holds no notes. */
    private static byte[] silentMidi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(4);
        d.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        return bytes.toByteArray();
    }

    private static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }
}
