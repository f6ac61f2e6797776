/*
 * Shows a report form with the support address, a summary line, a description area and an editable
 * copy of the given text, and sends it by opening the desktop mail program on a mailto URI. The
 * constructor lays everything out; Send calls send(), which reads the fields at that moment, so
 * edits the user makes end up in the message. mailto() and encode() build the URI. The frame
 * closes on Cancel, on window close, or once the mail program has been handed the message.
 */
package ca.talralix.discoveryspace;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Report form (e.g. a bug report carrying the log). Sending hands the report to the user's mail
 * program, addressed to the support e-mail.
 */
public class FeedbackFrame extends JFrame {
    /**
     * The report kind appears both in the window title and in the mail subject.
     */
    private final String kind;
    private final JTextField jTextField__summary = new JTextField(30);
    private final JTextArea jTextArea__description = new JTextArea(6, 40);
    private final JTextArea jTextArea__attached = new JTextArea(10, 40);

    public FeedbackFrame(String kind, String text) {
        super("DISCOVERYspace - Send " + kind + " report");
        this.kind = kind;
        jTextArea__description.setLineWrap(true);
        jTextArea__description.setWrapStyleWord(true);
        jTextArea__attached.setText(text);

        JPanel top = new JPanel(new BorderLayout());
        // Two rows: the address line and the summary line.
        JPanel labels = new JPanel(new GridLayout(2, 1));
        labels.add(new JLabel("To: " + ApplicationResources.get(ApplicationResources.STRING_SUPPORT_EMAIL)));
        JPanel summary = new JPanel(new BorderLayout());
        summary.add(new JLabel("Summary: "), BorderLayout.WEST);
        summary.add(jTextField__summary, BorderLayout.CENTER);
        labels.add(summary);
        top.add(labels, BorderLayout.NORTH);

        JPanel description = new JPanel(new BorderLayout());
        description.add(new JLabel("What were you doing when the problem occurred?"), BorderLayout.NORTH);
        description.add(new JScrollPane(jTextArea__description), BorderLayout.CENTER);
        JPanel attached = new JPanel(new BorderLayout());
        attached.add(new JLabel("Attached log:"), BorderLayout.NORTH);
        attached.add(new JScrollPane(jTextArea__attached), BorderLayout.CENTER);
        // The split pane lets the user divide the height between the description and the attached
        // text.
        top.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, description, attached), BorderLayout.CENTER);

        JButton jButton__send = new JButton("Send");
        jButton__send.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                send();
            }
        });
        JButton jButton__cancel = new JButton("Cancel");
        jButton__cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(jButton__send);
        buttons.add(jButton__cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(top, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Closing the window disposes it just like Cancel; pack sizes it from the row and column
        // counts of the text components, and passing null centres it on the screen.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }

    /** Opens the user's mail program with the report filled in. */
    void send() {
        String address = (String) ApplicationResources.get(ApplicationResources.STRING_SUPPORT_EMAIL);
        try {
            // The subject adds the summary to the kind; the body is the description, a blank line,
            // the version label, a blank line and the attached text.
            URI uri = mailto(address, "DISCOVERYspace " + kind + " report: " + jTextField__summary.getText(),
                             jTextArea__description.getText() + "\n\n" + "Version " + DISCOVERYspace.VERSION_LABEL
                             + "\n\n" + jTextArea__attached.getText());
            // Without desktop mail support the user is told where to send the report by hand, and
            // the form stays open so nothing typed is lost.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
                JOptionPane.showMessageDialog(this, "No mail program is set up on this computer.\n"
                                              + "Please send the report to " + address + ".",
                                              "Send report", JOptionPane.WARNING_MESSAGE);
                return;
            }
            Desktop.getDesktop().mail(uri);
            // An IOException from the mail call is reported as a warning and leaves the form open.
            dispose();
        } catch (IOException ex) {
            ApplicationResources.reportWarning(ex);
        }
    }

    /** The mailto: address of a message to the given address. */
    static URI mailto(String address, String subject, String body) {
        try {
            // A URISyntaxException is turned into an unchecked IllegalArgumentException, which
            // send does not catch.
            return new URI("mailto:" + address + "?subject=" + encode(subject) + "&body=" + encode(body));
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    private static String encode(String s) {
        try {
            // URLEncoder produces form encoding, where a space becomes "+", which a mailto reader
            // takes as a literal plus; so each "+" is turned into %20. For example, "disk full"
            // gives "disk+full", then "disk%20full". A real "+" in the text was already encoded as
            // %2B, so it is not affected.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is an encoding every Java runtime must support, so this branch is not expected
            // to run.
            throw new RuntimeException(ex);
        }
    }
}
