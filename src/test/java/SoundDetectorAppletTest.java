import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests the detection rules through the applet that getInstance builds on the microphone stand-in.
 */
public class SoundDetectorAppletTest {
    private SoundDetectorApplet applet;

    @Before
    public void setUp() {
        applet = SoundDetectorApplet.getInstance();
        assertNotNull(applet);
        applet.reset();
    }

    private static byte[] level(int length, int level) {
        byte[] buffer = new byte[length];
        Arrays.fill(buffer, (byte) level);
        return buffer;
    }

    /** Analyzes one window of the given peak level, so that each call adds one value. */
    private boolean window(int level) {
        return applet.analyze(level(SoundDetectorApplet.SAMPLES_PER_ANALYSIS, level));
    }

    @Test
    public void aWindowSplitBetweenTwoBuffersCountsOnceWithThePeakOfBoth() {
        byte[] first = new byte[1000];
        first[990] = 50; // in the 69 bytes kept after seven windows
        byte[] second = new byte[1000];
        second[10] = 20; // in the 64 bytes that complete that window

        // 1000 bytes = 7 × 133 + 69, so windows are 133 bytes. The second buffer leaves 1000 − 64
        // = 936 = 7 × 133 + 5.
        assertFalse(applet.analyze(first));
        assertEquals(7, applet.calcs.count());
        assertFalse(applet.analyze(second));

        // 7 + 1 + 7 windows, of which the window holds the last 14.
        assertEquals(SoundDetectorApplet.WEAK_QUEUE_SIZE, applet.calcs.count());
        // The split window adds the larger peak, 50, not 50 + 20. Every other window is silent.
        assertEquals(50, applet.calcs.sum(), 0);
        assertEquals(5, applet.aLeftoverLength);
    }

    @Test
    public void silenceAndASteadyLevelNeverReport() {
        for (int i = 0; i < 20; i++) {
            assertFalse(applet.analyze(new byte[1000]));
        }
        applet.reset();
        for (int i = 0; i < 20; i++) {
            // A steady level has no spread, so even a loud one never reports.
            assertFalse(applet.analyze(level(1000, 60)));
        }
    }

    @Test
    public void aBurstReportsOnlyAfterMoreThanTheCountOfHighWindows() {
        for (int i = 0; i < SoundDetectorApplet.WEAK_QUEUE_SIZE; i++) {
            assertFalse(window(0));
        }
        for (int i = 0; i < SoundDetectorApplet.POSITIVE_DETECTION_COUNT; i++) {
            assertFalse(window(100));
        }
        // Detection comes on the window after POSITIVE_DETECTION_COUNT high ones, not on the last
        // of them.
        assertTrue(window(100));
    }

    @Test
    public void aSingleSpikeFailsTheConfirmationStepAndALaterBurstStillNeedsTheCount() {
        for (int i = 0; i < SoundDetectorApplet.WEAK_QUEUE_SIZE; i++) {
            assertFalse(window(2));
        }
        // The spike keeps the spread high for the whole window, but once it is flattened the
        // window is quiet again.
        assertFalse(window(100));
        // Twice the queue's length of quiet windows, so the spike has long left the queue.
        for (int i = 0; i < 2 * SoundDetectorApplet.WEAK_QUEUE_SIZE; i++) {
            assertFalse(window(2));
        }
        // The spike's high windows are not carried over to the burst.
        for (int i = 0; i < SoundDetectorApplet.POSITIVE_DETECTION_COUNT; i++) {
            assertFalse(window(100));
        }
        assertTrue(window(100));
    }

    @Test
    public void soundInputReadsAnEighthOfTheLineBufferAndCloseClosesTheLine() throws Exception {
        SoundInput input = new SoundInput();
        assertEquals(input.getAudioLine().getBufferSize() / 8, input.getBufferLength());
        assertEquals(1000, input.getBufferLength());
        assertTrue(input.getAudioLine().isOpen());

        input.close();
        assertFalse(input.getAudioLine().isOpen());
        assertFalse(input.getAudioLine().isRunning());
    }
}
