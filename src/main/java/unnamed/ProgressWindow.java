package unnamed;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The window that shows how far a task has gone. Closing it asks the task to stop. Its methods may
 * be called from any thread; the window itself is changed on the event dispatch thread.
 */
public final class ProgressWindow {
    private final JDialog dialog;
    private final JLabel label = new JLabel(" ");
    private final JProgressBar bar = new JProgressBar(0, 100);

    /**
     * Set once the task has ended or the user has closed the window; from then on the window is
     * not shown again, even by a progress report that arrives late.
     */
    private volatile boolean finished = false;

    /**
     * A progress window over the given window, not yet shown.
     *
     * @param owner The window it belongs to, or null
     */
    public ProgressWindow(Window owner) {
        this.dialog = new JDialog(owner, "A processar");
        this.dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                finished = true;
            }
        });
        this.bar.setStringPainted(true);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(this.label, BorderLayout.NORTH);
        content.add(this.bar, BorderLayout.CENTER);
        this.dialog.setContentPane(content);
        this.dialog.setSize(360, 110);
        this.dialog.setLocationRelativeTo(owner);
    }

    /**
     * Adds a listener of the window's events; its windowClosing is called when the user closes
     * the window.
     *
     * @param listener The listener
     */
    public void addCloseListener(WindowListener listener) {
        this.dialog.addWindowListener(listener);
    }

    /**
     * Shows the window with the given progress, unless it has already been finished or closed.
     *
     * @param percent From 0 to 100
     * @param text What the task is doing
     */
    public void setProgress(final int percent, final String text) {
        SwingUtilities.invokeLater(() -> {
            if (finished) {
                return;
            }
            bar.setValue(percent);
            label.setText(text);
            if (!dialog.isVisible()) {
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Closes the window for good.
     */
    public void finish() {
        this.finished = true;
        SwingUtilities.invokeLater(() -> dialog.dispose());
    }
}
