import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JApplet;

/**
 * Reads microphone bytes on its own thread, reduces each 1/60 s window to its peak level, and
 * calls the page's JavaScript when the spread of recent peaks stays high.
 */
public class SoundDetectorApplet extends JApplet implements Runnable {
    public AudioFormat audioFormat;
    public AudioInputStream audioInputStream;
    public SourceDataLine sourceDataLine;
    public volatile Thread listeningThread;
    public volatile boolean stopped = false;

    /**
     * This is built along with the applet, so creating an applet opens and starts the capture
     * line.
     */
    SoundInput soundInput = new SoundInput();


    // Tweakable fields
    public static final int ANALYSIS_RATE = 60;

    // This is 133 samples which is a 1/60 of a second
    public static final int SAMPLES_PER_ANALYSIS = 133;

    // This is the level that we're pretty sure that a sound has been detected
    public static double POSITIVE_DETECTION_LEVEL = 10;

    // This is the number of positive detections that we need in a row to do the final check
    public static final int POSITIVE_DETECTION_COUNT = 11; // * 1/ANALYSIS_RATE seconds

    // This is the size of the sliding window buffer that WeakQueueCalculations uses
    public static final int WEAK_QUEUE_SIZE = 14;

    // This is the fraction of the SUM that is used to for "outlier" values that will help us
    // make sure that the positive detection signal we're getting is a real one.
    public static final double THROW_AWAY_FRACTION = .3;

    // This is how big the sum has to be before we even try to throw away values
    public static final double MINIMUM_LEVEL_SUM = 30;

    public static SoundDetectorApplet instance = null;

    /**
     * Holds the tail of the previous buffer that did not fill a window, so it never needs more
     * than SAMPLES_PER_ANALYSIS bytes; aLeftoverLength says how many are valid.
     */
    public byte[] aBuf;
    public int aLeftoverLength;

    public WeakQueueCalculations calcs;

    public int consecutiveDetections;
    public int consecutiveMisses;

    public static volatile boolean abort = false;

    public int didHear;
    public boolean listening = false;
    public boolean doAlert = false;
    public String whichMethod = "";


    public SoundDetectorApplet() throws LineUnavailableException {
        didHear = 0;

    }

    public synchronized int didHear() {
        return didHear;
    }

    /**
     * Lazily creates the shared applet, and returns null if the line cannot be obtained.
     */
    public static synchronized SoundDetectorApplet getInstance() {
        if (instance == null) {
            try {
                instance = new SoundDetectorApplet();
            } catch (LineUnavailableException e) {
                e.printStackTrace();
                return null;
            }
        }

        return instance;
    }

    /**
     * This changes a static field, so it applies to every instance.
     */
    public void setSoundDetectorSensitivity(double sensitivity) {
        POSITIVE_DETECTION_LEVEL = sensitivity;
    }

    public void abort() {
        abort = true;
        listeningThread = null;
    }

    public void killJava() {
        try {
            // Exit runs under the applet's own permissions instead of those of whatever code
            // called in.
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                public Void run() {
                    System.exit(0);
                    return null; // nothing to return
                }
            });
        } catch (Exception e) {
            // Doesn't matter, just needs to die.
        }
    }


    /* This analyzes a new audio buffer in windows of SAMPLES_PER_ANALYSIS samples
       and returns true as soon as a sound is detected
    */
    public synchronized boolean analyze(byte[] buffer) {
        // Each byte is one sample (8-bit mono), and 133 samples at 8000 Hz is about 1/60 s. With
        // 1000-byte buffers, seven windows use 931 bytes and 69 are kept; the next call first
        // completes that window with 64 new bytes.
        int currentOffset = 0;

        // If some values are left over from processing last times buffer, use them as a
        // starting point for the fresh string of values we're supplied in buffer.
        if (aLeftoverLength > 0) {
            // The new buffer must hold at least SAMPLES_PER_ANALYSIS - aLeftoverLength bytes.
            calcs.add(max(aBuf, 0, aLeftoverLength,
                    buffer, currentOffset, SAMPLES_PER_ANALYSIS - aLeftoverLength));

            if (detect()) {
                return true;
            }

            currentOffset += (SAMPLES_PER_ANALYSIS - aLeftoverLength);
        }

        // Iterate over the whole buffer in "chunks" of the right size
        // for our analysis.
        while (currentOffset + SAMPLES_PER_ANALYSIS <= buffer.length) {
            //Take the max of the SAMPLES_PER_ANALYSIS next samples
            //and add it to the calcs object
            calcs.add(max(buffer, currentOffset, SAMPLES_PER_ANALYSIS));

            if (detect()) {
                return true;
            }

            currentOffset += SAMPLES_PER_ANALYSIS;
        }

        // If there are some values at the end of the buffer that do not account
        // for a whole SAMPLES_PER_ANALYSIS window, store the count in the leftovers
        // count for use next buffer cycle
        if ((currentOffset + SAMPLES_PER_ANALYSIS) > buffer.length) {
            aLeftoverLength = (buffer.length - currentOffset);
            System.arraycopy(buffer, currentOffset, aBuf, 0, aLeftoverLength);
        } else {
            aLeftoverLength = 0;
        }

        return false;

    }

    /**
     * Returns the peak absolute sample, 0 to 128; a byte of -128 gives 128 because Math.abs works
     * on the widened int.
     */
    public synchronized double max(byte[] buffer, int offset, int count) {
        double peak = 0;
        for (int i = offset; i < offset + count; i++) {
            if (Math.abs(buffer[i]) > peak) peak = Math.abs(buffer[i]);
        }
        return peak;
    }

    /**
     * Takes the same peak across the stored tail and the start of the next buffer, so a window
     * split between reads is counted once.
     */
    public synchronized double max(byte[] leftoverBuffer, int lOffset, int lCount, byte[]
            normBuffer, int nOffset, int nCount) {
        double peak = 0;
        for (int i = lOffset; i < lOffset + lCount; i++) {
            if (Math.abs(leftoverBuffer[i]) > peak) peak = Math.abs(leftoverBuffer[i]);
        }

        for (int i = nOffset; i < nOffset + nCount; i++) {
            if (Math.abs(normBuffer[i]) > peak) peak = Math.abs(normBuffer[i]);
        }
        return peak;
    }


    // Returns true when detection occurs
    public synchronized boolean detect() {
        // calcs always holds at least one value when this is called from analyze, so the deviation
        // is a number, not NaN.
        if (calcs.standardDeviation() > POSITIVE_DETECTION_LEVEL) {
            consecutiveDetections += 1;
        } else {
            consecutiveDetections = 0;
        }

        // At least 12 high windows in a row, about 0.2 s, are needed before the confirmation step.
        if (consecutiveDetections > POSITIVE_DETECTION_COUNT) {
            // Replace the surges in the calcs object with the mean -- IF the sum
            // indicates that we aren't dealing with mostly-quiet data -- and check
            // whether the signal still stands out.
            calcs.throwAwayBadValues(THROW_AWAY_FRACTION);
            // throwAwayBadValues changes calcs itself, so the flattened values stay in the window
            // for later checks.
            if (calcs.standardDeviation() > POSITIVE_DETECTION_LEVEL && calcs.sum() > MINIMUM_LEVEL_SUM) {
                consecutiveDetections = 0;
                return true;
            }
        }
        return false;

    }


    /**
     * This must run before each start: a Thread can be started only once, so a fresh one is made
     * here along with empty window state.
     */
    public void reset() {
        calcs = new WeakQueueCalculations(WEAK_QUEUE_SIZE);
        aBuf = new byte[SAMPLES_PER_ANALYSIS];
        aLeftoverLength = 0;

        consecutiveDetections = 0;
        consecutiveMisses = 0;

        abort = false;

        didHear = 0;

        listeningThread = new Thread(this);
        stopped = false;
    }


    public void run() {

        byte[] audioBuffer;

        // stopListening and abort clear these, and startListening replaces listeningThread, so the
        // loop ends after the current read and analysis.
        while (listeningThread == Thread.currentThread() && !abort && !stopped) {

            // read blocks until this many bytes arrive, one eighth of the line's buffer.
            audioBuffer = new byte[soundInput.getBufferLength()];

            // Reset the didHear
            didHear = 0;

            // Get audio data from the audioLine
            soundInput.getAudioLine().read(audioBuffer, 0, soundInput.getBufferLength());

            if (analyze(audioBuffer)) {
                didHear = 1;
            }

            // If there is an alert to give, do so
            if (didHear() == 1) {
                try {
                    // Calls the page's soundDetected function with "1"; a malformed URL is ignored
                    // and listening continues.
                    getAppletContext().showDocument(new URL("javascript:soundDetected(\"" + didHear() + "\")"));
                } catch (MalformedURLException e) {
                }
            }

        }


    }

    public void startListening() {
        reset();
        listeningThread.start();
    }

    public void stopListening() {
        listeningThread = null;
        stopped = true;
        abort = true;
    }

    /** Releases the microphone; the browser calls this when the page is left. */
    public void destroy() {
        stopListening();
        soundInput.close();
    }
}
