/*
 * Tests StreamCopier, which copies an input stream into an output stream on its own thread once
 * started. The cases show that the data arrives, that the write happens on a thread other than the
 * test's, that a copier built with true keeps polling available() after the data ends until stop
 * is called, and that a failing write sets hasFailed, with the exception returned by getError. The
 * tests poll with await, as the copying happens on another thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class StreamCopierTest {

    /** A source that counts the copier's polls for data. */
    private static class PolledSource extends ByteArrayInputStream {
        /**
         * Incremented only inside the synchronized available() on the copier's thread and read by
         * the test thread; volatile makes those reads see the latest count.
         */
        volatile int polls;

        PolledSource(String text) {
            super(text.getBytes());
        }

        @Override
        public synchronized int available() {
            polls++;
            return super.available();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 checks 10 ms apart give about five seconds; the assert after the loop
        // rechecks, so running out of time fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void copiesStreamOnItsThread() throws Exception {
        Thread[] writer = new Thread[1];
        ByteArrayOutputStream sink = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                // The thread is kept in an array element because the anonymous class can assign to
                // that but not to a local variable.
                writer[0] = Thread.currentThread();
                super.write(b, off, len);
            }
        };
        StreamCopier copier = new StreamCopier(new ByteArrayInputStream("ola".getBytes()), sink);
        copier.start();
        await(() -> "ola".equals(sink.toString()));
        assertNotSame(Thread.currentThread(), writer[0]);
        assertFalse(copier.hasFailed());
    }

    @Test
    public void waitingCopierCopiesUntilStopped() throws Exception {
        PolledSource source = new PolledSource("ola");
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        StreamCopier copier = new StreamCopier(source, sink, true);
        copier.start();
        await(() -> "ola".equals(sink.toString()));
        int polls = source.polls;
        // Three more polls after the data has been copied show the copier keeps waiting on the
        // drained source instead of ending.
        await(() -> source.polls > polls + 2);

        copier.stop();
        // The first pause lets a poll already under way finish; the count must then stay the same
        // over the second pause.
        Thread.sleep(50);
        int stoppedPolls = source.polls;
        Thread.sleep(50);
        assertEquals(stoppedPolls, source.polls);
        assertFalse(copier.hasFailed());
    }

    @Test
    public void failingSinkShowsAsError() throws Exception {
        IOException failure = new IOException("disco cheio");
        StreamCopier copier = new StreamCopier(new ByteArrayInputStream("ola".getBytes()),
                new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        // Every write throws the same object, and Throwable does not override
                        // equals, so assertEquals checks that getError returns that very
                        // exception.
                        throw failure;
                    }
                });
        copier.start();
        await(copier::hasFailed);
        assertEquals(failure, copier.getError());
    }
}
