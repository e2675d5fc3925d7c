/*
 * Batch driver for SAF-T files. main turns command-line flags into an options map, and the
 * constructor turns that map into mode flags, file paths and Core settings. process() then runs
 * its checks in order: client version, summary path, year against version, validation with
 * optional extraction, and finally either an upload or a summary. Every outcome becomes an XML
 * response string, which is written to the optional output file and logged. Fields set by
 * initialize and validateFile (validator, converter, xmlVersion, validationTime) are read later by
 * process and sendFile. Progress threads run only while the long steps run.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Facade do motor de Processo de SAF-T.
 */
public final class SaftProcessor {

    /** Formata mensagens de erro. */
    private MessageFormat errorFormat =
            new MessageFormat("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" +
                    " <response code=\"{0}\"><errors><error>{1}</error></errors></response>");

    /** Formata mensagens de sucesso. */
    private MessageFormat summaryFormat =
            new MessageFormat("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" +
                    " <response code=\"{0}\"><totalFaturas>{1}</totalFaturas>" +
                    "<totalCreditos>{2}</totalCreditos><totalDebitos>{3}</totalDebitos>" +
                    "<nomeFicheiro>{4}</nomeFicheiro></response>");

    /** Endereço parcial do URL onde é feito o upload do ficheiro resumido. */
    private static final String UPLOAD_PATH = "/enviarSaftApplet.action";

    /** O reporter utilizado públicamente. */
    private AuditLogger reporter;

    /** O writer utilizado (pode ser nulo). */
    private FileWriter outputWriter;

    /** O ficheiro convertido. */
    private File convertedFile = null;

    /** O ficheiro de entrada. */
    private File inputFile = null;

    /** O validador. */
    private SaftFileValidator validator;

    /** O motor de extracção SAF-T. */
    private SaftFilter converter;

    /** O uploader. */
    private SaftUploader uploader;

    /**
     * Result of the client version check against the upload endpoint; sendFile sends its
     * clientVersion.
     */
    private ValidationResult clientInfo;

    /** A versão do SAF-T escolhida. */
    private AuditFileVersions saftVersion;

    /** Enviar o ficheiro? */
    private boolean sendMode = true;

    /** Validar ficheiro? */
    private boolean validateMode = true;

    /** Validação OK? */
    private boolean fileValid = false;

    /** Opções de envio. */
    private Map options;

    /**
     * Elapsed milliseconds of validator.validateFile, as text. It is set only when validation
     * succeeds and is sent as validationTime.
     */
    private String validationTime;

    /**
     * Value returned by validator.validateXmlVersion, sent to the server as versaoXML.
     */
    private String xmlVersion;

    /**
     * Construction already calls Core.applySettings, so creating a processor changes the Core
     * settings that process() reads later; main treats an IllegalArgumentException from here as a
     * usage error.
     */
    public SaftProcessor(Map options, AuditLogger reporter) throws SAXException, ParserConfigurationException {
        this.reporter = reporter;
        this.options = options;
        initialize();
    }

    /** As opções que levam um valor. */
    private static final String[] VALUE_OPTIONS = {
            Param.OPERACAO, Param.FILE_INPUT, Param.FILE_OUTPUT, Param.FILE_CONVERTED, Param.NIF,
            Param.PASSWORD, Param.ANO, Param.MES, Param.VERSAO_SAFT, Param.END_POINT,
            Param.NIVEL_VALIDACAO};

    /** A forma de utilização, mostrada quando as opções estão erradas. */
    private static final String USAGE =
            "Utilização: java unnamed.SaftProcessor -op validar|enviar -i FICHEIRO -a ANO -m MES [opções]\n" +
            "  -op  operação: validar ou enviar\n" +
            "  -i   ficheiro SAF-T\n" +
            "  -a   ano dos documentos (ex.: 2024)\n" +
            "  -m   mês dos documentos (ex.: 03)\n" +
            "  -v   versão do SAF-T: 1.04_01 (por omissão) ou 1.03_01\n" +
            "  -o   ficheiro onde é escrita a resposta\n" +
            "  -c   ficheiro resumido (por omissão NOME.resumido.EXT, junto ao ficheiro SAF-T)\n" +
            "  -n   NIF do emitente (enviar)\n" +
            "  -p   senha (enviar)\n" +
            "  -ep  endereço do servidor (ex.: http://localhost:8080)\n" +
            "  -nv  nível de validação (por omissão 2)\n" +
            "  -t   envio de teste: o ficheiro não fica registado\n" +
            "  -ta  autenticação de testes";

    /**
     * Arranque do programa em lote: lê as opções (ver {@link Param}) e processa o pedido.
     * Opções erradas mostram a forma de utilização e terminam com código 1.
     *
     * @param args As opções, cada uma seguida do seu valor; -t e -ta não levam valor
     */
    public static void main(String[] args) throws Exception {
        // Options are keyed by the Param flag, and a repeated flag keeps its last value. For
        // example, a VALUE_OPTIONS flag followed by "x" stores "x" and skips past it.
        Map options = new HashMap();
        for (int i = 0; i < args.length; i++) {
            // The two flag-only options store "true", but later code only tests containsKey, so
            // their presence alone counts.
            if (args[i].equals(Param.TESTE) || args[i].equals(Param.AUTENTICACAO_TESTES)) {
                options.put(args[i], "true");
            }
            else if (Arrays.asList(VALUE_OPTIONS).contains(args[i]) && i + 1 < args.length) {
                // A value option given as the last argument has no value, fails the bounds test
                // and falls through to usage.
                options.put(args[i], args[++i]);
            }
            else {
                // usage calls System.exit, so parsing never continues past a bad argument.
                usage("Opção inválida: " + args[i]);
            }
        }
        // FILE_INPUT, ANO and MES must be present because initialize and process read them without
        // null checks.
        if (!options.containsKey(Param.OPERACAO) || !options.containsKey(Param.FILE_INPUT) ||
                !options.containsKey(Param.ANO) || !options.containsKey(Param.MES)) {
            usage("Faltam opções obrigatórias.");
        }

        SaftProcessor processor = null;
        try {
            processor = new SaftProcessor(options, AuditLogger.createLogger());
        }
        catch (IllegalArgumentException e) {
            // Uma operação ou versão de SAF-T desconhecida.
            usage(e.getMessage());
        }
        // Reached only with a non-null processor, because the catch above ends the JVM through
        // usage.
        processor.process();
    }

    /**
     * Prints the problem and USAGE to standard error and exits with status 1; it never returns
     * normally.
     */
    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println(USAGE);
        System.exit(1);
    }

    /**
     * Executa as configurações iniciais do processo.
     */
    private void initialize() throws SAXException, ParserConfigurationException {
        // Collects the engine settings locally; Core.applySettings receives them at the end, and
        // process and sendFile read them back through Core.getInstance().settings.
        Map settings = new HashMap();
        Operation oper = Operation.fromValue((String) options.get(Param.OPERACAO));
        reporter.setOperation(oper.value);

        // VALIDAR and ENVIAR both validate, but only ENVIAR sends. Any other operation leaves both
        // flags false and fileValid false, so process writes nothing after the client check.
        validateMode = oper.equals(Operation.VALIDAR) || oper.equals(Operation.ENVIAR);
        sendMode = oper.equals(Operation.ENVIAR);

        // With no version option, the first entry of AuditFileVersions.getAll() is used.
        saftVersion = StringUtil.isEmpty((String) options.get(Param.VERSAO_SAFT)) ?
                AuditFileVersions.getAll()[0] :
                AuditFileVersions.fromString((String) options.get(Param.VERSAO_SAFT));

        inputFile = new File((String) options.get(Param.FILE_INPUT));
        reporter.info("Selected file: " + inputFile.getAbsolutePath());

        // A summary path exists only in send mode, so validateFile scans and converts only when
        // sending.
        if (sendMode) {
            if (!StringUtil.isEmpty((String) options.get(Param.FILE_CONVERTED))) {
                convertedFile = new File((String) options.get(Param.FILE_CONVERTED));
            }
            else {
                // A bare file name has no parent, so the path stays empty and the summary file is
                // resolved against the working directory.
                String path = "";
                if (!StringUtil.isEmpty(inputFile.getParent())) {
                    // The default name sits in the input's folder, joined with File.separator. For
                    // example, baseName "a" and extension "xml" give "a.resumido.xml".
                    path = inputFile.getParent() + File.separator;
                }

                convertedFile = new File(path + PathUtil.baseName(inputFile.getName()) +
                        ".resumido." + PathUtil.extension(inputFile.getName()));
            }
        }

        // The endpoint is stored raw; process later strips trailing slashes before appending
        // UPLOAD_PATH.
        if (!StringUtil.isEmpty((String) options.get(Param.END_POINT))) {
            settings.put("uploadEndpoint", options.get(Param.END_POINT));
        }
        else {
            // Definir o endpoint por omissão para Serviços Online
            settings.put("uploadEndpoint", "https://faturas.portaldasfinancas.gov.pt/");
        }

        if (!StringUtil.isEmpty((String) options.get(Param.NIVEL_VALIDACAO))) {
            settings.put("validationLevel", options.get(Param.NIVEL_VALIDACAO));
        }
        else {
            // Validation level defaults to "2" when the option is missing or empty.
            settings.put("validationLevel", "2");
        }

        // Only the part before the first "/" is stored as emitente, while sendFile passes the full
        // NIF option to AuthRequest.
        settings.put("emitente", extractNifPrefix((String) options.get(Param.NIF)));
        settings.put("localizacaoFicheiro", options.get(Param.FILE_INPUT));
        settings.put("ano", options.get(Param.ANO));
        // The month is padded on the left to width 2 before it is stored; sendFile sends this
        // padded value as "mes".
        settings.put("mes", StringUtil.padLeft((String) options.get(Param.MES), 2));
        settings.put("operacao", options.get(Param.OPERACAO));

        Core.applySettings(settings);
    }

    /**
     * Returns null for a null or empty NIF. Otherwise it returns the text before the first "/":
     * "123456789/1" gives "123456789", and a value without "/" is returned whole.
     */
    private static String extractNifPrefix(String nif) {
        if (StringUtil.isEmpty(nif)) {
            return null;
        }

        return nif.split("/")[0];
    }

    /**
     * Processa o pedido. Este é o ponto principal da aplicação.
     * <p>
     *
     * Os passos deste método são os seguintes:
     * <ol>
     * <li> Verificação da versão do cliente</li>
     * <li> Validação do ficheiro</li>
     * <li> Extracção dos dados para um ficheiro resumido</li>
     * <li> Envio do ficheiro resumido</li>
     * <li> Escrita da resposta</li>
     * </ol>
     * </p>
     *
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */

    public final void process() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // The finally block closes the output writer on every exit, including the early returns.
        // Those returns skip reporter.finish(), which runs only when the try block ends without
        // returning or throwing.
        try {
            Core core = Core.getInstance();
            Map settings = core.settings;

            if (!StringUtil.isEmpty((String) options.get(Param.FILE_OUTPUT))) {
                outputWriter = new FileWriter((String) options.get(Param.FILE_OUTPUT));
            }

            // Uses a fresh logger from AuditLogger.createLogger rather than this.reporter.
            clientInfo = new ValidationResult(AuditLogger.createLogger(), (String) settings.get("uploadEndpoint"), saftVersion.value);

            // Efectua a validação do cliente
            if (!clientInfo.isValid()) {
                // The message is the error's prefix plus the offending element and a period; the
                // code comes from clientInfo.error.code.
                String msg = clientInfo.error.prefix + clientInfo.element + ".";
                // The code is passed as a String so MessageFormat inserts it verbatim instead of
                // locale-formatting a number.
                msg = errorFormat.format(new String[]{String.valueOf(clientInfo.error.code), msg});

                if (outputWriter != null) {
                    outputWriter.write(msg);
                }
                reporter.info(msg);
                return;
            }

            // This check must come before validateFile, whose FileOutputStream would truncate the
            // input file while it is still being read. The comparison uses absolute path strings,
            // and a match fails with code -8.
            if (sendMode && convertedFile != null && inputFile != null &&
                    inputFile.getAbsolutePath().equals(convertedFile.getAbsolutePath())) {
                String msg = "O ficheiro resumido não pode ser o mesmo que o ficheiro seleccionado para envio.";
                String res = errorFormat.format(new String[]{String.valueOf(-8), msg});

                if (outputWriter != null) {
                    outputWriter.write(res);
                }
                reporter.info(res);
                return;
            }

            if (validateMode) {
                if (options.get(Param.ANO) != null) {
                    // Integer.parseInt throws NumberFormatException on a non-numeric year, and
                    // that exception leaves process uncaught.
                    final int year = Integer.parseInt((String) options.get(Param.ANO));

                    // Documents from 2018 onward need version R04. For example, year 2017 with
                    // another version passes, while year 2018 with another version fails with code
                    // -666.
                    if (year >= 2018 && !AuditFileVersions.R04.value.equals(saftVersion.value)) {

                        String msg = String.format("Para os documentos de %s apenas é aceite a versão 1.04_01", year);
                        String res = errorFormat.format(new String[]{String.valueOf(-666),
                                msg});

                        if (outputWriter != null) {
                            outputWriter.write(res);
                        }
                        reporter.info(res);
                        return;
                    }
                }

                // The validator is told whether this is a send, and it is built from the same
                // settings map read from Core.
                validator = Core.getInstance().createValidator(settings, saftVersion.value, sendMode);
                fileValid = validateFile(inputFile);
                // validateFile has already written and logged its own error response, so this
                // block only removes any partial summary file and stops. The result of delete() is
                // ignored.
                if (!fileValid) {
                    if (convertedFile != null) {
                        convertedFile.delete();
                    }
                    return;
                }
            }

            // sendMode implies validateMode, so fileValid here reflects a completed validation.
            if (sendMode && fileValid) {
                uploader = Core.getInstance().createUploader();
                String endpoint = (String) settings.get("uploadEndpoint");
                // The endpoint may end in "/", as the default does; UPLOAD_PATH brings its own.
                endpoint = endpoint.replaceAll("/+$", "") + UPLOAD_PATH;

                // TLS is configured only for https endpoints; a plain http endpoint is sent as is.
                if (endpoint.startsWith("https")) {
                    configureTls();
                }

                sendFile(convertedFile, endpoint);
            }
            else if (!sendMode && fileValid) {
                // These values fill summaryFormat slots {0} to {4}. All are Strings, so
                // MessageFormat applies no number grouping: an invoice count of 1234 stays "1234".
                String[] values = {
                        String.valueOf(200),
                        String.valueOf(validator.getInvoiceCount()),
                        validator.getTotalCredit().toString(),
                        validator.getTotalDebit().toString(),
                        inputFile.getName()
                };

                if (outputWriter != null) {
                    outputWriter.write(summaryFormat.format(values));
                }
                // The same summary is formatted a second time for the log.
                reporter.info(summaryFormat.format(values));
            }
        }
        finally {
            if (outputWriter != null) {
                outputWriter.close();
            }
        }

        reporter.finish();
    }

    /**
     * Passing null key managers, trust managers and random source makes SSLContext use the JVM
     * defaults. Setting the default socket factory affects every later HttpsURLConnection in the
     * JVM, not just this upload.
     */
    private static void configureTls() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance("TLS");
        // Utiliza os gestores de confiança por omissão
        sc.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    /**
     * Valida o ficheiro e extrai os dados para o ficheiro resumido (se este
     * existir).
     * <p>
     *
     * @param file
     *            Ficheiro a validar
     * @return Indicação de sucesso
     * @throws IOException
     */
    private boolean validateFile(File file) throws IOException {
        // A new converter is created on each call. It serves as the progress source for the scan
        // and as the validator's listener during conversion.
        converter = new SaftFilter(saftVersion);
        String result = "";

        try {
            // This reads the inputFile field, not the file parameter; process passes that same
            // field, so both name one file.
            xmlVersion = validator.validateXmlVersion(inputFile);
        }
        catch (Exception e) {
            // The code defaults to -666 and stays there for IOException and FormatException, which
            // only change the text. SAXException gives -3, or -6 when it is a SchemaException. The
            // FormatException text has "|" replaced by "," and is wrapped at the length of its own
            // first sentence.
            int code = -666;
            String msg = "Ocorreu um erro ao validar o ficheiro.";
            if (e instanceof IOException) {
                msg = "Ocorreu um erro ao tentar ler o ficheiro.";
            }
            else if (e instanceof FormatException) {
                msg = "O ficheiro seleccionado não está de acordo com o formato exigido.\n"
                        + "Este erro poderá indicar que o formato do ficheiro que "
                        + "pretende validar é diferente do seleccionado.\nErro: " +
                        StringUtil.wrap(StringUtil.replaceText(e.getMessage(), "|", ","),
                                "O ficheiro seleccionado não está de acordo com o formato exigido.".length(), "\n");
            }
            else if (e instanceof SAXException) {
                msg = e.getMessage();
                code = -3;

                // This is tested only inside the SAXException branch, so SchemaException yields -6
                // only when it is a SAXException subtype.
                if (e instanceof SchemaException) {
                    code = -6;
                }
            }

            msg = errorFormat.format(new String[]{String.valueOf(code), msg});
            if (outputWriter != null) {
                outputWriter.write(msg);
            }
            reporter.info(msg);
            reporter.error("", e);

            return false;
        }

        // Analisa o ficheiro de entrada antes da conversão
        if (convertedFile != null) {
            // The reporter thread logs the converter's percentage every 30 seconds until the
            // finally block interrupts it.
            Thread thconverter =
                    new Thread(new ProgressReporter(this, converter,
                            "A analisar ficheiro..."));
            StopWatch sp = new StopWatch();

            try {
                thconverter.start();
                sp.start();
                // Reads the whole input once before conversion; any failure here maps to code -6.
                converter.scanCustomers(file);
                sp.stop();

                reporter.info("SAFT file is analysed. Analyse Time (in milliseconds): " + sp.getElapsed());
            }
            catch (Exception e) {
                String desc = "Ocorreu um erro ao tentar ler o ficheiro.";

                // For FormatException the raw exception message is used without the wrapping
                // applied during validation.
                if (e instanceof FormatException) {
                    desc = e.getMessage();
                }

                String res = errorFormat.format(new String[]{String.valueOf(-6), desc});
                if (outputWriter != null) {
                    outputWriter.write(res);
                }
                reporter.info(res);
                reporter.error("", e);

                return false;
            }
            finally {
                thconverter.interrupt();
            }
        }

        OutputStream output = null;

        if (convertedFile != null) {
            try {
                // Creates or truncates the summary file, and the converter writes into this
                // stream. The stream stays open through validation and is closed in the later
                // finally block.
                output = new FileOutputStream(convertedFile);
                converter.setOutput(output);
            }
            catch (Exception e) {
                // output is null here if the FileOutputStream constructor itself failed, so there
                // is nothing to close.
                if (output != null) {
                    try {
                        output.close();
                    }
                    catch (IOException ex) {
                        reporter.error("", ex);
                    }
                }

                result = errorFormat.format(new String[]{String.valueOf(-6),
                        "Ocorreu um erro ao tentar escrever o ficheiro convertido."});
                if (outputWriter != null) {
                    outputWriter.write(result);
                }
                reporter.info(result);
                reporter.error("", e);

                return false;
            }
        }

        String label = "A validar...";
        if (convertedFile != null) {
            // Attaching the converter as the validator's listener is what ties conversion to the
            // validation pass. Without a summary file, no listener is set here and only the "A
            // validar..." label is shown.
            validator.listener = converter;
            label = "A converter / validar...";
        }

        // This time the progress source is the validator rather than the converter.
        Thread th = new Thread(new ProgressReporter(this, validator, label));
        try {
            StopWatch sp = new StopWatch();
            th.start();
            sp.start();
            validator.validateFile(file);
            sp.stop();
            // Set only on success, so sendFile sends the time of the validation run that passed.
            validationTime = String.valueOf(sp.getElapsed());
            reporter.info("SAFT file is valid. Validation Time (in milliseconds): " + validationTime);
        }
        catch (Exception e) {
            // The same code and message mapping as the XML version check above.
            int code = -666;
            String msg = "Ocorreu um erro ao validar o ficheiro.";
            if (e instanceof IOException) {
                msg = "Ocorreu um erro ao tentar ler o ficheiro.";
            }
            else if (e instanceof FormatException) {
                msg = "O ficheiro seleccionado não está de acordo com o formato exigido.\n"
                        + "Este erro poderá indicar que o formato do ficheiro que "
                        + "pretende validar é diferente do seleccionado.\nErro: " +
                        StringUtil.wrap(StringUtil.replaceText(e.getMessage(), "|", ","),
                                "O ficheiro seleccionado não está de acordo com o formato exigido.".length(), "\n");
            }
            else if (e instanceof SAXException) {
                msg = e.getMessage();
                code = -3;

                if (e instanceof SchemaException) {
                    code = -6;
                }
            }

            msg = errorFormat.format(new String[]{String.valueOf(code), msg});
            if (outputWriter != null) {
                outputWriter.write(msg);
            }
            reporter.info(msg);
            reporter.error("", e);

            return false;
        }
        finally {
            // Interrupting wakes the reporter from its sleep and ends its loop. The summary stream
            // is then closed on both success and failure, which happens before sendFile reads the
            // file.
            th.interrupt();

            try {
                if (output != null) {
                    output.close();
                }
            }
            catch (IOException e) {
                reporter.error("", e);
            }
        }

        // Reached only when the scan, output setup and validation all succeeded.
        return true;
    }

    /**
     * Envia o ficheiro resumido para o URL indicado.
     * <p>
     *
     * @param file
     *            O ficheiro a enviar
     * @param uploadEndpoint
     *            O URL de destino do ficheiro resumido
     * @throws IOException
     *             Em caso de problemas de I/O
     */
    private void sendFile(File file, String uploadEndpoint) throws IOException {
        // The year and padded month are read from the Core settings that initialize stored.
        Core core = Core.getInstance();
        Map settings = core.settings;
        Map params = new HashMap();
        // ano e mes
        params.put("ano", settings.get("ano"));
        params.put("mes", settings.get("mes"));
        // versão do schema SAF-T
        params.put("versaoSaft", saftVersion.value);
        // tempo correspondente à validação do ficheiro de auditoria (em
        // milisegundos)
        params.put("validationTime", validationTime);
        // versão do cliente
        params.put("versaoCliente", clientInfo.clientVersion);
        // versão do ficheiro
        params.put("versaoXML", xmlVersion);

        // Test authentication is chosen only when the -ta flag was given; otherwise production is
        // used.
        AuthMode mode = AuthMode.PROD;
        if (options.containsKey(Param.AUTENTICACAO_TESTES)) {
            mode = AuthMode.TESTES;
        }

        // The full NIF option goes to authentication, unlike the prefix stored as emitente.
        AuthRequest authRequest = new AuthRequest(reporter,
                (String) options.get(Param.NIF),
                (String) options.get(Param.PASSWORD), mode);

        // The tokens returned by build() are extended in place, so that map must accept put.
        Map tokens = authRequest.build();
        tokens.put("OrigemUpload", "BATCH_CLIENT");

        if (options.containsKey(Param.TESTE)) {
            tokens.put("UploadTeste", "true");
        }

        // The progress source for the upload is the uploader.
        Thread th = new Thread(new ProgressReporter(this, uploader, "A enviar..."));

        try {
            StopWatch sp = new StopWatch();
            th.start();
            sp.start();
            // The server's reply under the "response" key is written to the output file and logged
            // as is.
            Map response = uploader.upload(uploadEndpoint, file, params, tokens);
            sp.stop();

            reporter.info("SAFT file sent time (in milliseconds): " + sp.getElapsed());

            if (outputWriter != null) {
                outputWriter.write((String) response.get("response"));
            }
            reporter.info(response.get("response"));
        }
        catch (Exception e) {
            // Both branches use code -666 and differ only in text: SAXException means the reply
            // could not be read. The exception is logged and not rethrown, so process still
            // reaches reporter.finish().
            String msg = "Ocorreu um erro ao enviar o ficheiro.";
            msg = errorFormat.format(new String[]{String.valueOf(-666), msg});

            if (e instanceof SAXException) {
                msg = "Ocorreu um erro ao receber a resposta do servidor.";
                msg = errorFormat.format(new String[]{String.valueOf(-666), msg});
            }

            if (outputWriter != null) {
                outputWriter.write(msg);
            }
            reporter.info(msg);
            reporter.info(e.getMessage());
            reporter.fatal(e);
        }
        finally {
            th.interrupt();
        }
    }

    /**
     * Returns the first line without its line terminator, or null for an empty file. FileReader
     * decodes with the platform default charset.
     */
    private static String readFirstLine(File file) throws IOException {
        String line;
        BufferedReader reader = new BufferedReader(new FileReader(file));
        line = reader.readLine();
        reader.close();
        return line;
    }

    /**
     * Static accessor through which ProgressReporter logs with this processor's reporter.
     */
    public static AuditLogger getReporter(SaftProcessor processor) {
        return processor.reporter;
    }
}
