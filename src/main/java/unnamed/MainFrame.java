package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The window's panel: the SAF-T file, its version and reporting period, the buttons Validar and
 * Enviar, and the totals the server replied to the last upload.
 */
public final class MainFrame extends JPanel {
    /** The year of the reporting period. */
    public JComboBox<String> yearCombo = new JComboBox<>();

    /** The month of the reporting period, "01" to "12". */
    public JComboBox<String> monthCombo = new JComboBox<>();

    /** The number of invoices the server counted. */
    public JLabel totalInvoicesLabel = new JLabel();

    /** The total of the credits the server summed. */
    public JLabel totalCreditsLabel = new JLabel();

    /** The total of the debits the server summed. */
    public JLabel totalDebitsLabel = new JLabel();

    /** The identifier the server gave the file. */
    public JLabel fileIdLabel = new JLabel();

    /** The date the server recorded the file. */
    public JLabel createdDateLabel = new JLabel();

    private final JTextField fileField = new JTextField(30);
    private final JComboBox<AuditFileVersions> versionCombo =
            new JComboBox<>(AuditFileVersions.getAll());

    /**
     * Opens the window. Each argument is a setting written key=value: uploadEndpoint (the full
     * upload URL), logEndpoint, logToServer, validate (default true), emitente and
     * validationLevel (default 2).
     *
     * @param args The settings
     */
    public static void main(String[] args) {
        Map settings = new HashMap();
        settings.put("validate", "true");
        settings.put("validationLevel", "2");
        for (String arg : args) {
            int eq = arg.indexOf('=');
            settings.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        Core.applySettings(settings);

        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Validação e envio de SAF-T (PT)");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setContentPane(new MainFrame());
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /**
     * The panel, with the previous month chosen as the reporting period.
     */
    public MainFrame() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        Calendar previousMonth = Calendar.getInstance();
        previousMonth.add(Calendar.MONTH, -1);
        for (int year = Calendar.getInstance().get(Calendar.YEAR);
                year >= Messages.MIN_DATE.getYear(); year--) {
            yearCombo.addItem(String.valueOf(year));
        }
        yearCombo.setSelectedItem(String.valueOf(previousMonth.get(Calendar.YEAR)));
        for (int month = 1; month <= 12; month++) {
            monthCombo.addItem(StringUtil.padLeft(String.valueOf(month), 2));
        }
        monthCombo.setSelectedIndex(previousMonth.get(Calendar.MONTH));

        JButton chooseButton = new JButton("Escolher...");
        chooseButton.addActionListener(e -> chooseFile());
        JPanel fileRow = new JPanel(new BorderLayout(5, 0));
        fileRow.add(fileField, BorderLayout.CENTER);
        fileRow.add(chooseButton, BorderLayout.EAST);
        JPanel periodRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        periodRow.add(yearCombo);
        periodRow.add(new JLabel("  Mês: "));
        periodRow.add(monthCombo);

        JPanel form = new JPanel(new GridBagLayout());
        addRow(form, 0, "Ficheiro SAF-T:", fileRow);
        addRow(form, 1, "Versão:", versionCombo);
        addRow(form, 2, "Ano:", periodRow);

        JButton validateButton = new JButton("Validar");
        validateButton.addActionListener(e -> runTask(true));
        JButton sendButton = new JButton("Enviar");
        sendButton.addActionListener(e -> runTask(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(validateButton);
        buttons.add(sendButton);

        JPanel results = new JPanel(new GridBagLayout());
        results.setBorder(BorderFactory.createTitledBorder("Resposta do servidor"));
        addRow(results, 0, "Total de faturas:", totalInvoicesLabel);
        addRow(results, 1, "Total de créditos:", totalCreditsLabel);
        addRow(results, 2, "Total de débitos:", totalDebitsLabel);
        addRow(results, 3, "Identificador do ficheiro:", fileIdLabel);
        addRow(results, 4, "Data de receção:", createdDateLabel);

        add(form, BorderLayout.NORTH);
        add(buttons, BorderLayout.CENTER);
        add(results, BorderLayout.SOUTH);
    }

    /**
     * The SAF-T file written in the file field.
     */
    public File getSelectedFile() {
        return new File(fileField.getText());
    }

    /**
     * Clears the totals of the last upload.
     */
    public void reset() {
        totalInvoicesLabel.setText("");
        totalCreditsLabel.setText("");
        totalDebitsLabel.setText("");
        fileIdLabel.setText("");
        createdDateLabel.setText("");
    }

    private void chooseFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(getSelectedFile().getAbsoluteFile());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            fileField.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Validates the file, or validates it, writes its summarized form beside it (name.resumido.ext)
     * and sends that. With the validate setting off, Enviar sends the chosen file as it is.
     */
    private void runTask(boolean validateOnly) {
        File summarized = null;
        if (!validateOnly) {
            File input = getSelectedFile().getAbsoluteFile();
            summarized = new File(input.getParentFile(), PathUtil.baseName(input.getName())
                    + ".resumido." + PathUtil.extension(input.getName()));
            if (!Boolean.valueOf((String) Core.getInstance().settings.get("validate"))) {
                summarized = input;
            }
        }
        new UploadTask(new ReportView(this), summarized,
                (AuditFileVersions) versionCombo.getSelectedItem(), validateOnly).execute();
    }

    private static void addRow(JPanel panel, int row, String caption, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        panel.add(new JLabel(caption), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, c);
    }
}
