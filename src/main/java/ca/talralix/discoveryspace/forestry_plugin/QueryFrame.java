/*
 * Modal search dialog that collects up to four optional constraints (accession, description,
 * maximum e-value and minimum score). On OK it turns the filled ones into a SQL SELECT over the
 * clone and EST read tables. The constructor builds the layout through jbInit and wires the OK,
 * Cancel and description-field listeners through the adapter classes. Results go back through the
 * public fields query and shortDesc, which the OK and Cancel handlers set just before hiding the
 * dialog. They are meant to be read once the modal show returns.
 */
package ca.talralix.discoveryspace.forestry_plugin;

import ca.talralix.discoveryspace.DISCOVERYspace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class QueryFrame extends JDialog {
  JPanel jPanel1 = new JPanel();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JTextField jTextFieldAccession = new JTextField();
  JLabel jLabelDescription = new JLabel();
  JTextField jTextFieldDesc = new JTextField();
  JLabel jLabel3 = new JLabel();
  JTextField jTextFieldEval = new JTextField();
  JLabel jLabel4 = new JLabel();
  JTextField jTextFieldScore = new JTextField();
  JLabel jLabel1 = new JLabel();
  JLabel jLabel5 = new JLabel();
  JTextArea jTextArea1 = new JTextArea();
  /**
   * When checked, the accession test changes from a case-insensitive substring LIKE to a
   * case-insensitive equality; jCheckBoxDescription does the same for the description.
   */
  JCheckBox jCheckBoxAccession = new JCheckBox();
  JLabel jLabel6 = new JLabel();
  JCheckBox jCheckBoxDescription = new JCheckBox();
  JLabel jLabel2 = new JLabel();
  JPanel jPanel2 = new JPanel();
  JButton jButtonOK = new JButton();
  JButton jButtonCancel = new JButton();

  public QueryFrame() {
    // The third argument makes the dialog modal over the application frame, so showing it blocks
    // the caller until OK or Cancel hides it.
    super(DISCOVERYspace.getApplicationFrame(), "Forestry Data Search", true);
    try {
      jbInit();
    }
    catch(Exception e) {
      // A failure while building the components is only printed, and the dialog is still
      // constructed, possibly with parts of its layout missing.
      e.printStackTrace();
    }
  }

  private void jbInit() throws Exception {
    jPanel1.setLayout(gridBagLayout1);
    jTextFieldAccession.setText("jTextField1");
    jLabelDescription.setText("Description");
    jTextFieldDesc.setText("jTextField2");
    jLabel3.setText("Maximum E-Value");
    jTextFieldEval.setText("jTextField3");
    jLabel4.setRequestFocusEnabled(true);
    jLabel4.setText("Minimum Score");
    jTextFieldScore.setText("jTextField4");
    jLabel1.setText("Accession");
    jTextFieldAccession.setText("");
    jTextFieldDesc.setText("");
    jTextFieldEval.setText("");
    jTextFieldScore.setText("");
    jLabel5.setVerifyInputWhenFocusTarget(true);
    jLabel5.setText("Enter terms to restrict search");
    jTextArea1.setBackground(new Color(204, 204, 204));
    jTextArea1.setEditable(false);
    jTextArea1.setText("Entered constraints will be AND'd together. For example, entering \"chloro\" for description and \"1e-4\" for Maximum E-Value will search for data where \"chloro\" is found in the Description and the E-Value is less than or equal to 1e-4.");
    jTextArea1.setLineWrap(true);
    jTextArea1.setWrapStyleWord(true);
    jLabel6.setText("Exact");
    jCheckBoxDescription.setText("");
    jLabel2.setText("Match");
    jButtonOK.setText("OK");
    jButtonOK.addActionListener(new QueryFrame_jButtonOK_actionAdapter(this));
    jButtonCancel.setText("Cancel");
    jButtonCancel.addActionListener(new QueryFrame_jButtonCancel_actionAdapter(this));
    getContentPane().add(jPanel1, BorderLayout.CENTER);
    // Grid layout: column 0 holds the labels and column 1 the text fields, whose weightx of 1.0
    // lets them take the extra width. Columns 2 and 3 hold the exact-match check boxes under the
    // Exact and Match headers in rows 0 and 1. Row 6 holds the help text and row 7 the button bar
    // spanning all four columns.
    jPanel1.add(jTextFieldAccession,  new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jLabelDescription,  new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jTextFieldDesc,  new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jLabel3,  new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
    jPanel1.add(jTextFieldEval,  new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jLabel4,  new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jTextFieldScore,  new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jLabel1,  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jTextArea1,  new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 8, 8, 8), 0, 0));
    jPanel1.add(jCheckBoxAccession,  new GridBagConstraints(2, 2, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel1.add(jLabel5, new GridBagConstraints(1, 0, 2, 2, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(-2, -19, 2, 0), 0, 0));
    jPanel1.add(jCheckBoxDescription,  new GridBagConstraints(2, 3, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jTextFieldDesc.addActionListener(new QueryFrame_jTextFieldDesc_actionAdapter(this));
    jPanel1.add(jLabel6, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 4, 0, 4), 0, 0));
    jPanel1.add(jLabel2, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 4, 0, 4), 0, 0));
    jPanel1.add(jPanel2, new GridBagConstraints(0, 7, 4, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel2.add(jButtonOK, null);
    jPanel2.add(jButtonCancel, null);
    setSize(420, 300);
  }

  void jTextFieldDesc_actionPerformed(ActionEvent e) {

  }

  /**
   * Set by the OK handler to the full SQL statement and reset to null by Cancel; it is null until
   * a button is pressed.
   */
  public String query = null;
  /**
   * Text of the non-empty constraints joined with commas in field order; only OK sets it, so
   * Cancel leaves the previous value in place.
   */
  public String shortDesc = null;

  /** Escapes backslashes and double quotes for use inside a double-quoted SQL literal. */
  private static String escape(String text) {
    // Backslashes are doubled before quotes are escaped, so the backslash added for each quote is
    // not doubled again: input a"b gives a\"b, while the reverse order would give a\\"b.
    return text.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  void jButtonOK_actionPerformed(ActionEvent e) {

    // Each non-empty field appends a fragment beginning with AND, so the clause follows the fixed
    // conditions of the query directly. Empty fields are left out, and if all four are empty only
    // the fixed conditions apply.
    String whereClause = "";
    String accessText = jTextFieldAccession.getText();
    String descriptionText = jTextFieldDesc.getText();
    String evalMax = jTextFieldEval.getText();
    String scoreMin = jTextFieldScore.getText();
    shortDesc = "";
    // Example: accession A01 with Exact unchecked and e-value 1e-4 give whereClause AND
    // UPPER(clone_384_well_name) LIKE UPPER("%A01%") AND evalue <= "1e-4" and give shortDesc
    // A01,1e-4.
    if (accessText.length() > 0) {
      whereClause = whereClause + "AND ";
      // Both sides go through UPPER, so matching ignores case; when unchecked, the text is wrapped
      // in % signs for a contains match.
      if (jCheckBoxAccession.isSelected())
        whereClause = whereClause + "UPPER(clone_384_well_name) = UPPER(\"" + escape(accessText) + "\") ";
      else
        whereClause = whereClause + "UPPER(clone_384_well_name) LIKE UPPER(\"%" + escape(accessText) + "%\") ";
      shortDesc = shortDesc + accessText;
    }
    if (descriptionText.length() > 0) {
      whereClause = whereClause + "AND ";
      // Same exact-versus-contains choice as for the accession, driven by the description check
      // box.
      if (jCheckBoxDescription.isSelected())
        whereClause = whereClause + "UPPER(description) = UPPER(\"" + escape(descriptionText) + "\") ";
      else
        whereClause = whereClause + "UPPER(description) LIKE UPPER(\"%" + escape(descriptionText) + "%\") ";
      shortDesc = shortDesc + "," + descriptionText;
    }
    if (evalMax.length() > 0) {
      whereClause = whereClause + "AND ";
      // The e-value and score text is placed as typed inside a quoted literal, with only quotes
      // and backslashes escaped.
      whereClause = whereClause + "evalue <= \"" + escape(evalMax) + "\" ";
      shortDesc = shortDesc + "," + evalMax;
    }
    if (scoreMin.length() > 0) {
      whereClause = whereClause + "AND ";
      whereClause = whereClause + "score >= \"" + escape(scoreMin) + "\" ";
      shortDesc = shortDesc + "," + scoreMin;
    }
    // The fixed conditions join clone, EST_read and EST_read_blast through their foreign keys,
    // keep a single blast database id and require sp| in the description. The user constraints
    // follow, and rows are sorted by well name.
    query = "SELECT clone_384_well_name, description, evalue, score FROM clone, EST_read_blast, EST_read " +
        "WHERE " + "fk_blast_database__id=7 AND clone_ID=FK_clone__ID AND EST_read_ID=FK_EST_read__ID " +
        "AND locate(\"sp|\",description)>0 " + whereClause + " ORDER BY clone_384_well_name";
    // Hiding the modal dialog returns control to the code that showed it, which can then read
    // query and shortDesc.
    hide();
  }

  void jButtonCancel_actionPerformed(ActionEvent e) {
    // A null query marks the search as cancelled.
    query = null;
    hide();
  }
}
