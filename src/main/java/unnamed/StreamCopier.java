/*
 * Copies bytes from a source stream to a sink on a thread started by start(), in one of two modes:
 * until end of stream, or polling available() until stop() is called. Any exception ends the copy
 * and is stored in error, which callers read through hasFailed() and getError().
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class copies byte content from one stream to another on its own
 * thread.
 *
 * The copier may or may not be waiting for data on the buffer.
 */
public final class StreamCopier implements Runnable {

    private static final int DEFAULT_BUFFER_SIZE = IoConstants.BUFFER_SIZE;

    private static final int POLL_INTERVAL = 5;

    private Thread worker;

    private InputStream source;

    private OutputStream sink;

    private int bufferSize;

    private volatile boolean stopRequested;

    public Exception error;

    private int pollDelay;

    private boolean waitForData;

    public StreamCopier(InputStream source, OutputStream sink) {

        this(source, sink, DEFAULT_BUFFER_SIZE);
    }

    public StreamCopier(InputStream source, OutputStream sink, boolean waitForData) {

        this(source, sink, DEFAULT_BUFFER_SIZE, waitForData);
    }

    private StreamCopier(InputStream source, OutputStream sink, int bufferSize) {

        this(source, sink, bufferSize, false);
    }

    private StreamCopier(InputStream source, OutputStream sink,
                         int bufferSize, boolean waitForData) {

        this.source = source;
        this.sink = sink;
        this.bufferSize = bufferSize;
        this.pollDelay = POLL_INTERVAL;
        this.waitForData = waitForData;
    }

    private void setBufferSize(int size) {

        this.bufferSize = size;
    }

    private void setPollDelay(int time) {

        this.pollDelay = time;
    }

    private void setWaitForData(boolean waitForData) {

        this.waitForData = waitForData;
    }

    /**
     * Starts the copier thread.
     */
    public final void start() {

        // Clears the flag so that a copier stopped earlier can run again on a new thread.
        stopRequested = false;
        worker = new Thread(this);
        worker.start();
    }

    @Override
    public final void run() {

        // A fresh buffer of bufferSize bytes is allocated for each run.
        byte[] buffer = new byte[this.bufferSize];

        try {
            if (this.waitForData) {
                // This loop does not end at end of stream; only stopRequested or an exception ends
                // it. The flag is checked after each sleep or copied chunk.
                for (; ; ) {

                    if (source.available() == 0) {
                        // no data ready, dont do anything
                        Thread.sleep(this.pollDelay);

                        if (stopRequested) {
                            break;
                        }
                    } else {
                        int bytes = source.read(buffer);
                        sink.write(buffer, 0, bytes);
                        // Flushes after every chunk so the sink gets data as it arrives rather
                        // than when its buffer fills.
                        sink.flush();
                        if (stopRequested)
                            break;
                    }
                }
            } else {
                int bytes = 0;

                // Copies until read returns -1; stopRequested is not checked in this branch.
                while ((bytes = source.read(buffer)) != -1) {
                    sink.write(buffer, 0, bytes);
                    sink.flush();
                }
            }
        } catch (Exception e) {
            // Ends the copy and keeps the exception for getError(); neither stream is closed here.
            stopRequested = true;
            error = e;
        }
    }

    public final void stop() {

        stopRequested = true;
    }

    public final boolean hasFailed() {

        if (error != null) {
            return true;
        } else {
            return false;
        }
    }

    public final Exception getError() {
        return error;
    }
}
