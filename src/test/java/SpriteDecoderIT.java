/*
 * Writes small sprite .dat files in memory, loads them through SpriteDecoder's static methods in
 * the running MIDlet, and reads back the pixels of the images it builds. raw and dat lay out the
 * records, and loadBitmap loads one file of eight frames with a second palette. Each test makes
 * sprites from a handle and frees the sprite and data slots when done. The last test fills the
 * decoder's animation tables for a free slot by hand and drives a Sprite with the game loop
 * paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** SpriteDecoder turning a small .dat that the test writes into images, in the running MIDlet at its title, where it decodes nothing. */
public class SpriteDecoderIT {

    static final int W = 4, H = 2;
    static final int[] PALETTE = {0x000000, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff, 0xff00ff, 0x808080};

    @BeforeClass
    public static void startGame() throws Exception {
        Host.toTitle();
    }

    /** A raw record: flag byte, bit depth, pixel map size, the map and the packed pixels. */
    static byte[] raw(int flags, int bits, int[] map, int... data) {
        // Three header bytes, then the map, then the packed pixels.
        byte[] r = new byte[3 + map.length + data.length];
        r[0] = (byte) flags;
        r[1] = (byte) bits;
        r[2] = (byte) map.length;
        for (int i = 0; i < map.length; i++) r[3 + i] = (byte) map[i];
        for (int i = 0; i < data.length; i++) r[3 + map.length + i] = (byte) data[i];
        return r;
    }

    static byte[] dat(byte[][] palettes, byte[][] frames, int transparent) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x90, 0x05, 2});
        out.writeShort(palettes.length + frames.length + 1);
        out.writeShort(W);
        out.writeShort(H);
        out.writeShort(palettes.length + 1);
        out.write(new byte[] {0, 0});
        // Eight colours of 3 bytes each, plus 1: 25.
        out.writeShort(PALETTE.length * 3 + 1);
        for (byte[] p : palettes) out.writeShort(p.length);
        for (byte[] f : frames) out.writeShort(f.length);
        out.write(0);
        // -1 goes out as 0xFFFF; loadBitmap passes -1, and the transparency test passes 2.
        out.writeShort(transparent);
        out.write(0);
        for (int c : PALETTE) out.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
        for (byte[] p : palettes) out.write(p);
        for (byte[] f : frames) out.write(f);
        return bytes.toByteArray();
    }

    static final int[] NONE = {};

    static int loadBitmap() throws Exception {
        // Each frame is 4 by 2, so 8 pixels: bit depths 1, 2, 4, 5, 6 and 8, then a flagged 8-bit
        // frame and a 1-bit frame with a two-entry map.
        byte[][] frames = {
                raw(1, 1, NONE, 0x5A),
                raw(1, 2, NONE, 0x1B, 0xE4),
                raw(1, 4, NONE, 0x01, 0x23, 0x45, 0x67),
                // 1..7, 0 in 5 bits each
                raw(1, 5, NONE, 0x08, 0x86, 0x42, 0x98, 0xE0),
                // 7..0 in 6 bits each
                raw(1, 6, NONE, 0x1C, 0x61, 0x44, 0x0C, 0x20, 0x40),
                raw(1, 8, NONE, 0, 1, 2, 3, 4, 5, 6, 7),
                raw(1 | 8 | 128, 8, NONE, 0, 1, 2, 3, 4, 5, 6, 7),
                raw(1, 1, new int[] {6, 7}, 0x5A),
        };
        // palette 1 turns entries 0 and 1 into white and dark blue
        byte[] palette1 = {0, 1, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, 1, 0, 0, 0x40};
        int handle = (Integer) Host.call("SpriteDecoder", "loadSprite", new ByteArrayInputStream(dat(new byte[][] {palette1}, frames, -1)), false);
        // The width read back from the decoder's per-handle table shows the header was read.
        assertEquals(W, ((short[]) Host.get("SpriteDecoder", "bitmapWidth"))[handle]);
        return handle;
    }

    static int[] pixels(int sprite, int frame) throws Exception {
        return pixels(((Image[][]) Host.get("SpriteDecoder", "frameImages"))[sprite][frame]);
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[W * H];
        image.getRGB(rgb, 0, W, 0, 0, W, H);
        // Masks off alpha so the comparisons see only RGB.
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
        return rgb;
    }

    static int[] colors(int... indices) {
        int[] rgb = new int[indices.length];
        for (int i = 0; i < rgb.length; i++) rgb[i] = PALETTE[indices[i]];
        return rgb;
    }

    static void assertPixels(int[] expected, int[] actual) {
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
    }

    @Test
    public void rawFramesOfEveryBitDepthMirrorAndPixelMap() throws Exception {
        int handle = loadBitmap();
        int sprite = (Integer) Host.call("SpriteDecoder", "createSprite", handle, true, false, null);
        // 0x5A is binary 01011010, so at 1 bit per pixel the eight pixels read 0,1,0,1,1,0,1,0
        // from the high bit down.
        assertPixels(colors(0, 1, 0, 1, 1, 0, 1, 0), pixels(sprite, 0));
        // At 2 bits, 0x1B splits into 00 01 10 11 and 0xE4 into 11 10 01 00.
        assertPixels(colors(0, 1, 2, 3, 3, 2, 1, 0), pixels(sprite, 1));
        assertPixels(colors(0, 1, 2, 3, 4, 5, 6, 7), pixels(sprite, 2));
        // The five bytes run 00001 00010 00011 00100 00101 00110 00111 00000 in 5-bit groups,
        // across byte edges.
        assertPixels(colors(1, 2, 3, 4, 5, 6, 7, 0), pixels(sprite, 3));
        // In 6-bit groups the six bytes give 000111 down to 000000.
        assertPixels(colors(7, 6, 5, 4, 3, 2, 1, 0), pixels(sprite, 4));
        assertPixels(colors(0, 1, 2, 3, 4, 5, 6, 7), pixels(sprite, 5));
        // The same data as frame 5, with flags 8 and 128 added, comes out with each row of four
        // reversed.
        assertPixels(colors(3, 2, 1, 0, 7, 6, 5, 4), pixels(sprite, 6));
        // With the map {6, 7}, bit value 0 draws colour 6 and bit value 1 draws colour 7.
        assertPixels(colors(6, 7, 6, 7, 7, 6, 7, 6), pixels(sprite, 7));

        Host.call("SpriteDecoder", "clearSlot", sprite, false);
        assertNull(((Image[][]) Host.get("SpriteDecoder", "frameImages"))[sprite]);
        Host.call("SpriteDecoder", "clearDataSlot", handle);
    }

    @Test
    public void paletteSelectionAndAdjustment() throws Exception {
        int handle = loadBitmap();
        Host.call("SpriteDecoder", "setPaletteIndex", handle, 1);
        int sprite = (Integer) Host.call("SpriteDecoder", "createSprite", handle, true, false, null);
        int[] expected = colors(0, 1, 0, 1, 1, 0, 1, 0);
        // Palette 1 swaps entries 0 and 1 only, and frame 0 uses just those two.
        for (int i = 0; i < expected.length; i++) expected[i] = expected[i] == 0 ? 0xffffff : 0x000040;
        assertPixels(expected, pixels(sprite, 0));
        // Frame 5 shows all eight entries: entries 2 to 7 keep the base colours.
        assertPixels(new int[] {0xffffff, 0x000040, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff, 0xff00ff, 0x808080}, pixels(sprite, 5));
        Host.call("SpriteDecoder", "clearSlot", sprite, false);

        // back to palette 0, then darkened to half
        Host.call("SpriteDecoder", "setPaletteIndex", handle, 0);
        Host.call("SpriteDecoder", "setAlpha", handle, 50, false);
        sprite = (Integer) Host.call("SpriteDecoder", "createSprite", handle, true, false, null);
        // At 50, each channel is halved rounding down: 0xff becomes 0x7f, 0x80 becomes 0x40, and
        // black stays 0.
        assertPixels(new int[] {0, 0x7f0000, 0x007f00, 0x00007f, 0x7f7f00, 0x007f7f, 0x7f007f, 0x404040}, pixels(sprite, 5));
        Host.call("SpriteDecoder", "clearSlot", sprite, false);

        // doubled, then each entry greyed to the average of its channels
        Host.call("SpriteDecoder", "setAlpha", handle, 200, true);
        sprite = (Integer) Host.call("SpriteDecoder", "createSprite", handle, true, false, null);
        // As expected here, single-channel colours come out as grey 0x54, two-channel ones as
        // 0xa9, and the mid grey stays 0x80.
        assertPixels(new int[] {0, 0x545454, 0x545454, 0x545454, 0xa9a9a9, 0xa9a9a9, 0xa9a9a9, 0x808080}, pixels(sprite, 5));
        Host.call("SpriteDecoder", "clearSlot", sprite, false);
        Host.call("SpriteDecoder", "clearDataSlot", handle);
    }

    @Test
    public void lazySpriteDrawsAMirroredReuseFrameFromItsSource() throws Exception {
        // frame 1 takes frame 0's pixels, mirrored; only frame 1 is asked for
        byte[][] frames = {raw(1, 8, NONE, 0, 1, 2, 3, 4, 5, 6, 7), {2 | (byte) 128, 0, 0}};
        int handle = (Integer) Host.call("SpriteDecoder", "loadSprite", new ByteArrayInputStream(dat(new byte[0][], frames, -1)), false);
        int sprite = (Integer) Host.call("SpriteDecoder", "createSprite", handle, true, true, null);
        // cacheModule prepares frame 1 alone, and drawModule paints it at 0,0 onto an offscreen
        // image of the frame's size, read back like a frame.
        Host.call("SpriteDecoder", "cacheModule", sprite, 1, false);
        Image screen = Image.createImage(W, H);
        Host.call("SpriteDecoder", "drawModule", sprite, 1, 0, 0, screen.getGraphics());
        // Frame 0's entries 0 to 7 with each row reversed, as the flagged frame in loadBitmap
        // gives.
        assertPixels(colors(3, 2, 1, 0, 7, 6, 5, 4), pixels(screen));
        Host.call("SpriteDecoder", "clearSlot", sprite, false);
        Host.call("SpriteDecoder", "clearDataSlot", handle);
    }

    @Test
    public void transparentIndexClearsOnlyThatPaletteEntry() throws Exception {
        byte[][] frames = {raw(1, 8, NONE, 0, 1, 2, 3, 4, 5, 6, 7)};
        // Transparent index 2: pixel i holds entry i, so only pixel 2 should lose its alpha.
        int handle = (Integer) Host.call("SpriteDecoder", "loadSprite", new ByteArrayInputStream(dat(new byte[0][], frames, 2)), false);
        int sprite = (Integer) Host.call("SpriteDecoder", "createSprite", handle, true, false, null);
        Image image = ((Image[][]) Host.get("SpriteDecoder", "frameImages"))[sprite][0];
        int[] rgb = new int[W * H];
        image.getRGB(rgb, 0, W, 0, 0, W, H);
        // Not masked here, so the top byte is the alpha: 0 for entry 2 and 0xff for every other
        // entry.
        for (int i = 0; i < rgb.length; i++) assertEquals("alpha of entry " + i, i == 2 ? 0 : 0xff, rgb[i] >>> 24);
        Host.call("SpriteDecoder", "clearSlot", sprite, false);
        Host.call("SpriteDecoder", "clearDataSlot", handle);
    }

    @Test
    public void translatedLoopHoldsItsPlaceBeforeWrappingToItsStart() throws Exception {
        // a partial-frame loop (flags 0x04 and 0x08) of two frames with a step of 20 px into
        // frame 0, on its last frame with 3 s of its 8 s delay gone, waits there rather than wrap.
        // The game loop stops, so that no other sprite shares the decoder's animation state.
        Host.pauseGame();
        int g = 0;
        // The first slot not in use, so the hand-filled tables below touch no loaded sprite.
        boolean[] inUse = (boolean[]) Host.get("SpriteDecoder", "inUse");
        while (inUse[g]) g++;
        ((byte[][]) Host.get("SpriteDecoder", "SEQ_ANIM_LEN"))[g] = new byte[] {2};
        ((byte[][]) Host.get("SpriteDecoder", "animFlag"))[g] = new byte[] {0x04 | 0x08};
        ((byte[][][]) Host.get("SpriteDecoder", "frameDurations"))[g] = new byte[][] {{(byte) 255, (byte) 255}};
        ((byte[][][][]) Host.get("SpriteDecoder", "spritepackcontrolPoints"))[g] = new byte[][][] {{{20, 0}, {0, 0}}};
        ((short[][]) Host.get("SpriteDecoder", "spritepackpoints"))[g] = new short[] {0, 0};
        // The expected posX of 70 below is the 50 given here plus frame 0's 20 px step.
        Object sprite = Host.type("Sprite").getConstructor(int.class, int.class, int.class, int.class, int.class, int.class)
                .newInstance(0, g, 0, 50, 0, 0);
        Host.call(sprite, "start");
        Host.set(sprite, "partIndex", (byte) 1);
        Host.set(sprite, "startTime", System.currentTimeMillis() - 3000);
        Host.call(sprite, "update");
        assertEquals(70, Host.num(sprite, "posX"));
        assertEquals(1, Host.num(sprite, "partIndex"));
        // Showing the canvas again resumes the game loop that was paused above.
        Host.display().setCurrent(Host.canvas());
    }
}
