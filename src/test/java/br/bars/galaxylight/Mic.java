/*
 * Every read blocks on a latch until listen opens it. Each read then fills the buffer from the
 * sample function and increments a shared counter. Tests call play before building a screen and
 * listen after it, then clear the source when they finish.
 */
package br.bars.galaxylight;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntBinaryOperator;

/**
 * The microphone that the screens' capture threads read under Robolectric: each read fills the
 * buffer with sample(read, index) once the test lets it listen, and the reads are counted.
 */
final class Mic {

    /**
     * The counter is shared between the test thread, which polls it, and the capture thread, which
     * increments it, so it is atomic.
     */
    private static final AtomicInteger reads = new AtomicInteger();
    private static CountDownLatch gate;

    static void play(IntBinaryOperator sample) {
        // Each play gets its own latch, captured by its source, so a capture thread still using an
        // earlier source stays blocked on that source's latch.
        final CountDownLatch go = new CountDownLatch(1);
        gate = go;
        reads.set(0);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    go.await();
                } catch (InterruptedException e) {
                    // An interrupted read fills nothing and reports 0 samples, letting a paused
                    // screen's thread get past the wait.
                    return 0;
                }
                // The read index counts the reads done so far, so the first buffer sees read 0;
                // the tests use it to make only the first buffer loud.
                int read = reads.get();
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (short) sample.applyAsInt(read, i);
                }
                reads.incrementAndGet();
                return size;
            }
        });
    }

    /** Lets the capture thread read, then waits until it has read count buffers. */
    static void listen(int count) throws InterruptedException {
        gate.countDown();
        long end = System.currentTimeMillis() + 10000;
        // listen gives up after ten seconds without failing, and the test's own assertions then
        // report whatever is missing.
        while (reads.get() < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** A sine tone of hz at the screens' rate of 11025 samples a second. */
    static int tone(int hz, int index) {
        // The amplitude is 8000; a 200 Hz tone repeats every 55.125 samples, crossing zero twice
        // per cycle.
        return (int) (8000 * Math.sin(2 * Math.PI * hz * index / 11025));
    }
}
