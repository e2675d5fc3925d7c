package unnamed;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * What a task shows the user: the window's panel, the progress window and the message dialogs.
 */
public final class ReportView {
    /** The window's panel, a {@link MainFrame}. */
    public JPanel panel;

    /** The progress window of the task. */
    public ProgressWindow progress;

    /**
     * The view of one task run from the given panel, with a progress window of its own.
     *
     * @param frame The window's panel
     */
    public ReportView(MainFrame frame) {
        this.panel = frame;
        this.progress = new ProgressWindow(SwingUtilities.getWindowAncestor(frame));
    }

    /**
     * A dialog that reports an error.
     *
     * @param title The title
     * @param message The message
     */
    public MessageDialog errorDialog(String title, String message) {
        return new MessageDialog(this.panel, title, message, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * A dialog that reports a success.
     *
     * @param title The title
     * @param message The message
     */
    public MessageDialog infoDialog(String title, String message) {
        return new MessageDialog(this.panel, title, message, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * A dialog that warns the user.
     *
     * @param title The title
     * @param message The message
     */
    public MessageDialog warningDialog(String title, String message) {
        return new MessageDialog(this.panel, title, message, JOptionPane.WARNING_MESSAGE);
    }
}
