import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the microphone, not a capture device: Java Sound finds its mixer through this
 * MixerProvider service, and its line plays the sound file named by the system property
 * "microphone" as if captured, then silence.
 */
public class MicrophoneStandIn extends MixerProvider {
    /** One second of 8 kHz, 8-bit mono sound. */
    private static final int BUFFER_SIZE = 8000;

    private static final Line.Info LINE_INFO = new Line.Info(TargetDataLine.class);
    private static final Mixer MIXER = new RecordingMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER.getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(MIXER.getMixerInfo())) {
            throw new IllegalArgumentException("Not this provider's mixer: " + info);
        }
        return MIXER;
    }

    /** Members that a mixer and its line share; neither has controls or listeners. */
    private abstract static class StandInLine implements Line {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls: " + control);
        }

        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE events are sent, unlike a Java
         * Sound line.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** Hands out a new recording line for each TargetDataLine asked for. */
    private static class RecordingMixer extends StandInLine implements Mixer {
        private final Mixer.Info info = new Mixer.Info("Microphone stand-in", "stubs",
                "Plays the recording named by -Dmicrophone", "1") { };
        private boolean open;

        public Mixer.Info getMixerInfo() {
            return info;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[] {LINE_INFO};
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return LINE_INFO.matches(info);
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Not supported: " + info);
            }
            return new RecordingLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        /**
         * Empty even while lines from getLine are open, unlike a Mixer, whose getTargetLines lists
         * its open lines.
         */
        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("Synchronization is not supported");
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException("Synchronization is not supported");
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }
    }

    /** Reads the recording, converted to the format it is opened with, at that format's rate. */
    private static class RecordingLine extends StandInLine implements TargetDataLine {
        private AudioFormat format;
        private InputStream recording;
        private boolean running;

        /**
         * bufferSize is ignored, and getBufferSize stays 8000 bytes whatever is asked, where a
         * real line sizes its buffer near the request.
         */
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            open(format);
        }

        public void open(AudioFormat format) throws LineUnavailableException {
            String path = System.getProperty("microphone");
            try {
                recording = path == null ? InputStream.nullInputStream()
                        : AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(path)));
            } catch (IOException | UnsupportedAudioFileException e) {
                throw (LineUnavailableException) new LineUnavailableException("Cannot play " + path).initCause(e);
            }
            this.format = format;
        }

        public void open() throws LineUnavailableException {
            open(new AudioFormat(8000, 8, 1, true, false));
        }

        /** Blocks for as long as len bytes take at the format's rate, as a capture line does. */
        public int read(byte[] b, int off, int len) {
            int done = 0;
            try {
                for (int n; done < len && (n = recording.read(b, off + done, len - done)) > 0; ) {
                    done += n;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Always gives len, padding past the recording's end with zeros, where a real line
            // returns the bytes it read; the sleep is len over bytes per second, e.g. 1000 bytes
            // of 8-bit mono at 8000 Hz wait 125 ms.
            Arrays.fill(b, off + done, off + len, (byte) 0);
            try {
                Thread.sleep((long) (1000 * len / (format.getFrameSize() * format.getFrameRate())));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return len;
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public void close() {
            stop();
            recording = null;
        }

        public boolean isOpen() {
            return recording != null;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public void flush() {
        }

        public void drain() {
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return BUFFER_SIZE;
        }

        /**
         * Always 0, as are the frame positions below, where a capture line reports its buffered
         * bytes and the frames it has read.
         */
        public int available() {
            return 0;
        }

        public int getFramePosition() {
            return 0;
        }

        public long getLongFramePosition() {
            return 0;
        }

        public long getMicrosecondPosition() {
            return 0;
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return LINE_INFO;
        }
    }
}
