package unnamed;

/**
 * The batch program's operations.
 */
public enum Operation {
    VALIDAR("validar"),
    ENVIAR("enviar");

    /** The operation's name on the command line. */
    public final String value;

    Operation(String value) {
        this.value = value;
    }

    /**
     * The operation with the given name.
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static Operation fromValue(String value) {
        for (Operation o : values()) {
            if (o.value.equals(value)) {
                return o;
            }
        }
        throw new IllegalArgumentException("Operação desconhecida: " + value);
    }
}
