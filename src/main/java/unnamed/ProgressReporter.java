package unnamed;

/**
 * Reporta periodicamente o progresso de uma tarefa em curso.
 */

public final class ProgressReporter implements Runnable {
    /** A origem do progresso a reportar. */
    private final ProgressSource source;
    /** O título a apresentar ao lado do progresso. */
    private final String label;

    public final SaftProcessor owner;

    public ProgressReporter(SaftProcessor owner, ProgressSource source, String label) {
        this.owner = owner;
        this.source = source;
        this.label = label;
    }

    /**
     * Inicia a tarefa de reportar.
     */
    @Override
    public final void run() {
        try {
            while (true) {
                long fileLength = source.getFileLength();
                long bytesRead = source.getBytesRead();
                // A zero length reports 0% instead of dividing by zero. For example, 512 of 2048
                // bytes gives 25.
                int perc = (fileLength != 0) ? ((int) ((bytesRead * 100) / fileLength)) : 0;

                SaftProcessor.getReporter(owner).info(label + " " + perc + "%");

                // Logs every 30 seconds until the owner interrupts this thread, which ends the
                // loop through the catch below.
                Thread.sleep(30000);
            }
        }
        catch (InterruptedException e) {
            // Interruption is the normal way out, logged as a warning with its message.
            SaftProcessor.getReporter(owner).warn(label + " " + e.getMessage());
        }
    }
}
