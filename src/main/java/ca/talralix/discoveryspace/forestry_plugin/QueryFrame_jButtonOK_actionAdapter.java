/*
 * Forwards action events from the OK button to QueryFrame.jButtonOK_actionPerformed on the dialog
 * passed in at construction.
 */
package ca.talralix.discoveryspace.forestry_plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QueryFrame_jButtonOK_actionAdapter implements ActionListener {
  QueryFrame adaptee;

  QueryFrame_jButtonOK_actionAdapter(QueryFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jButtonOK_actionPerformed(e);
  }
}
