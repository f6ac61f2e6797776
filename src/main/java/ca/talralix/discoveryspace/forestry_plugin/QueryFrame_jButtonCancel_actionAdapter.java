/*
 * Forwards action events from the Cancel button to QueryFrame.jButtonCancel_actionPerformed on the
 * dialog passed in at construction.
 */
package ca.talralix.discoveryspace.forestry_plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QueryFrame_jButtonCancel_actionAdapter implements ActionListener {
  QueryFrame adaptee;

  QueryFrame_jButtonCancel_actionAdapter(QueryFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jButtonCancel_actionPerformed(e);
  }
}
