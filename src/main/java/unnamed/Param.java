package unnamed;

/**
 * The batch program's option names.
 */
public final class Param {
    /** Operação: validar ou enviar. */
    public static final String OPERACAO = "-op";
    /** Ficheiro SAF-T de entrada. */
    public static final String FILE_INPUT = "-i";
    /** Ficheiro onde é escrita a resposta. */
    public static final String FILE_OUTPUT = "-o";
    /** Ficheiro resumido. */
    public static final String FILE_CONVERTED = "-c";
    /** NIF do emitente. */
    public static final String NIF = "-n";
    /** Senha. */
    public static final String PASSWORD = "-p";
    /** Ano. */
    public static final String ANO = "-a";
    /** Mês. */
    public static final String MES = "-m";
    /** Versão do SAF-T. */
    public static final String VERSAO_SAFT = "-v";
    /** Endereço do servidor. */
    public static final String END_POINT = "-ep";
    /** Nível de validação. */
    public static final String NIVEL_VALIDACAO = "-nv";
    /** Envio de teste (sem valor). */
    public static final String TESTE = "-t";
    /** Autenticação de testes (sem valor). */
    public static final String AUTENTICACAO_TESTES = "-ta";

    private Param() {
    }
}
