/*
 * Builds a tabbed editor for program-wide and plugin preferences from schema trees, lets the user
 * change them with type-specific editors, and writes them back on request. init turns each section
 * of the default schema, and then each plugin schema, into tabs. createPanel turns every visible
 * setting into a row of validity icon, name label and an editor made by createWidget. Each editor
 * is recorded under its plugin id and setting id. Its listener looks that pair up, checks the new
 * value against the preference definition and passes the result to notifyValid, which updates the
 * row icon and enables or disables the buttons made by generateResponsibleButton. apply copies
 * every recorded editor's value into ApplicationPreferences, and execute wraps the whole in a
 * dialog whose OK button applies, saves and may announce that a restart is needed.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.discoveryspace.ApplicationDialog;
import ca.talralix.discoveryspace.ApplicationPlugin;
import ca.talralix.discoveryspace.ApplicationPreferences;
import ca.talralix.discoveryspace.ApplicationResources;
import ca.talralix.discoveryspace.PluginManager;
import ca.talralix.util.SystemProperties;
import ca.talralix.util.xml.SimpleObject;
import ca.talralix.util.xml.SimpleObject.Node;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * One tabbed pane fills the panel; the maps below tie each editor to its plugin and setting ids
 * and keep the current validity of each entry.
 */
public class PreferencesWidget extends JPanel {

    /** The logger for this class. */
    public static final Logger logger = Logger.getLogger(PreferencesWidget.class.getName());

    // [PLUGIN][ID] -> JComponent (the 'widget')
    private HashMap WIDGETS = new HashMap();
    // JComponent or Document -> Entry (plugin, id)
    private HashMap WIDGET_IDS = new HashMap();
    // [PLUGIN][ID] -> Boolean
    private HashMap WIDGET_VALID = new HashMap(){
            // Never returns null: looking up an unknown plugin id stores and returns a fresh empty
            // inner map, so callers can put into the result directly; as a side effect, merely
            // reading a plugin id adds it to the map.
            public Object get(Object o){
                if(!containsKey(o)){
                    Map map = new HashMap(0, 1f);
                    put(o, map);
                    return map;
                }
                return super.get(o);
            }
        };

    // matches a string that is only composed of numbers and the decimal place
    private final static Pattern NUMBER_REGEX = Pattern.compile("^[\\d\\.]+$");

    // whether pressing OK will show a 'restart required'
    // message
    private boolean RESTART_REQUIRED = false;

    /**
     * Revalidates a numeric field after every insertion or removal by reading the document's whole
     * text. A non-empty run of digits and dots is parsed as a Double and checked by the
     * definition, and anything else is invalid. For example "12.5" passes the pattern and goes to
     * isValid, while "-3" or an empty field fails the pattern. "1.2.3" passes the pattern but
     * throws NumberFormatException when parsed, so it too is reported invalid.
     */
    private DocumentListener NUMBER_DOCUMENT_LISTENER = new DocumentListener(){
            public void insertUpdate(DocumentEvent e){
                // The event source is the Document, not the text field, which is why createWidget
                // registers each text field's Document in WIDGET_IDS as well.
                Entry entry = (Entry)WIDGET_IDS.get(e.getDocument());
                String string = null;
                try{
                    string = e.getDocument().getText(0, e.getDocument().getLength());
                    System.err.println("Text is now: " + string);
                }catch(BadLocationException ble){
                    throw new RuntimeException(ble);
                }
                if(!NUMBER_REGEX.matcher(string).find()){
                    notifyValid(entry.PLUGIN, entry.ID, false);
                    return;
                }
                try{
                    Double double_value = new Double(string);
                    boolean valid = ApplicationPreferences.getDefinition(entry.PLUGIN, entry.ID).isValid(double_value);
                    // The restart flag is raised by any edit of a restart-required setting, valid
                    // or not, and stays raised until the OK handler in execute clears it.
                    if(ApplicationPreferences.getDefinition(entry.PLUGIN, entry.ID).isRestartRequired()){
                        System.err.print("AAA");
                        RESTART_REQUIRED = true;
                    }
                    notifyValid(entry.PLUGIN, entry.ID, valid);
                }catch(NumberFormatException nfe){
                    notifyValid(entry.PLUGIN, entry.ID, false);
                }
            }

            public void removeUpdate(DocumentEvent e){
                // A removal needs the same whole-text check as an insertion, so it simply reruns
                // it.
                insertUpdate(e);
            }

            public void changedUpdate(DocumentEvent e){
                // Plain text components do not fire these events
            }
        };

    /**
     * Same revalidation as the numeric listener, except that the whole text goes to the
     * definition's check as a String, with no pattern or parsing step.
     */
    private DocumentListener TEXT_DOCUMENT_LISTENER = new DocumentListener(){
            public void insertUpdate(DocumentEvent e){
                Entry entry = (Entry)WIDGET_IDS.get(e.getDocument());
                String string = null;
                try{
                    string = e.getDocument().getText(0, e.getDocument().getLength());
                }catch(BadLocationException ble){
                    throw new RuntimeException(ble);
                }
                boolean valid = ApplicationPreferences.getDefinition(entry.PLUGIN, entry.ID).isValid(string);
                if(ApplicationPreferences.getDefinition(entry.PLUGIN, entry.ID).isRestartRequired()){
                    RESTART_REQUIRED = true;
                }
                notifyValid(entry.PLUGIN, entry.ID, valid);
            }

            public void removeUpdate(DocumentEvent e){
                insertUpdate(e);
            }

            public void changedUpdate(DocumentEvent e){
                // Plain text components do not fire these events
            }
        };

    /**
     * A checkbox toggle cannot produce an invalid value, so each click reports the setting valid
     * and only records whether a restart will be needed.
     */
    private ActionListener TOGGLE_ACTION_LISTENER = new ActionListener(){
            public void actionPerformed(ActionEvent e){
                Entry en = (Entry)WIDGET_IDS.get(e.getSource());
                if(ApplicationPreferences.getDefinition(en.PLUGIN, en.ID).isRestartRequired()){
                    RESTART_REQUIRED = true;
                }
                notifyValid(en.PLUGIN, en.ID, true);
            }
        };

    /**
     * Serves the colour, file and material choosers, whose event source is the component itself;
     * like the toggle listener, it always reports the setting valid.
     */
    private ChangeListener CHANGE_LISTENER = new ChangeListener(){
            public void stateChanged(ChangeEvent e){
                Entry en = (Entry)WIDGET_IDS.get(e.getSource());
                if(ApplicationPreferences.getDefinition(en.PLUGIN, en.ID).isRestartRequired()){
                    RESTART_REQUIRED = true;
                }
                notifyValid(en.PLUGIN, en.ID, true);
            }
        };

    /**
     * Buttons whose enabled state follows overall validity; checkValidityAll switches all of them
     * together.
     */
    private ArrayList RESPONSIBLE_BUTTONS = new ArrayList(0);
    /**
     * Maps a plugin id to (setting id to that row's validity icon label); the overridden get
     * creates missing inner maps in the same way as WIDGET_VALID.
     */
    private HashMap VALIDITY_LABELS = new HashMap(){
            public Object get(Object o){
                if(!containsKey(o)){
                    Map map = new HashMap(0, 1f);
                    put(o, map);
                    return map;
                }
                return super.get(o);
            }
        };

    /**
     * Shows the preferences in a dialog with OK and Cancel. Cancel only disposes the dialog, and
     * editors write to ApplicationPreferences only in apply, so edits made before Cancel are not
     * kept.
     */
    public final static void execute(){
	final PreferencesWidget widget = new PreferencesWidget();
	final ApplicationDialog dialog = new ApplicationDialog("Settings", true);
	dialog.getContentPane().setLayout(new BorderLayout());
	dialog.getContentPane().add(widget, BorderLayout.CENTER);
	JPanel jPanel__buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	// Built through generateResponsibleButton, so OK alone is greyed out while any entry is
	// invalid.
	JButton jButton__ok = widget.generateResponsibleButton("OK");
	jButton__ok.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e){
		    try{
			// Order matters: values are copied into ApplicationPreferences before save writes them
			// to the SETTINGS file under the user's home directory.
			widget.apply();
			((JButton)e.getSource()).setEnabled(false);
			ApplicationPreferences.save(new File(SystemProperties.USER_HOME + File.separatorChar + "discoveryspace" + File.separatorChar + "SETTINGS"));
                        /* display the 'restart required' message if necessary */
                        if(widget.RESTART_REQUIRED){
                            // Cleared so the message is tied to the edits just applied.
                            widget.RESTART_REQUIRED = false;
                            JOptionPane.showMessageDialog(
                                                          widget,
                                                          "One or more of your specified changes\n"+
                                                          "requires that the application be\n"+
                                                          "restarted before taking effect.",
                                                          "Restart Required",
                                                          JOptionPane.INFORMATION_MESSAGE);
                        }
		    }catch(Exception exception){
			// A failure while applying, saving or showing the message is reported here, and the
			// dialog is still disposed below.
			ApplicationResources.reportError(exception);
		    }
		    dialog.dispose();
		}
	    });
	JButton jButton__cancel = new JButton("Cancel");
	jButton__cancel.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e){
		    dialog.dispose();
		}
	    });
	jPanel__buttons.add(jButton__ok);
	jPanel__buttons.add(jButton__cancel);
	dialog.getContentPane().add(jPanel__buttons, BorderLayout.SOUTH);
	dialog.pack();
	dialog.setVisible(true);
    }

    /**
     * The flag is reset after init because building the text editors calls setText. setText fires
     * the document listeners, which would otherwise mark a restart as required before the user has
     * changed anything.
     */
    public PreferencesWidget(){
	init();
        RESTART_REQUIRED = false;
	ApplicationResources.enableHelp(this, "ca.talralix.discoveryspace.gui.PreferencesWidget");
    }

    /**
     * @exception RuntimeException If schema is poorly defined.
     */
    private void init(){
	/* program schema defines preferences used by
	   the entire program. */
	JTabbedPane jTabbedPane = new JTabbedPane(JTabbedPane.TOP);
	{
	    // Each top-level section of the program-wide schema becomes one tab, titled by its name
	    // attribute and built by createPanel without a titled border.
	    Node root = ApplicationPreferences.getSchema("DEFAULT_SCHEMA").getRoot();
	    Node[] top_level = root.getChildren("section");
	    for(int i = 0; i < top_level.length; i++){
		JPanel jPanel = new JPanel();
		BoxLayout bl = new BoxLayout(jPanel, BoxLayout.Y_AXIS);
		jPanel.setLayout(bl);
		jTabbedPane.addTab(top_level[i].getAttribute("name"), jPanel);
		createPanel("DEFAULT_SCHEMA", jPanel, top_level[i], true);
	    }
	}
	/* iterate through the plugins and get all their schemas */
	SimpleObject[] plugin_schemas = ApplicationPreferences.getAllSchemas();
	// Without a plugin manager only the program-wide tabs are built.
	PluginManager manager = (PluginManager)ApplicationResources.get("APPLICATION_PLUGIN_MANAGER");
	if(manager != null){
	    for(int i = 0; i < plugin_schemas.length; i++){
		// Identity comparison with the default schema object skips the schema already handled
		// above.
		if(plugin_schemas[i] == ApplicationPreferences.getSchema("DEFAULT_SCHEMA")){
		    continue; // default schema already done
		}
		String plugin_name = plugin_schemas[i].getRoot().getAttribute("id").toString();
		ApplicationPlugin plugin = null;
		try{
		    // If a schema's id names no plugin known to the manager, getPlugin throws; that schema
		    // is reported as a warning and gets no tab.
		    plugin = manager.getPlugin(plugin_name);
		}catch(IllegalArgumentException iae){
		    ApplicationResources.reportWarning(iae);
		    continue;
		}
                // A one-cell GridLayout lets the nested plugin tab pane fill the whole plugin tab.
                JPanel jPanel = new JPanel(new GridLayout(1, 1));
                ImageIcon icon = plugin.getPluginIcon();
                if(icon != null){
                    // Plugin icons are scaled to 16 by 16 pixels so every tab header uses the same
                    // icon size.
                    icon = new ImageIcon(icon.getImage().getScaledInstance(16, 16, Image.SCALE_AREA_AVERAGING));
                    jTabbedPane.addTab(
                                       plugin.getPluginName(),
                                       icon,
                                       jPanel,
                                       plugin.getPluginVersion().getDescription());
                }else{
                    jTabbedPane.addTab(
                                       plugin.getPluginName(),
                                       null,
                                       jPanel,
                                       plugin.getPluginVersion().getDescription());
                }
                /* plugin has one tab which contains a JTabbedPane, where all of the
                   plugin's sections are located */
                JTabbedPane jPluginPane = new JTabbedPane(JTabbedPane.TOP);
                jPanel.add(jPluginPane);
                // Plugin schemas keep their sections under a settings child of the root, whereas
                // the default schema's sections sit directly under the root.
                Node[] sections = plugin_schemas[i].getRoot().getChild("settings").getChildren("section");
                for(int j = 0; j < sections.length; j++){
                    JPanel jPanel_section = new JPanel();
                    BoxLayout bl = new BoxLayout(jPanel_section, BoxLayout.Y_AXIS);
                    jPanel_section.setLayout(bl);
                    jPluginPane.addTab(sections[j].getAttribute("name"), jPanel_section);
                    createPanel(plugin_name, jPanel_section, sections[j], true);
                }
	    }
	}
	setLayout(new GridLayout(1, 1));
	add(jTabbedPane);
    }

    /**
     * @exception RuntimeException If schema is poorly defined.
     */
    private void createPanel(String pluginID, JPanel parent, Node n, boolean top_level){
	// Adds one vertical panel for node n to parent, titled with the node's name unless it is a
	// top-level section, and fills it in child order. Consecutive setting children share one
	// WeightedGridLayout panel with three cells per row. A nested section first flushes the
	// pending grid and then recurses, so the schema order is kept. For example, setting A, setting
	// B, section S, setting C gives grid [A, B], titled panel S, grid [C].
	JPanel jPanel = new JPanel();
	BoxLayout bl = new BoxLayout(jPanel, BoxLayout.Y_AXIS);
	jPanel.setLayout(bl);
	if(!top_level){
	    jPanel.setBorder(new TitledBorder(n.getAttribute("name")));
	}
	parent.add(jPanel);
	Node[] children = n.getChildren();
	JPanel jPanel__settings = null;
	for(int i = 0; i < children.length; i++){
	    if(children[i].getName().equals("section")){
		if(jPanel__settings != null){
		    jPanel.add(jPanel__settings);
		    jPanel__settings = null;
		}
		createPanel(pluginID, jPanel, children[i], false); // any sub-panels created here in recursive call
	    }else if(children[i].getName().equals("setting")){
		ApplicationPreferences.PreferenceDefinition def = ApplicationPreferences.getDefinition(pluginID, children[i].getAttribute("id"));
                // Hidden settings get no row and no editor, so apply never writes them.
                if(def.isHidden()){
                    continue;
                }
		if(jPanel__settings == null){
		    jPanel__settings = new JPanel(new WeightedGridLayout());
		}
		// The validity label is registered before createWidget runs because createWidget's setText
		// fires listeners that fetch this label in setValidityLabelStatus. The three adds follow
		// the triplet order that WeightedGridLayout expects.
		jPanel__settings.add(generateValidityLabel(pluginID, children[i].getAttribute("id")));
		jPanel__settings.add(new JLabel(children[i].getAttribute("name"), JLabel.RIGHT));
		jPanel__settings.add(createWidget(pluginID, def));
	    }
	}
	if(jPanel__settings != null){
	    jPanel.add(jPanel__settings);
	}
    }

    /**
     * Writes every recorded editor back: for each plugin id and setting id in WIDGETS, the
     * definition turns the component into a value through getValue and ApplicationPreferences.put
     * stores it. Settings with no recorded editor, such as hidden ones or those whose definition
     * has no class, are left as they are.
     */
    public void apply(){
	Iterator iter = WIDGETS.keySet().iterator();
        while(iter.hasNext()){
            String pluginID = (String)iter.next();
            Map map = (Map)WIDGETS.get(pluginID);
            Iterator iter2 = map.keySet().iterator();
            while(iter2.hasNext()){
                Object id = iter2.next();
                JComponent widget = (JComponent)map.get(id);
                ApplicationPreferences.PreferenceDefinition definition = ApplicationPreferences.getDefinition(pluginID, id.toString());
                ApplicationPreferences.put(pluginID, id.toString(), definition.getValue(widget));
            }
        }
    }

    /**
     * Called by every editor listener. It updates the row icon and stores the new state only when
     * it differs from the recorded one, a missing record counting as valid. In either case it
     * re-evaluates all entries so that the responsible buttons follow.
     */
    private void notifyValid(String pluginID, String id, boolean valid){
	setValidityLabelStatus(pluginID, id, valid);
	Boolean b = (Boolean)((Map)WIDGET_VALID.get(pluginID)).get(id);
        if(b == null){
            b = Boolean.TRUE;
        }
	if(b.booleanValue() == valid){
	    checkValidityAll();
	    return;
	}
        ((Map)WIDGET_VALID.get(pluginID)).put(id, (valid ? Boolean.TRUE : Boolean.FALSE));
	checkValidityAll();
    }

    /**
     * Scans every recorded state: a null or TRUE entry counts as valid and any FALSE makes the
     * result false. The break only leaves the inner map, but nothing sets valid back to true
     * afterwards. Every responsible button is then enabled or disabled to match. While init runs
     * the button list is still empty, so only the return value matters then.
     */
    private synchronized boolean checkValidityAll(){
        boolean valid = true;
        Iterator iter = WIDGET_VALID.values().iterator();
        while(iter.hasNext()){
            Map map = (Map)iter.next();
            Iterator iter2 = map.values().iterator();
            while(iter2.hasNext()){
                Boolean b = (Boolean)iter2.next();
                if(null == b || b.booleanValue()){
                    continue;
                }else{
                    valid = false;
                    break;
                }
            }
        }
	for(int i = 0; i < RESPONSIBLE_BUTTONS.size(); i++){
	    JButton jb = (JButton)RESPONSIBLE_BUTTONS.get(i);
	    jb.setEnabled(valid);
	}
	return valid;
    }

    /**
     * Switches the row icon between the checkmark and cross resources. Any icon not equal to the
     * checkmark counts as the cross, and the icon is replaced only when it disagrees with valid.
     */
    private void setValidityLabelStatus(String pluginID, String id, boolean valid){
	JLabel jLabel = (JLabel)((Map)VALIDITY_LABELS.get(pluginID)).get(id);
	Icon icon = (Icon)jLabel.getIcon();
	if(icon.equals(ApplicationResources.get("ICON_CHECKMARK16"))){
	    if(valid){
		return;
	    }else{
		jLabel.setIcon((Icon)ApplicationResources.get("ICON_CROSS16"));
	    }
	}else{
	    if(!valid){
		return;
	    }else{
		jLabel.setIcon((Icon)ApplicationResources.get("ICON_CHECKMARK16"));
	    }
	}
    }

    /**
     * Creates a button that starts enabled only if every entry is currently valid; from then on
     * checkValidityAll enables and disables it. With both arguments null it falls through to the
     * text constructor with a null label.
     */
    public JButton generateResponsibleButton(Icon icon, String text){
	JButton jButton = null;
	if(icon != null && text != null){
	    jButton = new JButton(text, icon);
	}else if(icon != null && text == null){
	    jButton = new JButton(icon);
	}else{
	    jButton = new JButton(text);
	}
	jButton.setEnabled(checkValidityAll());
	RESPONSIBLE_BUTTONS.add(jButton);
	return jButton;
    }

    /**
     * Rejects a null icon with IllegalArgumentException; only the two-argument form can give a
     * button with neither icon nor text.
     */
    public JButton generateResponsibleButton(Icon icon){
	if(icon == null){
	    throw new IllegalArgumentException();
	}else{
	    return generateResponsibleButton(icon, null);
	}
    }

    public JButton generateResponsibleButton(String text){
	if(text == null){
	    throw new IllegalArgumentException();
	}else{
	    return generateResponsibleButton(null, text);
	}
    }

    /**
     * Chooses the starting icon from the validity of the currently stored value and registers the
     * label under plugin id and setting id. A second setting with the same id in one plugin throws
     * IllegalArgumentException here, before createWidget is reached.
     */
    private JComponent generateValidityLabel(String pluginID, String id){
	JLabel jLabel = new JLabel((Icon)ApplicationResources.get("ICON_CHECKMARK16")); // assume valid; replaced below if not
	if(!ApplicationPreferences.getDefinition(pluginID, id).isValid(ApplicationPreferences.get(pluginID, id))){
	    jLabel.setIcon((Icon)ApplicationResources.get("ICON_CROSS16"));
	}
	Map map = (Map)VALIDITY_LABELS.get(pluginID);
	if(map.containsKey(id)){
	    throw new IllegalArgumentException("setting(id) " + id + " already defined.");
	}else{
	    map.put(id, jLabel);
	}
	return jLabel;
    }

    /**
     * Chooses an editor from the definition's preference class, tested in this order: Number
     * subclasses, encrypted text, other text, exactly Boolean, exactly Color, exactly File, and
     * the Java 3D Material class matched by name. Any other class throws
     * UnsupportedOperationException, and a null class gets an empty panel that is not registered.
     * Each editor is stored under plugin id and setting id and mapped back to an Entry so
     * listeners can find its definition.
     */
    private JComponent createWidget(String pluginID, ApplicationPreferences.PreferenceDefinition def){
	// Unlike WIDGET_VALID, WIDGETS does not create inner maps on lookup, so a missing one is made
	// here.
	Map map = (Map)WIDGETS.get(pluginID);
        if(map == null){
            map = new HashMap(0, 1f);
            WIDGETS.put(pluginID, map);
        }
	if(map.containsKey(def.getID())){
	    throw new IllegalArgumentException("Duplicate setting.id defined in schema XML.");
	}
	Class c = def.getPreferenceClass();
	if(c == null){
	    return new JPanel();
	}

	if(Number.class.isAssignableFrom(c)){
	    JTextField jTextField = new JTextField();
	    map.put(def.getID(), jTextField);
	    WIDGET_IDS.put(jTextField, new Entry(pluginID, def.getID()));
	    WIDGET_IDS.put(jTextField.getDocument(), new Entry(pluginID, def.getID()));
	    // The listener is attached before setText, so filling in the stored value already runs one
	    // validation pass and notifyValid. The next statement then overwrites the recorded state
	    // with the definition's own parsing of the text.
	    jTextField.getDocument().addDocumentListener(NUMBER_DOCUMENT_LISTENER);
	    jTextField.setText(ApplicationPreferences.get(pluginID, def.getID()).toString());
            ((Map)WIDGET_VALID.get(pluginID)).put(def.getID(), (def.isValid(def.fromString(jTextField.getText())) ? Boolean.TRUE : Boolean.FALSE));
	    jTextField.setEnabled(!def.isDisabled());
	    return jTextField;
	}else if(String.class.isAssignableFrom(c) && def instanceof ApplicationPreferences.TextPreferenceDefinition && ((ApplicationPreferences.TextPreferenceDefinition)def).isEncrypted()){
	    JPasswordField jPasswordField = new JPasswordField();
	    map.put(def.getID(), jPasswordField);
	    WIDGET_IDS.put(jPasswordField, new Entry(pluginID, def.getID()));
	    WIDGET_IDS.put(jPasswordField.getDocument(), new Entry(pluginID, def.getID()));
	    jPasswordField.getDocument().addDocumentListener(TEXT_DOCUMENT_LISTENER);
	    jPasswordField.setText(ApplicationPreferences.get(pluginID, def.getID()).toString());
            ((Map)WIDGET_VALID.get(pluginID)).put(def.getID(), (def.isValid(jPasswordField.getText()) ? Boolean.TRUE : Boolean.FALSE));
	    jPasswordField.setEnabled(!def.isDisabled());
	    return jPasswordField;
	}else if(String.class.isAssignableFrom(c)){
	    JTextField jTextField = new JTextField();
	    map.put(def.getID(), jTextField);
	    WIDGET_IDS.put(jTextField, new Entry(pluginID, def.getID()));
	    WIDGET_IDS.put(jTextField.getDocument(), new Entry(pluginID, def.getID()));
	    jTextField.getDocument().addDocumentListener(TEXT_DOCUMENT_LISTENER);
	    jTextField.setText(ApplicationPreferences.get(pluginID, def.getID()).toString());
            ((Map)WIDGET_VALID.get(pluginID)).put(def.getID(), (def.isValid(jTextField.getText()) ? Boolean.TRUE : Boolean.FALSE));
	    jTextField.setEnabled(!def.isDisabled());
	    return jTextField;
	}else if(Boolean.class == c){
	    Boolean b = (Boolean)ApplicationPreferences.get(pluginID, def.getID());
	    JCheckBox jCheckBox = new JCheckBox();
	    jCheckBox.setSelected(b.booleanValue());
	    map.put(def.getID(), jCheckBox);
	    WIDGET_IDS.put(jCheckBox, new Entry(pluginID, def.getID()));
	    jCheckBox.addActionListener(TOGGLE_ACTION_LISTENER);
	    jCheckBox.setEnabled(!def.isDisabled());
	    return jCheckBox;
	}else if(Color.class == c){
	    Color color = (Color)ApplicationPreferences.get(pluginID, def.getID());
	    ColorChooserButton ccb = new ColorChooserButton(color);
	    map.put(def.getID(), ccb);
	    WIDGET_IDS.put(ccb, new Entry(pluginID, def.getID()));
            ccb.addChangeListener(CHANGE_LISTENER);
	    ccb.setEnabled(!def.isDisabled());
	    return ccb;
	}else if(File.class == c){
	    // File choosers record their starting validity; colour and material choosers record none
	    // and count as valid.
	    File f = (File)ApplicationPreferences.get(pluginID, def.getID());
	    FileChooserPanel chooser = new FileChooserPanel(f);
	    map.put(def.getID(), chooser);
	    WIDGET_IDS.put(chooser, new Entry(pluginID, def.getID()));
	    chooser.addChangeListener(CHANGE_LISTENER);
            ((Map)WIDGET_VALID.get(pluginID)).put(def.getID(), (def.isValid(f) ? Boolean.TRUE : Boolean.FALSE));
	    chooser.setEnabled(!def.isDisabled());
	    return chooser;
	}else if(c.getName().equals("javax.media.j3d.Material")){
	    Object material = ApplicationPreferences.get(pluginID, def.getID());
	    MaterialChooserButton chooser = new MaterialChooserButton(material);
	    map.put(def.getID(), chooser);
	    WIDGET_IDS.put(chooser, new Entry(pluginID, def.getID()));
	    chooser.addChangeListener(CHANGE_LISTENER);
	    chooser.setEnabled(!def.isDisabled());
	    return chooser;
	}else{
	    throw new UnsupportedOperationException();
	}
    }

    /**
     * Pairs a plugin id with a setting id. WIDGET_IDS maps each editor component, and each text
     * field's Document, to one of these so a listener can fetch the matching definition.
     */
    private static class Entry {
	public String PLUGIN;
	public String ID;

	public Entry(String pluginID, String id){
	    PLUGIN = pluginID;
	    ID = id;
	}
    }

    /**
     * A button painted in the preference colour. Clicking it opens a modal colour chooser, and the
     * choice is applied and announced to change listeners only when it differs from the current
     * background.
     */
    private static class ColorChooserButton extends JButton {
	public ColorChooserButton(Color color){
	    setBackground(color);
	    addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent e){
			final ColorChooserButton button = (ColorChooserButton)e.getSource();
			final JColorChooser chooser = new JColorChooser(button.getBackground());
			JColorChooser.createDialog((Component)e.getSource(), "Choose Color", true, chooser, new ActionListener(){
				public void actionPerformed(ActionEvent e){
				    Color c = button.getBackground();
				    if(c.equals(chooser.getColor())){
					return;
				    }
				    button.setBackground(chooser.getColor());
                                    ChangeListener[] listeners = button.getChangeListeners();
                                    ChangeEvent event = new ChangeEvent(button);
                                    // Listeners are called from the last added to the first, the
                                    // same order Swing's own event firing uses.
                                    for(int i = listeners.length-1; i >= 0; --i){
                                        listeners[i].stateChanged(event);
                                    }
				}
			    }, null).setVisible(true);
		    }
		});
	}

	/**
	 * Height is fixed at 16 pixels in all three sizes while the width comes from JButton, so in
	 * WeightedGridLayout this cell is 16 pixels tall unless another cell in its row is taller.
	 */
	public Dimension getPreferredSize(){
	    return new Dimension((int)super.getPreferredSize().getWidth(), 16);
	}

	public Dimension getMinimumSize(){
	    return new Dimension((int)super.getMinimumSize().getWidth(), 16);
	}

	public Dimension getMaximumSize(){
	    return new Dimension((int)super.getMaximumSize().getWidth(), 16);
	}

	/**
	 * Rollover and press changes of the button model only repaint; listeners hear of a chosen
	 * colour only.
	 */
	protected ChangeListener createChangeListener(){
	    return new ChangeListener(){
		    public void stateChanged(ChangeEvent e){
			repaint();
		    }
		};
	}
    }

    /**
     * A button showing a material as five colour stripes. Clicking it opens
     * MaterialPropertiesDialog on the current material. On OK it takes the dialog's material,
     * rereads the stripe colours and fires a state change so that CHANGE_LISTENER marks the
     * setting.
     */
    public static class MaterialChooserButton extends JButton {

        // the javax.media.j3d.Material object being edited
        private Object __material;

        /**
         * Stripe colours in paint order: ambient, emissive, diffuse, specular and a grey standing
         * for shininess; they stay null until init first succeeds.
         */
        private Color[] __colors = new Color[5];

        /** @param material The material object in the j3d.Materials (and vecmath.color3f) packages
        */
        public MaterialChooserButton(Object material){
            __material = material;
            init();
            addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        final MaterialPropertiesDialog widget =
                            new MaterialPropertiesDialog(__material);
                        int result = ApplicationDialog.instance("Change Material", widget, ApplicationDialog.BUTTONS_OK_CANCEL);
                        if(result == ApplicationDialog.OK_OPTION){
                            __material = widget.getMaterial();
                            init();
                            fireStateChanged();
                            repaint();
                        }
                    }
                });
        }

        /**
         * Replaces the material and repaints without firing a change event, unlike a choice made
         * through the dialog.
         */
        public void setMaterial(Object material){
            __material = material;
            init();
            repaint();
        }

        public Object getMaterial(){
            return __material;
        }

        /**
         * Rollover and press changes of the button model only repaint; listeners hear of a chosen
         * material only.
         */
        protected ChangeListener createChangeListener(){
            return new ChangeListener(){
                    public void stateChanged(ChangeEvent e){
                        repaint();
                    }
                };
        }

        /**
         * Reads the material's colours through reflection, reusing one Color3f as the output
         * buffer for each getter. Each result is converted to a java.awt.Color with get before the
         * next getter overwrites it. On a reflection failure the stack trace is printed and
         * __colors keeps all its previous contents, since the array is written only after all five
         * reads.
         */
        private void init(){
            try{
                Method m = Class.forName("javax.vecmath.Color3f").getMethod("get", null);
                Object c3f = Class.forName("javax.vecmath.Color3f").newInstance();
                __material.getClass().getMethod("getAmbientColor", new Class[]{c3f.getClass()}).invoke(__material, new Object[]{c3f});
                Color amb = (Color)m.invoke(c3f, new Object[]{});
                __material.getClass().getMethod("getEmissiveColor", new Class[]{c3f.getClass()}).invoke(__material, new Object[]{c3f});
                Color emi = (Color)m.invoke(c3f, new Object[]{});
                __material.getClass().getMethod("getDiffuseColor", new Class[]{c3f.getClass()}).invoke(__material, new Object[]{c3f});
                Color dif = (Color)m.invoke(c3f, new Object[]{});
                __material.getClass().getMethod("getSpecularColor", new Class[]{c3f.getClass()}).invoke(__material, new Object[]{c3f});
                Color spe = (Color)m.invoke(c3f, new Object[]{});
                Float shininess = (Float)__material.getClass().getMethod("getShininess", null).invoke(__material, null);
                // Shininess becomes a grey level of twice its integer part, e.g. 64 gives (128,
                // 128, 128), capped at 255 because Color requires each component in 0..255.
                int grey = Math.min(255, 2 * shininess.intValue());
                Color shi = new Color(grey, grey, grey);
                __colors[0] = amb;
                __colors[1] = emi;
                __colors[2] = dif;
                __colors[3] = spe;
                __colors[4] = shi;
            }catch(ClassNotFoundException ex){
                ex.printStackTrace();
            }catch(NoSuchMethodException ex){
                ex.printStackTrace();
            }catch(IllegalAccessException ex){
                ex.printStackTrace();
            }catch(InstantiationException ex){
                ex.printStackTrace();
            }catch(InvocationTargetException ex){
                ex.printStackTrace();
            }
        }

        /**
         * Fills five equal vertical stripes of width w/5 across the full height. For example, a
         * 103-pixel-wide button gets 20-pixel stripes ending at x = 100, and this method does not
         * fill the last 3 pixels.
         */
        public void paintComponent(Graphics g){
            int w = getWidth();
            int h = getHeight();
            int div = w/5;
            for(int i = 0; i < 5; i++){
                g.setColor(__colors[i]);
                g.fillRect(i * div, 0, div, h);
            }
        }

    }

    /**
     * Lays out rows of three components. Each of the first two columns is as wide as the widest
     * minimum width in that column, and every cell gets its minimum size. The third cell takes the
     * remaining width up to its maximum width. Sizes are cached and recomputed only while
     * __recalculate is set.
     */
    private static class WeightedGridLayout implements LayoutManager {

	private final static int PAD = 2; // constant padding

	private boolean __recalculate = true;
	private Dimension __prefDim = null;
	private Dimension __minDim = null;
	/**
	 * Widths of the first two columns, filled by recalculate and read by layoutContainer, so a
	 * size query has to come before the first layout.
	 */
	private int[] __widths = new int[2];

	public void addLayoutComponent(String name, Component comp){
	    __recalculate = true;
	}

	public void removeLayoutComponent(Component comp){
	    __recalculate = true;
	}

	public Dimension preferredLayoutSize(Container parent){
	    if(__recalculate) recalculate(parent);
	    // A copy is returned so callers cannot alter the cached size.
	    return new Dimension(__prefDim);
	}

	public Dimension minimumLayoutSize(Container parent){
	    if(__recalculate) recalculate(parent);
	    return new Dimension(__minDim);
	}

	/**
	 * Computes the cached sizes from the triplets; a component count not divisible by three
	 * throws. In each row the first two cells contribute only minimum widths, even to the
	 * preferred width, while the third contributes both its minimum and its preferred width.
	 * Widths are the largest row total plus 8, and the height is 2 plus, for each row, its tallest
	 * minimum height plus 2. For example, one row holding a 16x16 icon, a 60x14 label and a field
	 * with minimum width 10, preferred width 100 and height 20 gives 184x24 preferred and 94x24
	 * minimum.
	 */
	public void recalculate(Container parent){
	    Component[] comps = parent.getComponents();
	    if(comps.length % 3 != 0){
		throw new RuntimeException("PreferencesWidget.WeightedGridLayout requires triplet component count.");
	    }
	    int prefw = 0;
	    int minw = 0;
	    int minh = 2;
	    for(int i = 0; i < comps.length; i += 3){
		int[] tprefw = {0, 0, 0};
		int[] tminw = {0, 0, 0};
		int tminh = 0;
		for(int j = 0; j < 2; j++){
		    int thisminw = (int)comps[i+j].getMinimumSize().getWidth();
		    int thisminh = (int)comps[i+j].getMinimumSize().getHeight();
		    tprefw[j] = Math.max(thisminw, tprefw[j]); // preferredWidth = minimal width
		    tminw[j] = Math.max(thisminw, tminw[j]);
		    tminh = Math.max(thisminh, tminh);
		}
		for(int j = 0; j < 2; j++){
		    // The first row overwrites the shared column widths and later rows only widen them, so
		    // widths from an earlier pass do not carry over.
		    __widths[j] = (i == 0) ? tminw[j] : Math.max(__widths[j], tminw[j]);
		}
		int thisminw = (int)comps[i+2].getMinimumSize().getWidth();
		int thisprefw = (int)comps[i+2].getPreferredSize().getWidth();
		int thisminh = (int)comps[i+2].getMinimumSize().getHeight();
		if(thisminw > tminw[2]){
		    tminw[2] = thisminw;
		}
		if(thisprefw > tprefw[2]){
		    tprefw[2] = thisprefw;
		}
		if(thisminh > tminh){
		    tminh = thisminh;
		}
		int totalprefw = tprefw[0] + tprefw[1] + tprefw[2];
		int totalminw = tminw[0] + tminw[1] + tminw[2];
		prefw = Math.max(totalprefw, prefw);
		minw = Math.max(totalminw, minw);
		minh += tminh + 2; // add constant padding to ensure space under triplet
	    }
	    minw += 8;
	    prefw += 8;
	    __prefDim = new Dimension(prefw, minh);
	    __minDim = new Dimension(minw, minh);
	    __recalculate = false;
	}

	/**
	 * Places rows starting at y = 2, advancing by each row's tallest minimum height plus 2. Every
	 * cell is vertically centred in its row and shifted down 2 more. Column 0 starts at x = 2,
	 * column 1 at __widths[0] + 4 and column 2 at __widths[0] + __widths[1] + 6.
	 */
	public void layoutContainer(Container parent){
	    Rectangle bounds = parent.getBounds();
	    Component[] comps = parent.getComponents();
	    int y = 2;
	    for(int i = 0; i < comps.length; i += 3){
		// establish row maximum height
		int x = 0;
		int h = 0;
		for(int j = 0; j < 3; j++){
		    int th = (int)comps[i+j].getMinimumSize().getHeight();
		    if(th > h){
			h = th;
		    }
		}
		// layout first two components
		for(int j = 0; j < 2; j++){
		    int th = (int)comps[i+j].getMinimumSize().getHeight();
		    Rectangle r = new Rectangle(((j == 0 ? 0 : __widths[0]) + (j + 1) * 2), y + (h - th) / 2 + 2, (int)comps[i+j].getMinimumSize().getWidth(), (int)comps[i+j].getMinimumSize().getHeight());
		    comps[i+j].setBounds(r);
		}
		// layout third component 
		int th = (int)comps[i+2].getMinimumSize().getHeight();
		// The third cell gets the parent width minus both column widths and 8, capped at its
		// maximum width. For example, a 300-pixel parent with columns of 16 and 60 gives it 216
		// pixels starting at x = 82.
		int tw = (int)bounds.getWidth() - __widths[0] - __widths[1] - 8;
		if((int)comps[i+2].getMaximumSize().getWidth() < tw){
		    tw = (int)comps[i+2].getMaximumSize().getWidth();
		}
		Rectangle r = new Rectangle(__widths[0] + __widths[1] + 6, y + (h - th) / 2 + 2, tw, th);
		comps[i+2].setBounds(r);
		// jump to next row
		y += h + 2;
	    }
	}
    }

}
