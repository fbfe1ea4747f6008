import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the page's jobs through the host stand-in, with the microphone stand-in playing a burst.
 */
public class AppletHostTest {
    /**
     * The static file is made once in writeRecording and shared by every test.
     */
    private static File recording;

    private final ByteArrayOutputStream page = new ByteArrayOutputStream();
    private SoundDetectorApplet applet;

    /** Writes half a second of silence, half a second of a loud tone, then a second of silence. */
    @BeforeClass
    public static void writeRecording() throws Exception {
        // 16000 frames of two bytes at 8000 Hz make two seconds. Frames 4000 to 7999 carry the
        // tone, which runs from 0.5 s to 1 s.
        byte[] samples = new byte[2 * 16000];
        for (int i = 4000; i < 8000; i++) {
            // A 440 Hz sine at 8000 samples a second, peaking at 16000 of the 32767 a short can
            // hold.
            short sample = (short) (16000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            // Low byte first, to match the little-endian format below.
            samples[2 * i] = (byte) sample;
            samples[2 * i + 1] = (byte) (sample >> 8);
        }
        recording = File.createTempFile("burst", ".wav");
        recording.deleteOnExit();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples),
                new AudioFormat(8000, 16, 1, true, false), 16000), AudioFileFormat.Type.WAVE, recording);
    }

    /** Each test hears the recording from its start on an applet of its own. */
    @Before
    public void hostAnApplet() throws Exception {
        System.setProperty("microphone", recording.getPath());
        applet = new SoundDetectorApplet();
        applet.setStub(new AppletHost(new PrintStream(page, true)));
    }

    @After
    public void stopListening() {
        applet.stopListening();
        System.clearProperty("microphone");
    }

    @Test
    public void thePageHearsTheBurst() throws Exception {
        applet.startListening();
        Thread.sleep(2000);
        assertTrue(page.toString(), page.toString().startsWith("soundDetected(\"1\")"));
    }

    @Test
    public void stopListeningEndsTheThreadEvenWhenListeningStartsAgain() throws Exception {
        applet.startListening();
        Thread listening = applet.listeningThread;
        applet.stopListening();
        listening.join(1000);
        assertFalse(listening.isAlive());
        assertEquals("", page.toString());

        // Started again while the old thread is still in its read, only the new thread listens.
        applet.startListening();
        listening = applet.listeningThread;
        applet.stopListening();
        applet.startListening();
        listening.join(1000);
        assertFalse(listening.isAlive());
    }

    @Test
    public void aSensitivityAboveTheBurstsSpreadHearsNothing() throws Exception {
        // The level is static, so a change would reach later tests; finally puts it back.
        double sensitivity = SoundDetectorApplet.POSITIVE_DETECTION_LEVEL;
        // The tone's peaks are about 62, so no window of them and silence spreads past 31.
        applet.setSoundDetectorSensitivity(50);
        try {
            applet.startListening();
            Thread.sleep(2000);
            assertEquals("", page.toString());
        } finally {
            applet.setSoundDetectorSensitivity(sensitivity);
        }
    }
}
