package unnamed;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Verificação, junto do servidor, de que esta versão do cliente e a versão do SAF-T escolhida são
 * aceites.
 */
public final class ValidationResult {
    /** A versão deste cliente. */
    public static final String CLIENT_VERSION = "1.0";

    /** A versão deste cliente, enviada ao servidor. */
    public String clientVersion = CLIENT_VERSION;

    /** O elemento da recusa: a versão mínima, a versão de SAF-T recusada ou o endereço. */
    public String element;

    /** O motivo da recusa, ou null quando a verificação é aceite. */
    public Refusal error;

    /**
     * Os motivos de recusa.
     */
    public enum Refusal {
        /** O servidor não pôde ser contactado ou a sua resposta não pôde ser lida. */
        SERVER_UNREACHABLE(-1, "Não foi possível verificar a versão do cliente junto do servidor "),
        /** A versão do SAF-T não é aceite pelo servidor. */
        SAFT_VERSION_NOT_ACCEPTED(-4, "O servidor não aceita a versão de SAF-T "),
        /** O cliente é mais antigo do que a versão mínima do servidor. */
        CLIENT_TOO_OLD(-5, "Esta versão do cliente já não é aceite. Por favor actualize para a versão ");

        /** O código de erro da resposta. */
        public final int code;

        /** O início da mensagem, que termina com o elemento. */
        public final String prefix;

        Refusal(int code, String prefix) {
            this.code = code;
            this.prefix = prefix;
        }
    }

    /**
     * Pede ao servidor a verificação.
     *
     * @param logger O logger
     * @param endpoint O endereço do servidor, ao qual é resolvido "versaoCliente.action"
     * @param saftVersion A versão do SAF-T, ver {@link AuditFileVersions#value}
     */
    public ValidationResult(AuditLogger logger, String endpoint, String saftVersion) {
        try {
            URL url = new URL(new URL(endpoint), "versaoCliente.action?versaoSaft="
                    + URLEncoder.encode(saftVersion, StandardCharsets.UTF_8) + "&versaoCliente="
                    + URLEncoder.encode(CLIENT_VERSION, StandardCharsets.UTF_8));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            Document doc;
            try (InputStream in = conn.getInputStream()) {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }

            Element root = doc.getDocumentElement();
            String code = root.getAttribute("code");
            if ("200".equals(code)) {
                logger.info("Client version " + CLIENT_VERSION + " accepted for SAF-T " + saftVersion + ".");
                return;
            }

            NodeList elements = root.getElementsByTagName("element");
            element = elements.getLength() > 0 ? elements.item(0).getTextContent() : "";
            for (Refusal r : Refusal.values()) {
                if (String.valueOf(r.code).equals(code)) {
                    error = r;
                }
            }
            if (error == null) {
                error = Refusal.SERVER_UNREACHABLE;
                element = endpoint;
            }
            logger.warn("Client check refused: code " + code + ", element " + element);
        }
        catch (Exception e) {
            logger.error("Client check failed: " + endpoint, e);
            error = Refusal.SERVER_UNREACHABLE;
            element = endpoint;
        }
    }

    /**
     * Indica se o servidor aceitou o cliente e a versão do SAF-T.
     */
    public boolean isValid() {
        return error == null;
    }
}
