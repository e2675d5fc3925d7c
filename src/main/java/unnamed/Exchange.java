package unnamed;

/**
 * Message exchange.
 */
public interface Exchange {
    /**
     * Gets the message exchange context.
     * 
     * @return The message exchange context
     */
    public abstract Context getContext();

    /**
     * Gets message exchange output field names.
     * 
     * @return The message exchange output field names
     */
    public abstract String[] getFieldNames();

    /**
     * Closes the message exchange output.
     * 
     * @throws Exception Close exchange exception
     */
    public abstract void close() throws Exception;

    /**
     * Gets the message exchange output result.
     * 
     * @return The message exchange output result
     * @throws Exception Get result exchange exception
     */
    public abstract Result getResult() throws Exception;
}
