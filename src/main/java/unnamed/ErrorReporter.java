package unnamed;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Envia ao servidor o relatório de um erro.
 */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    /**
     * Envia o emitente, a resposta do servidor e o stack trace do erro como campos de formulário.
     * Uma falha deste envio é apenas registada.
     *
     * @param endpoint O URL de destino
     * @param issuer O emitente
     * @param response A resposta do servidor (pode ser nula)
     * @param e O erro
     */
    public static void report(String endpoint, String issuer, String response, Throwable e) {
        try {
            String body = "emitente=" + encode(issuer) + "&resposta=" + encode(response)
                    + "&stackTrace=" + encode(AuditLogger.stackTrace(e));

            HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            conn.getInputStream().close();
        }
        catch (Exception ex) {
            AuditLogger.getInstance().error("Error report not sent: " + endpoint, ex);
        }
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
