package com.mirabex.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirabex.media.decoder.DecoderFactory;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ProbeModule and StartFinder on MP3 and ADTS AAC bytes (22050 Hz mono tones): a frame counts only where
 * the stream's decoder knows its header and the next header confirms it.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamStartRulesTest {
    private final AtomicInteger errors = new AtomicInteger();
    private final AtomicInteger stops = new AtomicInteger();
    /**
     * Never stopping and never stopped, so nothing cuts a probe short.
     */
    private final StoppedState running = new StoppedState() {
        @Override
        public boolean getStopping() {
            return false;
        }

        @Override
        public boolean getStopped() {
            return false;
        }
    };

    @Test
    public void framesAreFoundByTheirHeaders() throws Exception {
        byte[] mp3 = resource("tone.mp3");
        byte[] aac = resource("tone.aac");

        // a false start (a header the next one doesn't confirm) is passed over
        assertStreamInfo(probe(MediaPlayerService.MP3_FORMAT, withFalseStart(mp3)));
        assertStreamInfo(probe(MediaPlayerService.AAC_FORMAT, withFalseStart(aac)));
        // the decoder for the content type doesn't take the other format's frames
        assertNull(probe(MediaPlayerService.MP3_FORMAT, aac));
        assertNull(probe(MediaPlayerService.AACP_FORMAT, mp3));
        // The counts are cumulative: the mismatched probes leave 2 stops, the unknown format then
        // makes 1 error, and the channel mismatch below brings stops to 3.
        assertEquals(2, stops.get());
        assertNull(probe(MediaPlayerService.UNKNOWN_FORMAT, mp3));
        assertEquals(1, errors.get());

        // the bytes after the first frame go on with the stream from the next header
        for (byte[] audio : new byte[][] {mp3, aac}) {
            int type = audio == mp3 ? MediaPlayerService.MP3_FORMAT : MediaPlayerService.AAC_FORMAT;
            // No error or stop callbacks here, so these calls leave the counts alone.
            byte[] left = new StartFinder().findStart(new ByteArrayInputStream(withFalseStart(audio)), running, type,
                    MediaPlayerService.LQ_AUDIO_MODE, 22050, 1, new DecoderFactory(), null, null);
            assertTrue(left.length > 0 && left.length < audio.length);
            // left is exactly the stream's tail: the false start and the first frame have been
            // taken.
            assertArrayEquals(Arrays.copyOfRange(audio, audio.length - left.length, audio.length), left);
            // Its first two bytes equal the stream's own first header, so left begins on a frame
            // header.
            assertEquals(audio[0], left[0]);
            assertEquals(audio[1], left[1]);
        }
        // no start in a stream with fewer channels than probed
        assertNull(new StartFinder().findStart(new ByteArrayInputStream(mp3), running, MediaPlayerService.MP3_FORMAT,
                MediaPlayerService.LQ_AUDIO_MODE, 22050, 2, new DecoderFactory(), errors::incrementAndGet, stops::incrementAndGet));
        assertEquals(3, stops.get());
        assertEquals(1, errors.get());
    }

    private ProbeModule.StreamInfo probe(int streamType, byte[] data) throws InterruptedException {
        return new ProbeModule().getStreamInfo(new DecoderFactory(), streamType, MediaPlayerService.LQ_AUDIO_MODE,
                packets(data), -1, -1, errors::incrementAndGet, stops::incrementAndGet, running);
    }

    private static void assertStreamInfo(ProbeModule.StreamInfo info) {
        assertEquals(22050, info.getSampeRate());
        assertEquals(1, info.getChannels());
    }

    // the stream's first header and a few bytes, cut short by 9 zero bytes, then the stream
    private static byte[] withFalseStart(byte[] audio) {
        // Bytes 0-6 copy the first header and a few bytes after it, bytes 7-15 stay zero, and the
        // whole stream starts at 16.
        byte[] data = new byte[16 + audio.length];
        System.arraycopy(audio, 0, data, 0, 7);
        System.arraycopy(audio, 0, data, 16, audio.length);
        return data;
    }

    private static BasePacketInputStream packets(byte[] data) {
        final ByteArrayInputStream in = new ByteArrayInputStream(data);
        return new BasePacketInputStream() {
            @Override
            public ReadResult read(byte[] b, int off, int len) {
                int read = in.read(b, off, len);
                // The input's -1 at the end becomes an end-of-stream packet of 0 bytes.
                return read < 0 ? new ReadResult(new EndOfStreamPacketType(), 0) : new ReadResult(new DataPacketType(), read);
            }

            @Override
            public boolean canSaveRestorePosition() {
                // No save or restore, so the probe has to work on a stream read only once.
                return false;
            }

            @Override
            public void savePosition() {
            }

            @Override
            public void restorePosition() {
            }

            @Override
            public void pauseWriting(boolean b) {
            }

            @Override
            public void close() {
            }

            @Override
            public String getContentType() {
                return null;
            }
        };
    }

    private byte[] resource(String name) throws Exception {
        try (InputStream in = getClass().getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }
}
