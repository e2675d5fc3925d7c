package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the tax authority's server, so that the client can be tried without it.
 * <p>
 * JDK only. Start it with {@code java stubs/TaxServer.java PORT NIF PASSWORD [MIN_CLIENT_VERSION]},
 * or in-process with {@link #start(int, String, String, String)}. It answers:
 * <ul>
 * <li>GET /versaoCliente.action: compares versaoCliente with its minimum client version (-5) and
 * versaoSaft with the versions it takes (-4).</li>
 * <li>POST /enviarSaftApplet.action: checks the NIF and password of a batch upload, parses the
 * uploaded summarized file, counts its invoices and sums the invoice lines' CreditAmount and
 * DebitAmount.</li>
 * <li>POST /log.action: prints the error report.</li>
 * </ul>
 */
public final class TaxServer {
    /** The minimum client version when none is given. */
    public static final String DEFAULT_MIN_CLIENT_VERSION = "1.0";

    private static final String[] SAFT_VERSIONS = {"1.03_01", "1.04_01"};

    private TaxServer() {
    }

    /**
     * Starts the server.
     *
     * @param port The port, 0 for a free one
     * @param nif The NIF that batch uploads must carry
     * @param password The password that batch uploads must carry
     * @param minClientVersion The oldest client version accepted
     * @return The running server; stop it with {@code stop(0)}
     */
    public static HttpServer start(int port, String nif, String password, String minClientVersion)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        AtomicLong fileIds = new AtomicLong();
        server.createContext("/versaoCliente.action", exchange -> checkVersions(exchange, minClientVersion));
        server.createContext("/enviarSaftApplet.action",
                exchange -> upload(exchange, nif, password, fileIds));
        server.createContext("/log.action", TaxServer::log);
        server.start();
        return server;
    }

    private static void log(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("Error report from " + form.get("emitente") + ":\nresposta: "
                + form.get("resposta") + "\n" + form.get("stackTrace"));
        send(exchange, "<response code=\"200\"/>");
    }

    private static void checkVersions(HttpExchange exchange, String minClientVersion) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String client = query.get("versaoCliente");
        String saft = query.get("versaoSaft");
        String reply;
        if (client == null || compareVersions(client, minClientVersion) < 0) {
            reply = "<response code=\"-5\"><element>" + escape(minClientVersion) + "</element></response>";
        }
        else if (!Arrays.asList(SAFT_VERSIONS).contains(saft)) {
            reply = "<response code=\"-4\"><element>" + escape(saft) + "</element></response>";
        }
        else {
            reply = "<response code=\"200\"/>";
        }
        System.out.println("versaoCliente " + client + ", versaoSaft " + saft + ": " + reply);
        send(exchange, reply);
    }

    private static void upload(HttpExchange exchange, String nif, String password, AtomicLong fileIds)
            throws IOException {
        String origin = exchange.getRequestHeaders().getFirst("OrigemUpload");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((nif + ":" + password).getBytes(StandardCharsets.UTF_8));
        // An upload from the window stands for a signed-in session.
        if ("BATCH_CLIENT".equals(origin) && !expected.equals(auth)) {
            System.out.println("Upload refused: wrong NIF or password.");
            send(exchange, error(-2, "NIF ou senha inválidos."));
            return;
        }

        Map<String, Object> fields = parseMultipart(exchange);
        byte[] file = (byte[]) fields.get("ficheiro");
        if (file == null) {
            send(exchange, error(-3, "O pedido não contém o ficheiro."));
            return;
        }
        Totals totals = new Totals();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new ByteArrayInputStream(file), totals);
        }
        catch (Exception e) {
            System.out.println("Upload refused: " + e);
            send(exchange, error(-3, "O ficheiro enviado não pôde ser lido: " + e.getMessage()));
            return;
        }

        long id = fileIds.incrementAndGet();
        StringBuilder reply = new StringBuilder("<response code=\"200\">")
                .append("<totalFaturas>").append(totals.invoices).append("</totalFaturas>")
                .append("<totalCreditos>").append(totals.credit.toPlainString()).append("</totalCreditos>")
                .append("<totalDebitos>").append(totals.debit.toPlainString()).append("</totalDebitos>")
                .append("<idFicheiro>").append(id).append("</idFicheiro>")
                .append("<createdDate>")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .append("</createdDate>");
        if ("true".equals(exchange.getRequestHeaders().getFirst("UploadTeste"))) {
            reply.append("<warning>Envio de teste: o ficheiro não foi registado.</warning>");
        }
        reply.append("</response>");
        System.out.println("Upload " + id + " (" + origin + ", ano " + fields.get("ano")
                + ", mes " + fields.get("mes") + ", SAF-T " + fields.get("versaoSaft")
                + ", XML " + fields.get("versaoXML")
                + "): " + reply);
        send(exchange, reply.toString());
    }

    /**
     * Starts the server on the given port until the process ends.
     *
     * @param args PORT NIF PASSWORD [MIN_CLIENT_VERSION]
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 3 || args.length > 4) {
            System.err.println("Utilização: java stubs/TaxServer.java PORTA NIF SENHA [VERSAO_MINIMA_CLIENTE]");
            System.exit(1);
        }
        String min = args.length == 4 ? args[3] : DEFAULT_MIN_CLIENT_VERSION;
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], min);
        System.out.println("Servidor de substituição em http://localhost:" + server.getAddress().getPort()
                + "/ (NIF " + args[1] + ", versão mínima do cliente " + min + ")");
    }

    /** Counts the invoices and sums their lines' amounts. */
    private static final class Totals extends DefaultHandler {
        long invoices = 0;
        BigDecimal credit = new BigDecimal("0.00");
        BigDecimal debit = new BigDecimal("0.00");
        private boolean inInvoice = false;
        private boolean inLine = false;
        private final StringBuilder content = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("Invoice".equals(localName)) {
                inInvoice = true;
                invoices++;
            }
            else if (inInvoice && "Line".equals(localName)) {
                inLine = true;
            }
            content.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            content.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("Invoice".equals(localName)) {
                inInvoice = false;
            }
            else if ("Line".equals(localName)) {
                inLine = false;
            }
            else if (inLine && "CreditAmount".equals(localName)) {
                credit = credit.add(new BigDecimal(content.toString().trim()));
            }
            else if (inLine && "DebitAmount".equals(localName)) {
                debit = debit.add(new BigDecimal(content.toString().trim()));
            }
        }
    }

    /** Reads a multipart/form-data body: each field's text, and the file part's bytes. */
    private static Map<String, Object> parseMultipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps one char per byte, so the file part's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, Object> fields = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            int nameStart = headers.indexOf("name=\"") + "name=\"".length();
            String name = headers.substring(nameStart, headers.indexOf('"', nameStart));
            byte[] value = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            fields.put(name, "ficheiro".equals(name) ? value : new String(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Compares dotted versions number by number: "1.10" is newer than "1.9". */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static String error(int code, String text) {
        return "<response code=\"" + code + "\"><errors><error>" + escape(text) + "</error></errors></response>";
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, String reply) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
