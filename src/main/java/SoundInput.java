/*
 * Opens a microphone capture line as signed 8-bit mono little-endian PCM at 8000 samples per
 * second, and starts it in the constructor so reads can begin at once. Callers read chunks of
 * getBufferLength bytes from getAudioLine, then call close to stop, flush and close the line.
 */
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class SoundInput {
	public static final AudioFormat.Encoding ENCODING = AudioFormat.Encoding.PCM_SIGNED;
	public static final float SAMPLE_RATE = 8000.0F;
	public static final int SAMPLE_BITS = 8;
	public static final int CHANNELS = 1;
	public static final boolean BIG_ENDIAN = false;
	public static final AudioFileFormat.Type AUDIO_FILE_TYPE = AudioFileFormat.Type.WAVE;

	/**
	 * The frame size works out to (8 / 8) * 1 = 1 byte, so each byte read is one sample, and the
	 * frame rate equals the sample rate.
	 */
	private AudioFormat audioFormat = new AudioFormat(ENCODING, SAMPLE_RATE, SAMPLE_BITS, CHANNELS,
			(SAMPLE_BITS / 8) * CHANNELS,
			SAMPLE_RATE,
			BIG_ENDIAN);

	private DataLine.Info audioLineInfo = new DataLine.Info(TargetDataLine.class,
			audioFormat);
	private int frameSizeInBytes;
	public TargetDataLine audioLine;
	public int bufferLengthInBytes;

	public SoundInput() throws LineUnavailableException {
		if (!AudioSystem.isLineSupported(audioLineInfo)) {
			throw new RuntimeException("The audio line isn't supported: " + audioLineInfo);
		}
		audioLine = (TargetDataLine) AudioSystem.getLine(audioLineInfo);
		frameSizeInBytes = audioFormat.getFrameSize();
		// One read is an eighth of the line's buffer, rounded down to whole frames; for example,
		// an 8000-byte line buffer gives (8000 / 8) * 1 = 1000 bytes per read.
		bufferLengthInBytes = (audioLine.getBufferSize() / 8) * frameSizeInBytes;

		audioLine.open(audioFormat, audioLine.getBufferSize());
		audioLine.start();
	}

	public int getBufferLength() {
		return bufferLengthInBytes;
	}

	public TargetDataLine getAudioLine() {
		return audioLine;
	}


	public synchronized void close() {
		// Stop and close the line; free the resources
		audioLine.stop();
		audioLine.flush();
		audioLine.close();
	}

}
