package unnamed;

/**
 * O modo de autenticação do envio.
 */
public enum AuthMode {
    /** Autenticação de produção. */
    PROD,
    /** Autenticação de testes. */
    TESTES
}
