import javax.microedition.lcdui.Graphics;

/**
 * Lightweight sprite wrapper around {@link SpriteDecoder}.
 * <p>
 * The decoder uses a handful of static fields to store the current
 * playback state. This class mirrors that state so you can track multiple sprite
 * instances without keeping a reference to every moving part. Use
 * {@link #update()} within your logic loop to advance the animation and
 * {@link #paint(Graphics)} during paint to render the current pose.
 */
public class Sprite {
    // track which animation and pose are selected
    public byte group;
    public byte direction;
    public byte partIndex;
    public byte kind;

    // frame timing state
    public long startTime;
    public byte initialized;

    // positional bookkeeping
    public byte id;
    public short timer;
    public short startX;
    public short startY;
    public short posX;
    public short posY;
    public short snapX;
    public short snapY;

    // bookkeeping used by the animation engine
    public byte stepDir;
    public boolean stopped;

    public Sprite(int id, int group, int direction, int x, int y, int kind) {
        init(id, group, direction, x, y, kind);
    }

    public void start() {
        startTime = System.currentTimeMillis();
        stopped = false;
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Places the sprite at x, y plus the anchor offset for this direction. A reverse sequence
     * (flag 0x20) begins at its last part, so the position adds up every step vector; a forward
     * one adds only the first.
     */
    public void setPose(int direction, int x, int y) {
        this.direction = (byte) direction;
        timer = 0;

        boolean reverse = (SpriteDecoder.animFlag[group][direction] & 0x20) != 0;

        posX = (short) (x + SpriteDecoder.spritepackpoints[group][direction * 2]);
        posY = (short) (y + SpriteDecoder.spritepackpoints[group][(direction * 2) + 1]);

        if (SpriteDecoder.SEQ_ANIM_LEN[group][direction] > 0) {
            if (reverse) {
                stepDir = -1;
                int i = 0;
                while (i < SpriteDecoder.SEQ_ANIM_LEN[group][direction]) {
                    posX += SpriteDecoder.spritepackcontrolPoints[group][direction][i][0];
                    posY += SpriteDecoder.spritepackcontrolPoints[group][direction][i][1];
                    i++;
                }
                partIndex = (byte) (SpriteDecoder.SEQ_ANIM_LEN[group][direction] - 1);
            } else {
                stepDir = 1;
                partIndex = 0;
                posX += SpriteDecoder.spritepackcontrolPoints[group][direction][0][0];
                posY += SpriteDecoder.spritepackcontrolPoints[group][direction][0][1];
            }
        }

        // The snap, start and current positions are all set equal, so a new pose begins with no
        // travelled distance.
        snapX = posX;
        snapY = posY;
        startX = posX;
        startY = posY;
    }

    /**
     * Leaves the sprite stopped; call start to record the start time and begin animating.
     */
    public void init(int id, int group, int direction, int x, int y, int kind) {
        this.id = (byte) id;
        this.group = (byte) group;
        stopped = true;
        timer = 0;
        this.kind = (byte) kind;
        posX = (short) x;
        posY = (short) y;
        setPose(direction, posX, posY);
        initialized = 1;
    }

    // helpers to synchronize with the decoder's static state fields
    private final void pushState() {
        SpriteDecoder.startX = snapX;
        SpriteDecoder.startY = snapY;
        SpriteDecoder.currentX = posX;
        SpriteDecoder.currentY = posY;
        SpriteDecoder.anchorX = startX;
        SpriteDecoder.anchorY = startY;
        SpriteDecoder.currentFrame = partIndex;
        SpriteDecoder.sequenceAnimId = direction;
        SpriteDecoder.moduleAnimId = group;
        SpriteDecoder.lastTime = startTime;
        SpriteDecoder.direction = stepDir;
        SpriteDecoder.loopCount = timer;
        SpriteDecoder.finished = stopped;
    }

    /**
     * The group and direction are not pulled back, since the decoder does not change them during
     * an update.
     */
    private final void pullState() {
        snapX = SpriteDecoder.startX;
        snapY = SpriteDecoder.startY;
        posX = SpriteDecoder.currentX;
        posY = SpriteDecoder.currentY;
        startX = SpriteDecoder.anchorX;
        startY = SpriteDecoder.anchorY;
        partIndex = SpriteDecoder.currentFrame;
        startTime = SpriteDecoder.lastTime;
        stepDir = SpriteDecoder.direction;
        timer = SpriteDecoder.loopCount;
        stopped = SpriteDecoder.finished;
    }

    /**
     * The push, update and pull must run together in this order, or one sprite's state would leak
     * into another's.
     */
    public void update() {
        pushState();
        SpriteDecoder.updateAnimation();
        pullState();
    }

    public void paint(Graphics g) {
        SpriteDecoder.drawSequenceFrame(group, direction, partIndex, posX, posY, g);
    }
}
