/*
 * Drives the Swing window end to end against a TaxServer started afresh on a free port for each
 * test: MainFrame.main is given key=value arguments pointing at it, and the shown frame whose
 * content pane is a MainFrame is then looked up. Tests fill the file field and the period, click a
 * button, poll until a JOptionPane is showing, and check its title, message type, text and the
 * result labels before clicking its button. Clicks, component searches and label reads go through
 * onEdt, which runs them on the event dispatch thread and hands back their result. closeWindow
 * disposes every window and stops the server, so the next test starts with no leftover frame or
 * dialog.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.TaxServer;

/**
 * The window as its start opens it, against the stand-in server: the buttons run UploadTask, and
 * each test reads and closes the dialog the task shows, as a user would.
 */
public class MainFrameTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private MainFrame panel;

    @Before
    public void openWindow() throws Exception {
        // Port 0 lets the system pick a free port; the next line reads the real port back so the
        // arguments point at this server.
        server = TaxServer.start(0, "500000000", "secret", TaxServer.DEFAULT_MIN_CLIENT_VERSION);
        String base = "http://localhost:" + server.getAddress().getPort();
        // main hands nothing back, so the window is found afterwards by searching Frame.getFrames.
        MainFrame.main(new String[] {
            "uploadEndpoint=" + base + "/enviarSaftApplet.action",
            "emitente=500000000",
            "logEndpoint=" + base + "/log.action",
            "logToServer=true"
        });
        panel = onEdt(() -> {
            for (Frame frame : Frame.getFrames()) {
                // isShowing skips frames disposed by an earlier test's closeWindow; the cast
                // assumes every showing frame is a JFrame, and a plain Frame would throw
                // ClassCastException here.
                if (frame.isShowing() && ((JFrame) frame).getContentPane() instanceof MainFrame) {
                    return (MainFrame) ((JFrame) frame).getContentPane();
                }
            }
            throw new AssertionError("A janela não abriu.");
        });
    }

    @After
    public void closeWindow() throws Exception {
        // Disposing every window, including a dialog left open by a failed assertion, keeps the
        // next test's frame lookup and awaitDialog from finding stale components.
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
        server.stop(0);
    }

    @Test
    public void validarShowsTheCountAndTheTotalsInEuros() throws Exception {
        click("Validar", resource("saft-good.xml"));

        JOptionPane dialog = awaitDialog();
        assertEquals("Sucesso", title(dialog));
        assertEquals(JOptionPane.INFORMATION_MESSAGE, dialog.getMessageType());
        // Amounts appear in Portuguese format: a total of 1234.50 shows as "1.234,50 €", with a
        // dot for thousands and a comma for decimals.
        assertEquals("Ficheiro validado com sucesso.\nTotal de faturas: 2\n"
                + "Total de créditos: 1.234,50 €\nTotal de débitos: 0,00 €", dialog.getMessage());
        close(dialog);
    }

    @Test
    public void enviarShowsWhatTheServerReplied() throws Exception {
        // The stand-in prints what each upload carried.
        String printed = SaftFileValidatorTest.printedBy(() -> {
            click("Enviar", copyOfGoodFile());
            // Waiting for the dialog inside the capture keeps standard output redirected until the
            // upload has finished, so the server's printout is captured; the later awaitDialog
            // call finds the same dialog, which is still open.
            return awaitDialog();
        });
        assertTrue(printed, printed.contains("SAF-T 1.04_01, XML 1.0)"));

        JOptionPane dialog = awaitDialog();
        assertEquals("Sucesso", title(dialog));
        assertEquals("Ficheiro enviado com sucesso.", dialog.getMessage());
        // The labels are read before the dialog is closed, and the assertions run after close, so
        // a failing assertion does not leave the dialog showing.
        String[] labels = labels();
        close(dialog);
        assertEquals("2", labels[0]);
        assertEquals("1.234,50 €", labels[1]);
        assertEquals("0,00 €", labels[2]);
        assertEquals("1", labels[3]);
        assertTrue(labels[4], labels[4].matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        // The summarized file was written beside the input, and that is what the server summed.
        assertTrue(new File(folder.getRoot(), "saft.resumido.xml").isFile());
    }

    @Test
    public void enviarWithValidateOffSendsTheChosenFileAsItIs() throws Exception {
        // Core.applySettings changes a setting held by Core; with validation off the chosen file
        // is uploaded unchanged, so no summarized file is written and the folder holds only
        // saft.xml, as the last assertion checks.
        Core.applySettings(Collections.singletonMap("validate", "false"));
        click("Enviar", copyOfGoodFile());

        JOptionPane dialog = awaitDialog();
        assertEquals("Ficheiro enviado com sucesso.", dialog.getMessage());
        String[] labels = labels();
        close(dialog);
        assertEquals("2", labels[0]);
        assertEquals("1.234,50 €", labels[1]);
        assertEquals("0,00 €", labels[2]);
        assertFalse(labels[3].isEmpty());
        assertArrayEquals(new String[] {"saft.xml"}, folder.getRoot().list());
    }

    @Test
    public void validarOnABadFileShowsTheValidatorsMessage() throws Exception {
        // The validator's message reaches the dialog word for word, dates included.
        click("Validar", resource("window-invoice-out-of-period.xml"));

        JOptionPane dialog = awaitDialog();
        assertEquals("Erro de Validação", title(dialog));
        assertEquals(JOptionPane.ERROR_MESSAGE, dialog.getMessageType());
        assertEquals("A data da fatura (2025-03-05) está fora do período do ficheiro "
                + "(2024-01-01 a 2024-12-31).", dialog.getMessage());
        close(dialog);
    }

    /** Fills in the file and the period March 2024, then clicks the button. */
    private void click(String button, File file) throws Exception {
        // Setting the field and the period and clicking all happen in one event-thread task, so
        // the button's action sees the field and period already set.
        onEdt(() -> {
            // With no text given, find returns the first JTextField in depth-first order, which
            // these tests use as the file path field.
            find(panel, JTextField.class, null).setText(file.getPath());
            // The combos are read as fields of the panel, so they must stay reachable from this
            // package.
            panel.yearCombo.setSelectedItem("2024");
            panel.monthCombo.setSelectedItem("03");
            find(panel, JButton.class, button).doClick();
            return null;
        });
    }

    /** A copy of the good file, saft.xml, alone in the test's folder. */
    private File copyOfGoodFile() throws Exception {
        // newFile creates an empty file first, so the copy needs REPLACE_EXISTING or it would fail
        // because the target already exists.
        File input = folder.newFile("saft.xml");
        Files.copy(resource("saft-good.xml").toPath(), input.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return input;
    }

    /** The server's reply as the labels show it: count, credits, debits, file id and date. */
    private String[] labels() throws Exception {
        return onEdt(() -> new String[] {
            panel.totalInvoicesLabel.getText(), panel.totalCreditsLabel.getText(),
            panel.totalDebitsLabel.getText(), panel.fileIdLabel.getText(),
            panel.createdDateLabel.getText()
        });
    }

    /** Waits for the task's message dialog. */
    private JOptionPane awaitDialog() throws Exception {
        // 300 polls 100 ms apart give the task about 30 seconds to show its dialog before the test
        // fails.
        for (int i = 0; i < 300; i++) {
            // Each poll walks the window list and component tree on the event thread, where Swing
            // expects them to be read.
            JOptionPane pane = onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    // isShowing leaves out dialogs that were closed or disposed earlier.
                    if (window instanceof JDialog && window.isShowing()) {
                        JOptionPane found = find(window, JOptionPane.class, null);
                        if (found != null) {
                            return found;
                        }
                    }
                }
                return null;
            });
            if (pane != null) {
                return pane;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Nenhum diálogo apareceu.");
    }

    private static String title(JOptionPane dialog) {
        // The title belongs to the JDialog that wraps the option pane, not to the pane itself.
        return ((JDialog) SwingUtilities.getWindowAncestor(dialog)).getTitle();
    }

    /** Clicks the dialog's OK button. */
    private static void close(JOptionPane dialog) throws Exception {
        onEdt(() -> {
            // The first JButton in the pane is its only button in the plain message dialogs these
            // tests get, so clicking it closes the dialog.
            find(dialog, JButton.class, null).doClick();
            return null;
        });
    }

    /** The first component of the given type, with the given text when one is given. */
    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        // The search is depth first: each child is checked and then searched into before its next
        // sibling, so the first match in that order wins, and null comes back when none matches.
        for (Component child : container.getComponents()) {
            // When text is given, the matching child is cast to AbstractButton to compare its
            // label, so text may be passed only when type is a button type.
            if (type.isInstance(child) && (text == null
                    || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static File resource(String name) throws Exception {
        // The resource URL is turned into a file on disk, which works only while test resources
        // are plain files and not packed in a jar.
        return Paths.get(MainFrameTest.class.getResource("/" + name).toURI()).toFile();
    }

    /**
     * invokeAndWait blocks until the task has run on the event thread; the FutureTask keeps the
     * result or the exception, and get rethrows an exception wrapped in ExecutionException. It
     * throws an Error if called from the event thread itself.
     */
    private static <T> T onEdt(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }
}
