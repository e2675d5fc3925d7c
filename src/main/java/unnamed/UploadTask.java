/*
 * Runs validation and upload of an audit file on a SwingWorker background thread. doInBackground
 * calls validateAndUpload, which builds an attachments map from the panel's year and month and the
 * versions, then runs validateFile when validation is enabled and upload when sending is enabled.
 * A failed validation stops the run before any upload. validateFile works in stages: it reads the
 * XML version, then, only when convertedFile is set, scans customers and opens the conversion
 * output, and finally validates the whole file. Each long stage starts a helper thread that polls
 * its progress source every second and is interrupted when the stage ends. Closing the progress
 * window sets cancel flags on the validator, scanner and uploader.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingWorker;

import org.xml.sax.SAXException;

public final class UploadTask extends SwingWorker {
    private static final String EURO_SUFFIX = " \u20ac";
    /**
     * Used as the replaceAll pattern and replacement: the escaped dot matches a literal dot and
     * the escaped comma inserts a plain comma, so "1234.56" becomes "1234,56" before it is passed
     * to Decimal.
     */
    private static final String COMMA_ESCAPE = "\\,";
    private static final String DOT_ESCAPE = "\\.";
    /**
     * Shared with the anonymous progress threads, which write status lines through it while the
     * worker thread logs stage results.
     */
    private final AuditLogger logger = AuditLogger.getInstance();

    private final SaftFileValidator validator;
    private final SaftFilter clientScanner;
    private final SaftUploader uploader;
    private AuditFileVersions saftVersion;
    /**
     * Null until validateFile reads it. validateAndUpload first stores this null under
     * "versaoXML", and validateFile later overwrites that entry. When validation is disabled, the
     * upload sends the null.
     */
    private String xmlVersion;
    private final ReportView view;
    /**
     * When null, scanning and conversion are skipped and only plain validation runs. When set,
     * this file is truncated for conversion output, deleted after a failed validation, and is the
     * file that upload sends.
     */
    private File convertedFile;

    /**
     * True when validateOnly is set, or when the "validate" setting is "true" ignoring case. A
     * missing setting gives Boolean.valueOf(null), which is false.
     */
    private final boolean validateEnabled;
    /**
     * Exactly the inverse of validateOnly, so a validate-only run never uploads. A sending run
     * skips validation whenever the "validate" setting is not true.
     */
    private final boolean sendEnabled;
    private final boolean logToServer;
    private final String uploadEndpoint;
    private final String logEndpoint;
    private final String issuer;
    /**
     * The shared settings map from Core. The constructor writes "ano" and "mes" into it, so other
     * holders of that map also see these values.
     */
    public final Map settings;

    /**
     * Constructor.
     *
     * @param reportView View instance
     * @param convertedFile The file that conversion writes and that is uploaded
     * @param saftVersion The SAF-T version
     */
    public UploadTask(ReportView reportView, File convertedFile,
                      AuditFileVersions saftVersion, boolean validateOnly) {
        this.view = reportView;
        this.convertedFile = convertedFile;
        this.saftVersion = saftVersion;
        this.settings = Core.getInstance().settings;

        this.validateEnabled = validateOnly || 
			Boolean.valueOf((String) this.settings.get("validate")).booleanValue();
        this.sendEnabled = !validateOnly;
        this.logToServer = 
			Boolean.valueOf((String) this.settings.get("logToServer")).booleanValue();
        this.uploadEndpoint = (String) this.settings.get("uploadEndpoint");
        this.logEndpoint = (String) this.settings.get("logEndpoint");
        this.issuer = (String) this.settings.get("emitente");

        // Stores the year and month selected at construction time before the map is passed to
        // createValidator. validateAndUpload reads the combos again for the attachments, so the
        // two values can differ if the selection changes in between.
        this.settings.put("ano", ((MainFrame) this.view.panel).yearCombo.getSelectedItem().toString());
        this.settings.put("mes", ((MainFrame) this.view.panel).monthCombo.getSelectedItem().toString());

        this.validator = Core.getInstance().createValidator(
			this.settings, this.saftVersion.value, this.sendEnabled);
        this.clientScanner = new SaftFilter(this.saftVersion);
        this.uploader = Core.getInstance().createUploader();

        // Only sets flags on the three workers. It interrupts neither the worker thread nor the
        // progress threads, so whichever stage is running has to notice its flag on its own.
        WindowAdapter closeListener = new WindowAdapter() {
            /**
             * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
             */
            @Override
            public final void windowClosing(WindowEvent e) {
                validator.stopped = true;
                clientScanner.cancelled = true;
                uploader.cancelled = true;

            }

			/**
			 * @see java.awt.event.WindowAdapter#windowGainedFocus(java.awt.event.WindowEvent)
			 */
			@Override
			public final void windowGainedFocus(WindowEvent e) {}
        };

        // Attached to the progress view, so closing that window is what cancels the run.
        this.view.progress.addCloseListener(closeListener);
    }

    /**
     * Validates and uploads the selected file.
     *
     * @return null
     */
    private Void validateAndUpload() throws IOException {
        // Every return path below calls logger.end; exceptions thrown inside upload and
        // validateFile are caught there, so they do not skip it.
        logger.begin("ValidateAndUploadTask");
        // Validation reads the file chosen in the panel. this.convertedFile, set in the
        // constructor, is the one written by conversion and the one uploaded.
        File selectedFile = ((MainFrame) this.view.panel).getSelectedFile();
        logger.info("Selected file: " + selectedFile.getAbsolutePath());

        // Sent with the upload. validateFile also adds "versaoXML" and "validationTime" to this
        // map, so it must run before upload for those entries to be present.
        Map attachments = new HashMap();
        attachments.put("ano", ((MainFrame) this.view.panel).yearCombo.getSelectedItem().toString());
        attachments.put("mes", ((MainFrame) this.view.panel).monthCombo.getSelectedItem().toString());
        attachments.put("versaoSaft", this.saftVersion.value);
        attachments.put("versaoXML", this.xmlVersion);

        // The client version comes from a ValidationResult built with the logger, the upload
        // endpoint read again from settings, and the SAF-T version. Only its clientVersion field
        // is used.
        String clientVersion =
			new ValidationResult(
				AuditLogger.getInstance(), 
					(String) this.settings.get("uploadEndpoint"),
						this.saftVersion.value).clientVersion;
        attachments.put("versaoCliente", clientVersion);

        if (this.validateEnabled) {
            boolean validFile = validateFile(selectedFile, attachments);
            // A failed validation returns at once, so nothing is uploaded even when sendEnabled is
            // true.
            if (!validFile) {
                // When validation fails, this.convertedFile is deleted, which includes any
                // conversion output already written to it.
                if (this.convertedFile != null) {
                    this.convertedFile.delete();
                }

                logger.end();
                return null;
            }
        }

        // Also reached when validation is disabled. In that case convertedFile is uploaded without
        // being checked, and "versaoXML" is null.
        if (this.sendEnabled) {
            upload(attachments);
        }

        logger.end();
        return null;
    }

    /**
     * Uploads the file.
     *
     * @param attachments Map with upload attachments
     */
    private void upload(Map attachments) {
        //initialize updater task
        final ProgressSource updater = this.uploader;
        final String uploadLabel = "A enviar...";
        // Progress poller. It loops until interrupted: sleep throws InterruptedException, and an
        // interrupt that arrives between sleeps makes the next sleep throw at once. For example,
        // 500 of 2000 bytes read gives 25%. A total of 0 shows 0% instead of dividing by zero. The
        // product is computed as a long, so it does not overflow an int.
        Thread t = new Thread(new Runnable() {
                /**
                 * @see java.lang.Runnable#run()
                 */
                @Override
                public final void run() {
                    try {
                    while (true) {
                        long total = updater.getFileLength();
                        long progress = updater.getBytesRead();
                        int pct = (total != 0) ? (int) ((progress * 100) / total) : 0;
                        logger.status(uploadLabel + " " + pct + "%");
                        view.progress.setProgress(pct, uploadLabel + " " + pct + "%");
                        Thread.sleep(1000);
                    }
                    } catch (InterruptedException e) {
                        logger.status(uploadLabel + " " + e.getMessage());
                    }
                }
            });
        Map response = null;

        Map headers = new HashMap();
        headers.put("OrigemUpload", "E-FATURA");

        try {
            // The poller starts before the blocking upload call and is interrupted on both the
            // success path and the failure path.
            t.start();
            response =
                this.uploader.upload(
					this.uploadEndpoint, this.convertedFile, attachments, headers);
            t.interrupt();

            ((MainFrame) this.view.panel).reset();
            this.view.progress.finish();
            // A server-side error arrives as an "error" entry in the response map, not as an
            // exception. The run ends with an error dialog and the totals are not filled in.
            if (response.containsKey("error")) {
                String errorMessage = (String) response.get("error");
                this.view
                    .errorDialog(
						"Erro de Validação",
						errorMessage)
					.display();
                return;
            }

            Amount amount = new Amount("");
            // The invoice total is shown through toDisplayString without any conversion. The
            // credit and debit totals below have their dots turned into commas, then are formatted
            // and given the euro suffix.
            Decimal value = new Decimal((String) response.get("totalFaturas"));
            ((MainFrame) this.view.panel).totalInvoicesLabel.setText(value.toDisplayString());

            amount.setValue(
				new Decimal(
					((String) response.get("totalCreditos"))
                    .replaceAll(DOT_ESCAPE, COMMA_ESCAPE)));

            ((MainFrame) this.view.panel).totalCreditsLabel.setText(amount.format()
                                           + EURO_SUFFIX);
            amount.setValue(
				new Decimal(
					((String) response.get("totalDebitos"))
                    .replaceAll(DOT_ESCAPE, COMMA_ESCAPE)));
            ((MainFrame) this.view.panel).totalDebitsLabel.setText(amount.format()
                                             + EURO_SUFFIX);
            ((MainFrame) this.view.panel).fileIdLabel.setText(
				(String) response.get("idFicheiro"));
            ((MainFrame) this.view.panel).createdDateLabel.setText(
				(String) response.get("createdDate"));

            // A "warning" entry still means the file was sent. Its text is appended to the success
            // message and shown in a warning dialog instead of the plain success dialog.
            if (response.containsKey("warning")) {
                view.warningDialog(
					"Aviso", 
				  	"Ficheiro enviado com sucesso.\n" + 
				  	response.get("warning")).display();
            } else {
                this.view
                .infoDialog(
					"Sucesso", 
					"Ficheiro enviado com sucesso.")
				.display();
            }
        } catch (Exception e) {
            t.interrupt();
            String message = "Ocorreu um erro ao enviar o ficheiro.";
            String messageTitle =
                "Erro de Comunicação";
            ((MainFrame) this.view.panel)
			    .reset();
            this.view.progress.finish();
            // Picks the message and side effects by exception type. A SAXException only changes
            // the message. A cancellation is logged as a warning and shows no dialog. Any other
            // failure is sent to the log endpoint when logToServer is set.
            if (e instanceof SAXException) {
                message = "Ocorreu um erro ao receber a resposta do servidor.";
            } else if (e instanceof ValidationCancelledException) {
                this.logger.warn(
					"Submission canceled by user");
            } else if (this.logToServer) {
                String toLog = null;
                // response is still null when the upload call itself threw. It holds the server
                // map only when the failure happened afterwards, for example while parsing the
                // totals, so only then is the raw "response" text reported.
                if ((response != null) && (response.containsKey("response"))) {
                    toLog = (String) response.get("response");
                }
                ErrorReporter.report(
					this.logEndpoint, this.issuer, toLog, e);
            }

            if (!(e instanceof ValidationCancelledException)) {
                logger.error("", e);
                this.view
                    .errorDialog(
						messageTitle, 
						message)
					.display();
            }
        }
    }

    /**
     * Validates the file attending to the default options.
     *
     * @param selectedFile 
	 *        File
     * @param attachments Map with attachments
     * 
     * @return true if valid
     */
    private boolean validateFile(File selectedFile, Map attachments) {
        // obtem e valida versao do ficheiro
        try {
            // First stage: reading the XML version. Its result is stored both in the field and in
            // the attachments map that upload later sends.
            this.xmlVersion = 
				this.validator.validateXmlVersion(
					selectedFile);
            attachments.put("versaoXML", this.xmlVersion);
        } catch (Exception e) {
            String message = "Ocorreu um erro ao validar o ficheiro.";
            String messageTitle = "Erro de Validação";
            ((MainFrame) this.view.panel).reset();
            this.view.progress.finish();
            if (e instanceof IOException) {
                message = "Ocorreu um erro ao tentar ler o ficheiro.";
                messageTitle = "Erro de Leitura";
            } else if (e instanceof FormatException) {
                message = "O ficheiro seleccionado não está de acordo com o formato exigido.\n"
                + "Este erro poderá indicar que o formato do ficheiro que pretende validar é diferente do seleccionado.\n"
                + StringUtil.padRight("",
                    '_', "O ficheiro seleccionado não está de acordo com o formato exigido.".length())
                + "\nErro: "
                + StringUtil.wrap(
                    StringUtil.replaceText(e.getMessage(), "|", ","),
                    "O ficheiro seleccionado não está de acordo com o formato exigido.".length(),
                    "\n");
            } else if (e instanceof SAXException) {
                message = "O ficheiro seleccionado não está de acordo com o formato exigido.\n"
                    + StringUtil.padRight(
                        "", '_', "O ficheiro seleccionado não está de acordo com o formato exigido.".length())
                    + "\nErro: "
                    + StringUtil.wrap(
                        StringUtil.replaceText(e.getMessage(), "|", ","),
                        "O ficheiro seleccionado não está de acordo com o formato exigido.".length(),
                        "\n");
                // These two checks refine the message only for exceptions that are also
                // SAXException instances, because they sit inside that branch.
                if (e instanceof ValidationException) {
                    message = e.getMessage();
                } else if (e instanceof SchemaException) {
                    message = "Ocorreu um erro ao tentar escrever o ficheiro convertido.";
                    messageTitle = "Erro de Escrita";
                }
            } else if (e instanceof ValidationCancelledException) {
                logger.warn("Validation canceled by user");
            } else if (this.logToServer) {
                ErrorReporter.report(
					this.logEndpoint, this.issuer, null, e);
            }

            // A cancellation returns false quietly. Every other failure is logged and shown in a
            // dialog.
            if (!(e instanceof ValidationCancelledException)) {
                this.logger.error("", e);
                this.view
                    .errorDialog(
						messageTitle, 
						message)
					.display();
            }

            return false;
        }
        
        // Scanning and conversion run only when this.convertedFile is set. Otherwise only plain
        // validation follows.
        if (this.convertedFile != null) {
            //initialize updater task
            final ProgressSource updater = this.clientScanner;
            final String scanningLabel = "A analisar ficheiro...";
            Thread t = new Thread(new Runnable() {
                  /**
                   * @see java.lang.Runnable#run()
                   */
                  @Override
                  public final void run() {
                      try {
                      while (true) {
                          long total = updater.getFileLength();
                          long progress = updater.getBytesRead();
                          int pct = (total != 0)
                                     ? (int) ((progress * 100) / total) : 0;
                          logger.status(scanningLabel + " " + pct + "%");
                          view.progress
                                  .setProgress(pct, scanningLabel + " " + pct + "%");
                          Thread.sleep(1000);
                      }
                      } catch (InterruptedException e) {
                          logger.status(scanningLabel + " " + e.getMessage());
                      }
                  }
              });
            try {
                //scan file for customer ids
                t.start();
                // A blocking customer scan of the selected file, with the poller above showing the
                // scanner's progress.
                this.clientScanner
                    .scanCustomers(selectedFile);
            } catch (Exception e) {
                t.interrupt();
                String message = "Ocorreu um erro ao tentar ler o ficheiro.";
                String messageTitle = "Erro de Leitura";
                ((MainFrame) this.view.panel).reset();
                this.view.progress.finish();
                if (e instanceof ValidationCancelledException) {
                    logger.warn(
						"Clients scanning canceled by user");
                } else if (this.logToServer) {
                    ErrorReporter.report(
						this.logEndpoint, this.issuer, null, e);
                }

                // A FormatException shows its own message under the read-error title. When
                // logToServer is set it has already been reported above, since only a cancellation
                // skips that branch.
                if (e instanceof FormatException) {
					messageTitle = "Erro de Leitura";
					message = e.getMessage();
					this.logger.error("", e);
					this.view.errorDialog(messageTitle, message).display();
                    return false;
                }
                
                if (e instanceof ValidationCancelledException) {
                    return false;           
                }

                this.logger.error("", e);
                this.view.errorDialog(messageTitle, message).display();
                return false;
            } finally {
                // On the success path this is the only interrupt that stops the poller. After a
                // failure the poller has already been interrupted, and interrupting a thread that
                // has finished has no effect.
                t.interrupt();
            }
        }

        // prepara outputstream em caso de conversao
        OutputStream os = null;
        if (this.convertedFile != null) {
            try {
                // The output is opened only after scanning has succeeded. Creating the stream
                // empties any existing content of this.convertedFile.
                os = new FileOutputStream(
					this.convertedFile);
                // The scanner receives the output stream here, and the conversion writes through
                // it during the validation below.
                this.clientScanner.setOutput(os);
            } catch (Exception e) {
                // os is null if the FileOutputStream constructor threw. It is non-null only when
                // setOutput failed, and then it must be closed here because the later finally
                // block is never reached.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException x) {
                        this.logger.error("", x);
                    }
                }

                ((MainFrame) this.view.panel).reset();
                this.view.progress.finish();
                String message = "Ocorreu um erro ao tentar escrever o ficheiro convertido.";
                this.logger.error("", e);
                this.view.errorDialog(
                    "Erro de Escrita", 
					message).display();
                return false;
            }
        }

        // valida ficheiro
        String statusMessage = "A validar...";
        if (this.convertedFile != null) {
            // Registers the scanner as the validator's listener for the conversion run, and the
            // status label changes to show that conversion and validation run together.
            this.validator.listener = this.clientScanner;
            statusMessage = "A converter / validar...";
        }
        final String finalStatus = statusMessage;

		//initialize updater task
        final ProgressSource progressSource = this.validator;
        Thread t = new Thread(new Runnable() {
              /**
               * @see java.lang.Runnable#run()
               */
              @Override
              public final void run() {
                  try {
                  while (true) {
                      long total = progressSource.getFileLength();
                      long progress = progressSource.getBytesRead();
                      int per = (total != 0)
                                 ? (int) ((progress * 100) / total) : 0;
                      logger.status(finalStatus + " " + per + "%");
                      view.progress
                              .setProgress(per, finalStatus + " " + per + "%");
                      Thread.sleep(1000);
                  }
                  } catch (InterruptedException e) {
                      logger.status(finalStatus + " " + e.getMessage());
                  }
              }
        });
        try {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            t.start();
            this.validator.validateFile(selectedFile);
            stopWatch.stop();
            // The elapsed validation time, stored as a string, goes into the attachments that
            // upload sends afterwards.
            attachments.put("validationTime", 
				String.valueOf(stopWatch.getElapsed()));

            // In validate-only mode the progress bar is finished here and a summary dialog shows
            // the invoice count and the credit and debit totals, converted from dots to commas as
            // in upload. In send mode, upload finishes the progress bar later.
            if (!this.sendEnabled) {
                this.view.progress.finish();
                Amount amount = new Amount("");
                String invoices = 
					new Decimal(
						this.validator.getInvoiceCount())
						.toString();
                amount.setValue(
					new Decimal(
						this.validator.getTotalCredit().toString()
                                .replaceAll(DOT_ESCAPE,
                                    COMMA_ESCAPE)));
                String credit = amount.format() + EURO_SUFFIX;
                amount.setValue(
					new Decimal(
						this.validator.getTotalDebit().toString()
                                .replaceAll(DOT_ESCAPE,
                                    COMMA_ESCAPE)));
                String debits = amount.format() + EURO_SUFFIX;
                Object[] arguments =
                    new Object[] {
                        invoices, credit, debits
                    };
                this.view.infoDialog("Sucesso", Messages.VALIDATION_SUMMARY.format(
                        arguments)).display();
            }
        } catch (Exception e) {
            t.interrupt();
            String message = "Ocorreu um erro ao validar o ficheiro.";
            String messageTitle = "Erro de Validação";
            ((MainFrame) this.view.panel).reset();
            this.view.progress.finish();
            if (e instanceof IOException) {
                message = "Ocorreu um erro ao tentar ler o ficheiro.";
                messageTitle = "Erro de Leitura";
            } else if (e instanceof FormatException) {
                message = "O ficheiro seleccionado não está de acordo com o formato exigido.\n"
                    + "Este erro poderá indicar que o formato do ficheiro que pretende validar é diferente do seleccionado.\n"
                    + StringUtil.padRight(
                        "", '_', "O ficheiro seleccionado não está de acordo com o formato exigido.".length())
                    + "\nErro: "
                    + StringUtil.wrap(
                        StringUtil.replaceText(e.getMessage(), "|", ","),
                        "O ficheiro seleccionado não está de acordo com o formato exigido.".length(),
                        "\n");
            } else if (e instanceof SAXException) {
                message = "O ficheiro seleccionado não está de acordo com o formato exigido.\n"
                    + StringUtil.padRight(
                        "", '_', "O ficheiro seleccionado não está de acordo com o formato exigido.".length())
                    + "\nErro: "
                    + StringUtil.wrap(
                        StringUtil.replaceText(e.getMessage(), "|", ","),
                        "O ficheiro seleccionado não está de acordo com o formato exigido.".length(),
                        "\n");
                if (e instanceof ValidationException) {
                    message = e.getMessage();
                } else if (e instanceof SchemaException) {
					messageTitle = "Erro de Escrita";
					message = "Ocorreu um erro ao tentar escrever o ficheiro convertido.";
                }
            } else if (e instanceof ValidationCancelledException) {
                this.logger.warn("Validation canceled by user");
            } else if (this.logToServer) {
                ErrorReporter.report(
					this.logEndpoint, this.issuer, null, e);
            }

            if (!(e instanceof ValidationCancelledException)) {
                this.logger.error("", e);
                this.view
						.errorDialog(
							messageTitle, 
							message)
						.display();
            }

            return false;
        } finally {
            // Runs on every path, so the conversion output is closed before validateFile returns
            // and before upload reads convertedFile.
            t.interrupt();
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                this.logger.error("", e);
            }
        }
        return true;
    }

    /**
     * @see javax.swing.SwingWorker#doInBackground()
     * {@inheritDoc}
     */
    @Override
    public final Object doInBackground() throws Exception {
        // Runs on the SwingWorker background thread, so the blocking validation and upload calls
        // in validateAndUpload stay off the event thread. It always returns null.
        return validateAndUpload();
    }
}
