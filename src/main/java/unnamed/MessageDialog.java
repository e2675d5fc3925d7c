package unnamed;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A message shown to the user in a modal dialog.
 */
public final class MessageDialog {
    private final Component parent;
    private final String title;
    private final String message;
    private final int messageType;

    /**
     * A dialog over the given component.
     *
     * @param parent The component whose window the dialog covers
     * @param title The title
     * @param message The message; lines break at "\n"
     * @param messageType One of JOptionPane's message types, such as
     *        {@link JOptionPane#ERROR_MESSAGE}
     */
    public MessageDialog(Component parent, String title, String message, int messageType) {
        this.parent = parent;
        this.title = title;
        this.message = message;
        this.messageType = messageType;
    }

    /**
     * Shows the dialog on the event dispatch thread and returns at once, from any thread.
     */
    public void display() {
        SwingUtilities.invokeLater(
                () -> JOptionPane.showMessageDialog(parent, message, title, messageType));
    }
}
