/*
 * Stand-in (Robolectric shadow of android.media.MediaRecorder) for the phone's microphone and
 * encoder: Robolectric's recorder goes through its states and writes nothing. Here stop writes,
 * to the output file descriptor, an MPEG-4 audio file of the time recorded: the 'ftyp' box and an
 * 'mdat' box of noise at 4,000 bytes a second (32 kbit/s), the microphone hearing a quiet room.
 */
package stubs.android;

import android.media.MediaRecorder;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    static final int BYTES_PER_SECOND = 4_000;
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.nanoTime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int payload = (int) Math.max(1, (System.nanoTime() - startedAt) / 1_000_000L * BYTES_PER_SECOND / 1000);
        byte[] noise = new byte[payload];
        new Random().nextBytes(noise);
        ByteBuffer file = ByteBuffer.allocate(24 + 8 + payload);
        file.putInt(24).put("ftypM4A ".getBytes()).putInt(0).put("isomM4A ".getBytes());
        file.putInt(8 + payload).put("mdat".getBytes()).put(noise);
        try {
            new FileOutputStream(getOutputFileDescriptor()).write(file.array());
        } catch (IOException e) {
            throw new IllegalStateException("Recording could not be written", e);
        }
    }
}
