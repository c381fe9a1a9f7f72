package nullaudio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none (a container, CI): Java Sound finds this
 * provider on the class path and offers its one mixer, whose line takes audio at real-time pace
 * and discards it, so that MIDI and sampled players can open and play.
 */
public class NullMixerProvider extends MixerProvider {

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {NullLine.INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != NullLine.INFO) throw new IllegalArgumentException(info.toString());
        return new NullLine();
    }
}
