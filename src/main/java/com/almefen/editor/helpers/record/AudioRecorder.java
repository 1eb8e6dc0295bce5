/*
 * Captures the microphone into a WAV file through three calls in order. prepare opens the recorder
 * and the file and writes a header, start runs a thread that appends each read to the file, and
 * stop ends the thread and rewrites the header with the final sizes. release frees the microphone
 * afterwards.
 */
package com.almefen.editor.helpers.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.almefen.editor.activity.HomeActivity;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone at HomeActivity.mSampleRate, 16-bit mono PCM, into a WAV file, and adds
 * the peak amplitude of every read (about 50 ms) to HomeActivity.mPointsAmplitude.
 */
public class AudioRecorder {
    private static final int HEADER_SIZE = 44;

    private AudioRecord audioRecord;
    private RandomAccessFile output;
    private String outputFile;
    private Thread thread;
    private volatile boolean recording;
    private int sampleRate;
    private int readSize;
    private int payloadSize;

    /**
     * Only the uncompressed WAV recorder exists; the flag keeps the callers' form.
     */
    public static AudioRecorder getInstanse(boolean compressed) {
        return new AudioRecorder();
    }

    public void setOutputFile(String path) {
        outputFile = path;
    }

    public void prepare() {
        sampleRate = HomeActivity.mSampleRate;
        // Twenty reads a second, which is 2205 samples at 44100 Hz.
        readSize = sampleRate / 20;
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), readSize * 4);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            output = new RandomAccessFile(outputFile, "rw");
            // Empties an earlier file at this path. The header written next is a placeholder that
            // stop rewrites, and it makes the samples start at byte 44.
            output.setLength(0);
            writeHeader();
        } catch (IOException e) {
            // A file that can't be opened leaves output null, and then start does nothing.
            output = null;
        }
    }

    public void start() {
        if (audioRecord == null || output == null) return;
        audioRecord.startRecording();
        recording = true;
        thread = new Thread(this::record, "AudioRecorder");
        thread.start();
    }

    private void record() {
        short[] samples = new short[readSize];
        byte[] bytes = new byte[readSize * 2];
        while (recording) {
            int read = audioRecord.read(samples, 0, samples.length);
            // A negative count is an AudioRecord error code and ends the loop.
            if (read < 0) break;
            int peak = 0;
            for (int i = 0; i < read; i++) {
                peak = Math.max(peak, Math.abs(samples[i]));
                // Each sample is written low byte first, as little-endian WAV PCM needs.
                bytes[2 * i] = (byte) samples[i];
                bytes[2 * i + 1] = (byte) (samples[i] >> 8);
            }
            try {
                output.write(bytes, 0, read * 2);
            } catch (IOException e) {
                break;
            }
            // Counted only after a successful write, so the header's size matches the bytes on
            // disk.
            payloadSize += read * 2;
            if (read > 0) HomeActivity.mPointsAmplitude.add(peak);
        }
    }

    /**
     * Ends the recording and writes the final sizes into the header. Calling it again does nothing.
     */
    public void stop() {
        if (!recording) return;
        recording = false;
        try {
            // Waits for the last write so the rewritten header covers every sample.
            thread.join();
        } catch (InterruptedException ignored) {
        }
        audioRecord.stop();
        try {
            writeHeader();
            output.close();
        } catch (IOException ignored) {
        }
    }

    public void release() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void writeHeader() throws IOException {
        output.seek(0);
        output.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, so every number is byte-reversed. The RIFF size
        // counts everything after these eight bytes: one second at 44100 Hz gives 88200 data bytes
        // and 88236 here.
        output.writeInt(Integer.reverseBytes(HEADER_SIZE - 8 + payloadSize));
        output.writeBytes("WAVEfmt ");
        output.writeInt(Integer.reverseBytes(16));
        output.writeShort(Short.reverseBytes((short) 1));
        output.writeShort(Short.reverseBytes((short) 1));
        output.writeInt(Integer.reverseBytes(sampleRate));
        // Byte rate and block align for mono 16-bit audio, at two bytes a sample.
        output.writeInt(Integer.reverseBytes(sampleRate * 2));
        output.writeShort(Short.reverseBytes((short) 2));
        output.writeShort(Short.reverseBytes((short) 16));
        output.writeBytes("data");
        output.writeInt(Integer.reverseBytes(payloadSize));
    }
}
