/*
 * Accepts PCM written to a line and throws it away, sleeping in write so that playback takes real
 * time counted from start.
 */
package nullaudio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/** The stand-in mixer and its source line in one: written frames are counted, paced and dropped. */
public class NullLine implements Mixer, SourceDataLine {

    static final Mixer.Info INFO = new Mixer.Info("Null audio", "stand-in", "discards all audio", "1") {
    };

    private static final AudioFormat ANY = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
            16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
    private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, ANY);

    private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    private boolean open, running;
    private long frames, startNanos;

    // Mixer
    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) throw new IllegalArgumentException(info.toString());
        return new NullLine();
    }
    public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
    public void unsynchronize(Line[] lines) { }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    // Line
    public Line.Info getLineInfo() { return LINE; }
    public void open() { open = true; }
    public void close() { open = running = false; }
    public boolean isOpen() { return open; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException(control.toString()); }
    /**
     * Listeners are ignored, so no OPEN, START, STOP or CLOSE events reach them, unlike a Java
     * Sound line, which sends them.
     */
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }

    // SourceDataLine
    public void open(AudioFormat format, int bufferSize) { open(format); }
    public void open(AudioFormat format) {
        this.format = format;
        open();
    }

    /** Blocks as long as the frames would take to play, as a sound card's full buffer does. */
    public int write(byte[] b, int off, int len) {
        if (!running) return 0;
        frames += len / format.getFrameSize();
        long due = startNanos + (long) (frames * 1e9 / format.getFrameRate());
        long wait = (due - System.nanoTime()) / 1000000;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return len;
    }

    /**
     * Returns at once, where a Java Sound line's drain blocks until the queued data has played;
     * here write has already waited.
     */
    public void drain() { }
    public void flush() { }
    public void start() {
        running = true;
        frames = 0;
        startNanos = System.nanoTime();
    }
    public void stop() { running = false; }
    public boolean isRunning() { return running; }
    public boolean isActive() { return running; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return (int) format.getFrameRate() * format.getFrameSize() / 10; }
    public int available() { return getBufferSize(); }
    public int getFramePosition() { return (int) frames; }
    public long getLongFramePosition() { return frames; }
    public long getMicrosecondPosition() { return (long) (frames * 1e6 / format.getFrameRate()); }
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
}
