/*
 * Shows a log window that writeToLogNoNewLine fills with optionally timestamped text, copying each
 * entry to origStdErr when that stream is set. The window starts iconified and ignores its close
 * button, while its buttons clear the text, iconify the window, or open a FeedbackFrame carrying
 * the log text.
 */
package ca.talralix.discoveryspace;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ApplicationLogFrame extends JFrame implements LogWriter
{

  /**
   * Once the area holds more than this many lines, the next write clears it before appending.
   */
  public static int maxLines = 5000;
  public static boolean isPrintingTimeStamp=true;
  /**
   * When non-null, every entry is echoed to this stream as well as to the text area.
   */
  public static PrintStream origStdErr = null;
  BorderLayout borderLayout1 = new BorderLayout();
  JScrollPane jScrollPane1 = new JScrollPane();
  JPanel jPanel1 = new JPanel();
  JButton jButtonClear = new JButton();
  JTextArea jTextArea = new JTextArea();
  JButton jButtonHide = new JButton();
  JPanel jPanel2 = new JPanel();
  JButton jButtonSubmit = new JButton();
  JLabel jLabel1 = new JLabel();

  public ApplicationLogFrame()
  {
    try
    {
      this.setTitle("DISCOVERYspace Execution Log");
      jbInit();
      setSize(400,400);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**  Allows other classes to write to the internal log without
   *   having to have access to the underlying JTextArea.
   */
  public void writeToLog(String text)
  {

    writeToLogNoNewLine( text + "\n" );
  }//end of writeToLog( String )

  public void writeToLogNoNewLine(String  text) {
    String timeString="";
    // A bare newline, such as writeToLog of an empty string, is written without a timestamp.
    if ((isPrintingTimeStamp)&&(!text.equals("\n"))) {
      java.util.Date time = new java.util.Date( System.currentTimeMillis() );
      timeString = "[" + time.toString() + "]- ";
    }
    if (jTextArea.getLineCount()>maxLines)
      jTextArea.setText("");
    
    boolean keepAtEnd = false;
    // The view keeps following new text only when the caret sits within the last two characters;
    // otherwise the caret stays where the user left it.
    if (jTextArea.getCaretPosition()>(jTextArea.getText().length()-2))
      keepAtEnd=true;

    // Each entry is followed by a trailing space.
    jTextArea.append(timeString + text + " ");
    if (origStdErr != null)  {
      origStdErr.print(timeString + text + " ");
    }
    if (keepAtEnd)
     jTextArea.setCaretPosition(jTextArea.getText().length());
    repaint();
  }

  //Component initialization
  private void jbInit() throws Exception
  {
    this.getContentPane().setLayout(borderLayout1);
    jButtonClear.setText("Clear");
    jButtonClear.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
        {
          jButtonClear_actionPerformed(e);
        }
    }
);
    jButtonHide.setText("Hide");
    jButtonHide.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
        {
          jButtonHide_actionPerformed(e);
        }
    }
);
    // Closing is disabled; the Hide button iconifies the window instead.
    this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    this.setState(Frame.ICONIFIED);
    jButtonSubmit.setText("Send report");
    jButtonSubmit.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
        {
          jButtonSubmit_actionPerformed(e);
        }
    }
);
    jLabel1.setText("Application Log");
    this.getContentPane().add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(jTextArea, null);
    this.getContentPane().add(jPanel1, BorderLayout.SOUTH);
    jPanel1.add(jButtonClear, null);
    jPanel1.add(jButtonHide, null);
    this.getContentPane().add(jPanel2, BorderLayout.NORTH);
    jPanel2.add(jLabel1, null);
    jPanel2.add(jButtonSubmit, null);
  }

  void jButtonClear_actionPerformed(ActionEvent e)
  {
    jTextArea.setText("");
  }

  void jButtonHide_actionPerformed(ActionEvent e)
  {
    this.setState(Frame.ICONIFIED);
  }

  public String getText() {
    return jTextArea.getText();
  }

  /**
   * Goes to System.err, not to the text area.
   */
  public void writeText(String s) {
    System.err.println(s);
  }

  void jButtonSubmit_actionPerformed(ActionEvent e)
  {
    System.err.println("Creating FeedbackDialog()");
    // Sends the text of DISCOVERYspace.logFrame, which need not be this frame.
    FeedbackFrame p = new FeedbackFrame("bug",DISCOVERYspace.logFrame.getText());
    p.show();
  }
}
