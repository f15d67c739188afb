/*
 * Records microphone audio into a 16-bit WAV file and plays such a file back, each on its own
 * worker thread, and reports every buffer and the end of the session to a StatusListener.
 * startRecord picks a sample rate, opens an AudioRecord and a PCMAudioHelper writer, then loop
 * copies each buffer from the recorder into the file. startPlay reads the WAV header, opens an
 * AudioTrack, and readLoop streams the file's samples into it. Both paths share audioBuffer,
 * bufferSize, pcmAudioHelper and the needStopThread flag, so each new session replaces the state
 * of the last one. stopRecordAudio or stopPlayAudio ends a loop by raising the flag.
 */
package com.mirabex.media.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.concurrent.atomic.AtomicBoolean;

public class AudioRecorderHelper {

    /**
     * Ordered from highest to lowest, so the first rate the device accepts is the highest one it
     * supports.
     */
    public static final int[] SAMPLE_RATES = new int[] { 48000, 44100, 32000, 22050, 16000, 11025, 8000 };

    private StatusListener statusListener;
    /**
     * Written by the caller's thread and read by the worker loops; the atomic makes a stop request
     * visible to the running loop.
     */
    private AtomicBoolean needStopThread = new AtomicBoolean();

    private String wavePath;
    private String aacPath;

    private int sampleRate;
    private int audioFormat;
    private int channelConfig;
    private int bufferSize;

    /**
     * Allocated once and reused by every read; its length is the minimum buffer size that was
     * chosen for the session.
     */
    private short[] audioBuffer;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private PCMAudioHelper pcmAudioHelper;

    /**
     * Needs an earlier startPlay or startRecord, because until then pcmAudioHelper is null.
     */
    public int calculateDuration() {
        return pcmAudioHelper.calculateDuration();
    }

    /**
     * Sets mono 16-bit input as a side effect and also leaves bufferSize holding the last value it
     * queried.
     */
    private int selectSampleRateByBufferSize() {
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        for (int sampleRate : SAMPLE_RATES) {
            // getMinBufferSize gives a negative error code for a rate the device rejects, so only
            // a positive value counts as support.
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            if (bufferSize > 0) {
                return sampleRate;
            }
        }
        // Zero means that no listed rate was accepted; startRecord then gets a non-positive buffer
        // size and fails.
        return 0;
    }

    public AudioRecorderHelper(String wavePath, String aacPath, StatusListener statusListener) {
        this.statusListener = statusListener;
        this.wavePath = wavePath;
        this.aacPath = aacPath;
    }

    /**
     * Returns false when the file can't be opened or parsed, or when no positive AudioTrack buffer
     * size exists for its format.
     */
    public boolean startPlay() {
        boolean result = true;

        pcmAudioHelper = new PCMAudioHelper();
        // Clearing the buffer makes a failed header read show up as a false result in the check
        // below.
        audioBuffer = null;

        if (pcmAudioHelper.startReadFromFile(wavePath)){
            PCMAudioHelper.Header header = pcmAudioHelper.getHeader();
            sampleRate = header.sampleRate;
            channelConfig = header.numChannels==1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            audioFormat = header.audioFormat;
            // The size is queried for 16-bit output whatever the file header says, and the same
            // value is later used as the sample count of each read.
            bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize>0)
                 audioBuffer = new short[bufferSize];
        } else
            pcmAudioHelper.stopReadFromFile();

        if (audioBuffer==null)
            result = false;
        else {
            // A track left over from an earlier session is released before it is replaced.
            if (audioTrack !=null) {
                audioTrack.release();
            }
            // Cleared before the thread starts, so a stop raised in an earlier session does not
            // end this one at once.
            needStopThread.set(false);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop();
                }
            }).start();
        }
        return result;
    }

    /**
     * Runs on the playback thread until the file runs out, an error occurs or a stop is requested;
     * only the first two reach the listener.
     */
    private void readLoop() {
        boolean iamStopped = false;

        while (!iamStopped && !needStopThread.get()) {
            // Fills at most bufferSize samples starting at index 0 and returns how many it read, 0
            // at end of file or -1 on error.
            int size = pcmAudioHelper.readSomeSamples(audioBuffer, bufferSize, 0);
            if (size>0) {
                statusListener.onReceiveData(audioBuffer, size);
                audioTrack.write(audioBuffer, 0, size);
            } else {
                boolean stopResult;
                // Zero means the end of the file was reached cleanly, so the listener gets the
                // result of closing it.
                if (size==0) {
                    if (audioTrack!=null) {
                        audioTrack.release();
                        audioTrack = null;
                    }
                    stopResult = pcmAudioHelper.stopReadFromFile();
                    statusListener.onStopRecord(stopResult);
                } else {
                    if (audioTrack!=null) {
                        audioTrack.release();
                        audioTrack = null;
                    }
                    stopResult = pcmAudioHelper.stopReadFromFile();
                    statusListener.onStopRecord(false);
                }
                iamStopped = true;
            }
        }

        // Reached only by a stop request; the track and file are released without calling the
        // listener.
        if (!iamStopped) {
            if (audioTrack!=null) {
                audioTrack.release();
                audioTrack = null;
            }
            pcmAudioHelper.stopReadFromFile();
        }
    }

    /**
     * A buffer already allocated by an earlier session is reused along with the rate, channel and
     * format fields that session set.
     */
    public boolean startRecord() {
        boolean result = true;

        // Only the first recording, or one after a failed setup, chooses a sample rate.
        if (audioBuffer==null) {
            sampleRate = selectSampleRateByBufferSize();

            channelConfig = AudioFormat.CHANNEL_IN_MONO;
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            if (bufferSize>0)
                audioBuffer = new short[bufferSize];
        }

        if (audioBuffer==null)
            result = false;
        else {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channelConfig, audioFormat, bufferSize);

            boolean startResult;

            pcmAudioHelper = new PCMAudioHelper();
            // Converts the Android constants into the channel count and bit depth for the header,
            // for example CHANNEL_IN_MONO with ENCODING_PCM_16BIT gives 1 and 16.
            startResult = pcmAudioHelper.startWriteToFile(wavePath, getChannelsCount(channelConfig), sampleRate, getBitSizeOfFormat(audioFormat));
            if (startResult) {
                audioRecord.startRecording();
                needStopThread.set(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loop();
                    }
                }).start();
            } else {
                // If the WAV file can't be started, the recorder is released unused and the result
                // is false.
                audioRecord.release();
                pcmAudioHelper.stopWriteToFile();
                result = false;
            }
        }
        return result;
    }

    /**
     * Any encoding other than 16-bit or 8-bit PCM maps to 0.
     */
    private static int getBitSizeOfFormat(int format) {
        if (format==AudioFormat.ENCODING_PCM_16BIT)
            return 16;
        else if (format==AudioFormat.ENCODING_PCM_8BIT)
            return 8;
        else
            return 0;
    }

    /**
     * Only mono and stereo input masks are known; anything else gives 0.
     */
    private static int getChannelsCount(int channels) {
        if (channels==AudioFormat.CHANNEL_IN_MONO)
            return 1;
        else if (channels==AudioFormat.CHANNEL_IN_STEREO)
            return 2;
        else
            return 0;
    }

    /**
     * Runs on the recording thread; each buffer is written to the file before the listener sees
     * it.
     */
    private void loop() {
        boolean iamStopped = false;

        while (!iamStopped && !needStopThread.get()) {
            int size = audioRecord.read(audioBuffer, 0, audioBuffer.length);
            // read returns a sample count or a negative error code, so an error or a failed write
            // ends the loop just like a stop request.
            if (size>0 && pcmAudioHelper.writeSomeSamples(audioBuffer, size)) {
                statusListener.onReceiveData(audioBuffer, size);
            } else
                iamStopped = true;
        }

        // The recorder is released on every exit path before the file is closed.
        audioRecord.release();

        boolean stopResult = pcmAudioHelper.stopWriteToFile();
        // Success means the loop was ended by a stop request and the header sizes were patched;
        // for example, stopRecordAudio followed by a clean close reports true.
        statusListener.onStopRecord(!iamStopped && stopResult);
    }

    public void stopRecordAudio() {
        needStopThread.set(true);
    }

    /**
     * Stopping the track first stops output at once; the flag then lets readLoop release the track
     * and close the file.
     */
    public void stopPlayAudio() {
        if (audioTrack !=null)
            audioTrack.stop();

        needStopThread.set(true);
    }

    private void doEncode() {
        // TODO: encode from wave to aac

        statusListener.onEncoded(true);
    }

    /**
     * onEncoded is called on the new thread, not on the caller's.
     */
    public void encode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                doEncode();
            }
        }).start();
    }

    /**
     * Every callback comes from a worker thread, not from the thread that started the session.
     */
    public interface StatusListener {
        void onStopRecord(boolean success);
        /**
         * data is the shared audioBuffer and is overwritten by the next read, so a listener has to
         * copy any samples it keeps beyond size.
         */
        void onReceiveData(short[] data, int size);
        void onEncoded(boolean success);
    }

}
