package net.dallatix.physicstoolboxsuitepro;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Test microphone: a sine of the given frequency and amplitude at 44.1 kHz, with the phase kept across reads, delivered
 * at the pace of a real microphone.
 */
class SineSource implements ShadowAudioRecord.AudioRecordSource {
    volatile double frequency;
    volatile double amplitude;
    volatile int calls;
    private long n;

    SineSource(double frequency, double amplitude) {
        this.frequency = frequency;
        this.amplitude = amplitude;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        for (int i = 0; i < sizeInShorts; i++, n++) {
            audioData[offsetInShorts + i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * frequency * n / 44100));
        }
        calls++;
        try {
            Thread.sleep(Math.max(5, sizeInShorts * 1000L / 44100));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
