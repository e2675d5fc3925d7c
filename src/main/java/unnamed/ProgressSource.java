package unnamed;

/**
 * Origem de progresso de uma tarefa que lê ou envia um ficheiro.
 */
public interface ProgressSource {
    /**
     * Gets the total length of the file, in bytes.
     */
    long getFileLength();

    /**
     * Gets the number of bytes handled so far.
     */
    long getBytesRead();
}
