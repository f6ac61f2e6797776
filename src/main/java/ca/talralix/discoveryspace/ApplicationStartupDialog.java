/*
 * Shows a borderless, screen-centred startup window with a title image, a version line, a progress
 * bar that displays status text and a scrolling list of loaded plugins, each row drawn as its own
 * panel. Callers push text through setMessage, append plugins with addPlugin and call stop to end
 * the indeterminate animation. A Pause button sets a flag that callers can read through isPaused.
 * While paused, dispose only records the close request, and pressing Resume carries it out.
 */
package ca.talralix.discoveryspace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;

class ApplicationStartupDialog extends JWindow
{
  private JList jList__plugins = null;
  /**
   * Holds PluginPanel components themselves rather than plain data; the list's renderer hands them
   * back unchanged.
   */
  private DefaultListModel LIST_MODEL = new DefaultListModel();
  
  private JProgressBar jProgressBar = new JProgressBar(0,0,100);
  
  /**
   * Toggled by the Pause button; WANTCLOSE records a dispose call made while paused so that Resume
   * can finish it.
   */
  private boolean PAUSED = false;
  private boolean WANTCLOSE = false;
  private JScrollPane jScrollPane;

  public ApplicationStartupDialog()
  {
    super();
    init();
  }
  
  public void dispose()
  {
  // While paused the window stays open and the close is deferred; the Resume handler clears PAUSED
  // before calling dispose again, so this branch is not taken twice.
  if (PAUSED) {WANTCLOSE = true; return;}
  
    WANTCLOSE = false;
    PAUSED = false;
    super.dispose();
  }
    
  
  private void init()
  {
    getContentPane().setLayout(new BorderLayout());
    
    JPanel panel = new JPanel();
    getContentPane().add(panel,BorderLayout.CENTER);
    
    BoxLayout b = new BoxLayout(panel,BoxLayout.Y_AXIS);
    panel.setLayout(b);
    
    panel.setBorder(new BevelBorder(BevelBorder.RAISED));
    
    // SET TITLE PANEL IMAGE
    ImageIcon icon = new ImageIcon(
      ClassLoader.getSystemResource(
                "scheme/ds_title.gif"));
    
    JLabel label = new JLabel(icon);
    label.setBorder(new LineBorder(Color.black, 1));
    label.setAlignmentX(Component.LEFT_ALIGNMENT);
    
    panel.add(label);
    
    label = new JLabel(" Version "+DISCOVERYspace.VERSION_LABEL+
                       "  |  "+DISCOVERYspace.DATE_LABEL);
    label.setHorizontalTextPosition(SwingConstants.CENTER);
    panel.add(label);
    
    getContentPane().setBackground(Color.black);
    
    jProgressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Animates until stop is called; string painting is switched on with empty text so that
    // setMessage later only has to swap the text.
    jProgressBar.setIndeterminate(true);
    jProgressBar.setStringPainted(true);
    jProgressBar.setString("");
    jProgressBar.setOpaque(false);
    panel.add(jProgressBar);
    
    
    jList__plugins = new JList(LIST_MODEL);
    jList__plugins.setCellRenderer(LISTCELLRENDERER);
    
    jScrollPane = new JScrollPane(jList__plugins);
    jScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel.add(jScrollPane);
    
    JButton pauseButton = new JButton("Pause");
    
    JPanel buttonPanel = new JPanel();
    buttonPanel.setOpaque(false);
    buttonPanel.setBackground(Color.black);
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    
    pauseButton.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e) 
      {
        JButton button = (JButton) e.getSource();
	// The button's label doubles as its state: "Pause" means running, so each click flips the
	// label and the flag together.
	if(button.getText().equals("Pause"))
	{
	  button.setText("Resume");
	  PAUSED = true;
	}
	else
	{
	  button.setText("Pause");
	  PAUSED = false;
	  // PAUSED is already false here, so dispose now closes the window instead of deferring again.
	  if(WANTCLOSE)ApplicationStartupDialog.this.dispose();
	}
      }
    });
        
    buttonPanel.add(pauseButton);
    buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
    
    getContentPane().add(buttonPanel,BorderLayout.SOUTH);
    
    
    // pack must come before the centring arithmetic, because getWidth and getHeight report the
    // packed size. For example, a 1920x1080 screen and a 400x300 window give a location of (760,
    // 390).
    pack();
    
    // get the width and height of entire screen
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    int w = (int) d.getWidth();
    int h = (int) d.getHeight();
  
    // now set loc to halve this figure minus half of the width of this window
    int w2 = (w-this.getWidth())/2;
    int h2 = (h-this.getHeight())/2;
  
    // set the position of the window
    setLocation(w2,h2);
  }
  
  
  public void setMessage(String mes)
  {
    jProgressBar.setString(mes);
    
    // Each message is also written to the shared log frame held on DISCOVERYspace.
    DISCOVERYspace.logFrame.writeText(mes);
  }
  
  public void stop()
  {
    jProgressBar.setIndeterminate(false);
  }
  
  public boolean isPaused()
  {
    return PAUSED;
  }
  
  public void addPlugin(ApplicationPlugin p)
  {
    LIST_MODEL.addElement(new PluginPanel(p));
    // After the add, size()-1 is the newest row, so the list scrolls to keep the latest plugin in
    // view.
    jList__plugins.ensureIndexIsVisible(LIST_MODEL.size()-1);
  }
  
  
   /**
    * Each list value is already a Component, so it is returned as-is; selection and focus are
    * ignored, so rows look the same whether selected or not.
    */
   private static final ListCellRenderer LISTCELLRENDERER = new ListCellRenderer()
    {
      public Component getListCellRendererComponent(JList list, 
                                           Object value, 
					   int index, 
				           boolean isSelected, 
					   boolean cellHasFocus)
      {
        return (Component) value;
      }
    };
    
    /**
     * One list row: a 32x32 icon followed by an HTML text block describing the plugin.
     */
    private static class PluginPanel extends JPanel
    {
      public PluginPanel(ApplicationPlugin p)
      {
        super();
	init(p);
      }
      
      private void init(ApplicationPlugin p)
      {
        setLayout(new FlowLayout(FlowLayout.LEFT));
	
	ImageIcon icon = p.getPluginIcon();
	
	// A plugin without an icon gets a blank 32x32 placeholder so that the text starts at the same
	// offset in every row.
	if(icon != null)
	{
  	  icon = ApplicationResources.createScaledInstance(icon,32,32,Image.SCALE_AREA_AVERAGING,true);
          add(new JLabel(icon));
	}
	else
	{
	  add(new JLabel(ApplicationResources.createBlankIcon(32,32)));
	}
	
	StringBuffer content = new StringBuffer();
	
	content.append("<html><table>");
	
	content.append("<tr><td nowrap><font size=-1><b>");
	content.append(p.getPluginName());
	content.append("</b></font><br>");
	
	content.append("<font size=-2><b>");
	content.append(p.getPluginVersion().getVersionString());
	content.append("</b></font><br>");
	
	content.append("<font size=-2>");
	content.append(p.getPluginAuthour());
	content.append("</font><br>");
	
	content.append("<font size=-2>");
	content.append(p.getPluginVersion().getCopyright());
	content.append("</font></td></tr>");
		
	content.append("</table></html>");
	
        add(new JLabel(content.toString()));
      }
    }
}
