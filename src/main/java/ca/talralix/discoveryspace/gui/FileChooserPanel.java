/*
 * Shows a read-only path in a text field beside a small open-icon button that lets the user pick a
 * new file or directory, then fires change events. The constructors fix the mode once and run init
 * before setFile, so the field and its tooltip reflect the current _file. Clicking the button
 * opens a chooser seeded with the current path when that path still exists. A chosen path that
 * exists is stored through setFile and reported to the registered ChangeListeners. Calling setFile
 * directly updates the display without notifying anyone.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.util.FileChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class FileChooserPanel extends JPanel {

  private File _file = null;
  private JTextField jTextField__file = new JTextField(30);
  /**
   * Every size query on this button returns its icon's size plus 4 pixels each way, or 16 by 16
   * when there is no icon, so the layout never stretches it; a 16x16 icon keeps the button at
   * 20x20.
   */
  private JButton jButton = new JButton((Icon)ApplicationResources.get("ICON_GENERAL_OPEN16")) {
    public Dimension getPreferredSize() {
      if (getIcon() == null) {
        return new Dimension(16, 16);
      } else {
        return new Dimension(getIcon().getIconWidth()+4, getIcon().getIconHeight()+4);
      }
    }

    public Dimension getMinimumSize() {
      return getPreferredSize();
    }

    public Dimension getMaximumSize() {
      return getPreferredSize();
    }

    public Dimension getSize() {
      return getPreferredSize();
    }
  };
  // 0: files only, 1: directories only, 2: files and directories (unsupported)
  private int _mode = 0;

  public FileChooserPanel() {
    this(0);
  }

  /**
   * Only 2 is rejected; any other value is stored, and a value other than 0 or 1 makes the button
   * do nothing. The setFile(null) call sets the empty-field text and tooltip.
   */
  public FileChooserPanel(int mode) {
    if (mode == 2) {
      throw new UnsupportedOperationException("Implementation not yet completed for choosing both files and directories.");
    } else {
      _mode = mode;
    }
    init();
    setFile(null);
  }

  public FileChooserPanel(File f) {
    this();
    setFile(f);
  }

  public FileChooserPanel(int mode, File f) {
    this(mode);
    setFile(f);
  }


  private void init() {
    // Places the text field on the left and the fixed-size button on the right.
    setLayout(new LayoutManager() {
      final int PAD = 2;

      public void addLayoutComponent(String name, Component comp){}
      public void removeLayoutComponent(Component comp){}

      // Relies on the add order in init: comps[0] is the text field and comps[1] the button. Width
      // is the button's width plus the text field's preferred width plus three PAD gaps (left,
      // between, right). Height is the taller minimum height plus PAD above and below.
      public Dimension preferredLayoutSize(Container parent){
        Component[] comps = parent.getComponents();
        if (comps.length != 2) {
          throw new RuntimeException("Custom layout must consist of only two components.");
        }

        int w1 = (int)comps[1].getMinimumSize().getWidth();
        int h1 = (int)comps[1].getMinimumSize().getHeight();
        int h0 = (int)comps[0].getMinimumSize().getHeight();

        int w = w1 +(int)comps[0].getPreferredSize().getWidth()+PAD*3;
        int h = ((h1 > h0) ? h1 : h0) +PAD*2;

        return new Dimension(w, h);
      }
      public Dimension minimumLayoutSize(Container parent){
        Component[] comps = parent.getComponents();

        if (comps.length != 2) {
          throw new RuntimeException("Custom layout must consist of only two components.");
        }

        int w1 = (int)comps[1].getMinimumSize().getWidth();
        int h1 = (int)comps[1].getMinimumSize().getHeight();
        int h0 = (int)comps[0].getMinimumSize().getHeight();

        int w = w1 +(int)comps[0].getMinimumSize().getWidth()+PAD*3;
        int h = ((h1 > h0) ? h1 : h0) +PAD*2;

        return new Dimension(w, h);
      }
      // The text field takes all the width left after the button and three gaps, capped at its
      // maximum width; a parent 200 wide and a 20-wide button give 200-20-6 = 174. Each child is
      // centred vertically but never placed closer than PAD to the top.
      public void layoutContainer(Container parent) {
        Rectangle r = parent.getBounds();
        Component[] comps = parent.getComponents();

        int w1 = (int)comps[1].getMinimumSize().getWidth();
        int h1 = (int)comps[1].getMinimumSize().getHeight();
        int w0 = ((int)r.getWidth()-w1-PAD*3);
        int w0_max = (int)comps[0].getMaximumSize().getWidth();

        if (w0_max < w0) {
          w0 = w0_max;
        }

        int h0 = (int)comps[0].getMinimumSize().getHeight();

        int x0 = PAD;
        int y0_pad = ((int)r.getHeight()-h0)/2;
        int y0 = (y0_pad < PAD) ? PAD : y0_pad;
        int x1 = PAD*2+w0;
        int y1_pad = ((int)r.getHeight()-h1)/2;
        int y1 = (y1_pad < PAD) ? PAD : y1_pad;

        comps[0].setBounds(x0, y0, w0, h0);
        comps[1].setBounds(x1, y1, w1, h1);
      }
    });

    jTextField__file.setEditable(false);

    jButton.setToolTipText("Select a different file...");
    jButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        File f = null;
        // With no current path, or one that no longer exists, the chooser opens without a starting
        // location. Otherwise it starts at the canonical path, and if resolving that path throws
        // IOException it falls back to the unseeded call.
        if (_file == null || ! _file.exists()) {
          if (_mode == 0) {
            f = FileChooser.getFileForOpening(jButton, new String[]{"jpg", "gif"}, new String[] {"JPEG", "GIF"});
          } else if (_mode == 1) {
            f = FileChooser.getDirectoryForSaving(jButton);
          }
        } else {

          if (_mode == 0) {
            try {
              f = FileChooser.getFileForOpening(jButton, new String[]{"jpg", "gif"}, new String[] {"JPEG", "GIF"}, _file.getCanonicalPath());
            } catch (IOException ex) {
              f = FileChooser.getFileForOpening(jButton, new String[]{"jpg", "gif"}, new String[] {"JPEG", "GIF"});
            }
          } else if (_mode == 1) {
            try {
              f = FileChooser.getDirectoryForSaving(jButton, _file.getCanonicalPath());
            } catch (IOException ex) {
              f = FileChooser.getDirectoryForSaving(jButton);
            }
          }
        }
        // A cancelled or non-existent choice leaves _file unchanged and fires no event.
        if (f == null) {
          return;
        } else if (! f.exists()) {
          return;
        } else {
          setFile(f);
          notifyChangeListener();
        }
      }
    });

    add(jTextField__file);
    add(jButton);
  }


  private EventListenerList LISTENERS = new EventListenerList();

  public void addChangeListener(ChangeListener l) {
    LISTENERS.add(ChangeListener.class, l);
  }

  public void removeChangeListener(ChangeListener l) {
    LISTENERS.remove(ChangeListener.class, l);
  }

  /**
   * EventListenerList stores class/listener pairs, so stepping down by two from the last index
   * visits only the listeners, newest-registered first. The ChangeListener cast holds because
   * addChangeListener is the only way entries are added.
   */
  private void notifyChangeListener() {
    Object[] listeners = LISTENERS.getListenerList();
    ChangeEvent event = new ChangeEvent(this);

    for (int i = listeners.length-1; i >= 0; i-=2) {
      ((ChangeListener) listeners[i]).stateChanged(event);
    }
  }

  public File getFile() {
    return _file;
  }

  /**
   * Updates _file and the text field only; listeners are not notified here. A null file clears the
   * text.
   */
  public void setFile(File file) {
    _file = file;
    if (file == null) {
      jTextField__file.setText("");
      jTextField__file.setToolTipText("No file currently selected.");
    } else {
      jTextField__file.setText(file.toString());
      jTextField__file.setToolTipText(file.toString());
    }
  }

}
