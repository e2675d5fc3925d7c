package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Os cabeçalhos HTTP de autenticação do envio: o NIF e a senha em Basic Authorization e o modo de
 * autenticação no cabeçalho ModoAutenticacao.
 * <p>
 * Substituto simples de um serviço de autenticação: nenhum serviço de autenticação é contactado;
 * os cabeçalhos seguem com o envio e é o servidor que verifica as credenciais.
 * </p>
 */
public final class AuthRequest {
    private final AuditLogger logger;
    private final String nif;
    private final String password;
    private final AuthMode mode;

    /**
     * Constructor.
     *
     * @param logger O logger
     * @param nif O NIF
     * @param password A senha
     * @param mode O modo de autenticação
     */
    public AuthRequest(AuditLogger logger, String nif, String password, AuthMode mode) {
        this.logger = logger;
        this.nif = nif;
        this.password = password;
        this.mode = mode;
    }

    /**
     * Constrói os cabeçalhos de autenticação.
     *
     * @return Um novo mapa com os cabeçalhos, ao qual o chamador pode juntar outros
     */
    public Map build() {
        Map headers = new HashMap();
        headers.put("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((nif + ":" + password).getBytes(StandardCharsets.UTF_8)));
        headers.put("ModoAutenticacao", mode.name());
        logger.info("Authentication headers built for NIF " + nif + " (" + mode.name() + ").");
        return headers;
    }
}
