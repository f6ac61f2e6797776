package ca.talralix.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal dialogs that show a throwable: its message, its stack trace in a scrolled text area and,
 * if a support address is given, whom to contact.
 */
public class ExceptionViewer {

    private ExceptionViewer() {}

    public static void showErrorDialog(Throwable t) {
        showErrorDialog(t, null, null);
    }

    public static void showErrorDialog(Throwable t, Component parent) {
        showErrorDialog(t, parent, null);
    }

    /** @param supportEmail address to contact, or null */
    public static void showErrorDialog(Throwable t, Component parent, String supportEmail) {
        show(t, parent, supportEmail, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /** @param supportEmail address to contact, or null */
    public static void showWarningDialog(Throwable t, Component parent, String supportEmail) {
        show(t, parent, supportEmail, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    private static void show(Throwable t, Component parent, String supportEmail, String title, int type) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        String message = t.getMessage();
        if (message == null)
            message = t.getClass().getName();

        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        JTextArea area = new JTextArea(trace.toString());
        area.setEditable(false);
        area.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(500, 200));
        panel.add(scroll, BorderLayout.CENTER);
        if (supportEmail != null)
            panel.add(new JLabel("If the problem persists, please contact " + supportEmail + "."),
                      BorderLayout.SOUTH);
        JOptionPane.showMessageDialog(parent, panel, title, type);
    }
}
