/*
 * Runs the batch command SaftProcessor.main with each test's options, adds the endpoint of a local
 * TaxServer and an -o response file, and returns the XML response written there. One server serves
 * the whole class. Inputs are copied into a temporary folder because enviar writes a .resumido.xml
 * file beside its input. A success reply carries code 200 and totals; a refusal carries a negative
 * code with error text.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.TaxServer;

/**
 * The batch command run through main against the server stand-in on a free port.
 */
public class SaftProcessorTest {
    private static HttpServer server;
    private static String endpoint;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // The password given here is what -p must match, as the refusal with "errada" shows.
        server = TaxServer.start(0, "500000000", "segredo", TaxServer.DEFAULT_MIN_CLIENT_VERSION);
        endpoint = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void validarPrintsTheTotalsOfAGoodFile() throws Exception {
        File input = copy("saft-good.xml");
        // validar needs no -n or -p, and the reply echoes the input's file name.
        String reply = run(endpoint, "-op", "validar", "-i", input.getPath(), "-a", "2024", "-m", "03");

        assertTrue(reply, reply.contains("<response code=\"200\"><totalFaturas>2</totalFaturas>"
                + "<totalCreditos>1234.50</totalCreditos><totalDebitos>0.00</totalDebitos>"
                + "<nomeFicheiro>saft-good.xml</nomeFicheiro>"));
    }

    @Test
    public void enviarUploadsTheSummarizedFileAndGetsTheServersTotals() throws Exception {
        File input = copy("batch-enviar.xml");
        String[] send = {"-op", "enviar", "-i", input.getPath(), "-a", "2024", "-m", "03",
                "-n", "500000000", "-p", "segredo"};
        String reply = run(endpoint, send);

        // The totals come from the server, which sums the uploaded summarized file: 150.25 in
        // credits and 20.00 in debits for batch-enviar.xml.
        assertTrue(reply, reply.contains("<response code=\"200\"><totalFaturas>2</totalFaturas>"
                + "<totalCreditos>150.25</totalCreditos><totalDebitos>20.00</totalDebitos><idFicheiro>"));
        assertFalse(reply, reply.contains("<warning>"));
        // The summary is named after the input with .resumido.xml and sits beside it; it keeps C1
        // and drops C2.
        String summary = new String(Files.readAllBytes(
                new File(folder.getRoot(), "batch-enviar.resumido.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(summary.contains("<CustomerID>C1</CustomerID>"));
        assertFalse(summary.contains("<CustomerID>C2</CustomerID>"));

        List<String> test = new ArrayList<>(Arrays.asList(send));
        // Adding -t makes the same upload a test upload, whose reply carries a warning after
        // createdDate.
        test.add("-t");
        reply = run(endpoint, test.toArray(new String[0]));
        assertTrue(reply, reply.contains("</createdDate><warning>Envio de teste"));
    }

    @Test
    public void refusalsAreWrittenAsErrorResponses() throws Exception {
        String input = copy("saft-good.xml").getPath();

        // Passing the same path for -i and -c gives code -8.
        String reply = run(endpoint, "-op", "enviar", "-i", input, "-c", input, "-a", "2024", "-m", "03");
        assertTrue(reply, reply.contains("<response code=\"-8\">"));

        // A 2018 period with version 1.03_01 is refused with code -666 and an error about
        // documents of that year.
        reply = run(endpoint, "-op", "validar", "-i", input, "-a", "2018", "-m", "03", "-v", "1.03_01");
        assertTrue(reply, reply.contains("<response code=\"-666\"><errors><error>Para os documentos de 2018"));

        reply = run(endpoint, "-op", "enviar", "-i", input, "-a", "2024", "-m", "03",
                "-n", "500000000", "-p", "errada");
        // A wrong password gives code -2.
        assertTrue(reply, reply.contains("<response code=\"-2\"><errors><error>NIF ou senha"));

        // This second server requires client version 99.0, so the run is refused with code -5;
        // finally stops it even if main throws.
        HttpServer newer = TaxServer.start(0, "500000000", "segredo", "99.0");
        try {
            reply = run("http://localhost:" + newer.getAddress().getPort(),
                    "-op", "validar", "-i", input, "-a", "2024", "-m", "03");
        }
        finally {
            newer.stop(0);
        }
        // The texts are compared without accents: the response file is written in the platform's charset.
        assertTrue(reply, reply.contains("<response code=\"-5\">") && reply.contains("99.0.</error>"));
    }

    private File copy(String resource) throws Exception {
        File file = new File(folder.getRoot(), resource);
        try (InputStream in = getClass().getResourceAsStream("/" + resource)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** Runs main with the endpoint and a response file, and returns the response written. */
    private String run(String server, String... args) throws Exception {
        // Every run in a test writes the same resposta.xml in the test's folder.
        File output = new File(folder.getRoot(), "resposta.xml");
        List<String> all = new ArrayList<>(Arrays.asList(args));
        // -ep and -o come after the test's own options.
        all.addAll(Arrays.asList("-ep", server, "-o", output.getPath()));
        SaftProcessor.main(all.toArray(new String[0]));
        return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    }
}
