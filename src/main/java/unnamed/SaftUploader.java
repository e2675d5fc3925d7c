package unnamed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Envia o ficheiro resumido ao servidor num pedido multipart/form-data e lê a resposta.
 */
public final class SaftUploader implements ProgressSource {
    /** Quando true, o envio em curso termina com {@link ValidationCancelledException}. */
    public volatile boolean cancelled = false;

    private volatile long fileLength = 0;
    private volatile long bytesSent = 0;

    /**
     * Envia o ficheiro.
     *
     * @param url O URL de destino
     * @param file O ficheiro a enviar, na parte "ficheiro"
     * @param params Os campos do formulário
     * @param headers Os cabeçalhos HTTP
     * @return "response" com a resposta tal como recebida, cada elemento filho de response pelo
     *         seu nome e "error" com o texto de errors/error
     * @throws SAXException Quando a resposta não é XML
     */
    public Map upload(String url, File file, Map params, Map headers) throws IOException, SAXException {
        String boundary = "----saft" + System.currentTimeMillis();
        fileLength = file.length();
        bytesSent = 0;

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Streamed, so that the bytes counted are the bytes sent.
        conn.setChunkedStreamingMode(IoConstants.BUFFER_SIZE);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
            Map.Entry header = (Map.Entry) it.next();
            conn.setRequestProperty((String) header.getKey(), (String) header.getValue());
        }

        try (OutputStream out = conn.getOutputStream()) {
            for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
                Map.Entry param = (Map.Entry) it.next();
                if (param.getValue() != null) {
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + param.getKey() + "\"\r\n\r\n" + param.getValue() + "\r\n");
                }
            }
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"ficheiro\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: text/xml\r\n\r\n");

            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[IoConstants.BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled) {
                        conn.disconnect();
                        throw new ValidationCancelledException();
                    }
                    out.write(buffer, 0, n);
                    bytesSent += n;
                }
            }
            write(out, "\r\n--" + boundary + "--\r\n");
        }

        byte[] reply;
        try (InputStream in = conn.getInputStream()) {
            reply = in.readAllBytes();
        }

        Map result = new HashMap();
        result.put("response", new String(reply, StandardCharsets.UTF_8));

        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(reply));
        }
        catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        for (Node child = doc.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if ("errors".equals(child.getNodeName())) {
                result.put("error", child.getTextContent());
            }
            else {
                result.put(child.getNodeName(), child.getTextContent());
            }
        }
        return result;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * O tamanho do ficheiro a enviar, em bytes.
     */
    @Override
    public long getFileLength() {
        return fileLength;
    }

    /**
     * Os bytes do ficheiro enviados até agora.
     */
    @Override
    public long getBytesRead() {
        return bytesSent;
    }
}
