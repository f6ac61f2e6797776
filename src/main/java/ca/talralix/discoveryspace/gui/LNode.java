/*
 * Builds a tree of menu nodes that follows the BiologicalData class hierarchy, with each link
 * definition hung under the data class it links to, and turns the tree into Swing menus. Nodes are
 * cached in one static map keyed by either a link definition or a data class, so each factory call
 * for a known key returns the same node until clear() empties the map. Creating a node also finds
 * or creates its parent, walking past hidden superclasses, and adds itself to that parent's
 * children. generate() then recurses down from a node, making a menu item per link definition and
 * a submenu per data class.
 */
package ca.talralix.discoveryspace.gui;

import ca.talralix.kdom.BiologicalContainer;
import ca.talralix.kdom.BiologicalData;
import ca.talralix.kdom.BiologicalGUIComponentDefinition;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.kdom.BiologicalLinkDefinition;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

class LNode {
    
    public static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(LNode.class.getName());
    
    /**
     * Shared by both factories and emptied only by clear(), so nodes and their child lists live on
     * across menu builds until it is called.
     */
    private static final Map INSTANCES = new HashMap();
    /**
     * A node sets exactly one of DEFINITION and DATACLASS, and generate() picks its branch by
     * testing DEFINITION for null.
     */
    public BiologicalLinkDefinition DEFINITION;
    public Class DATACLASS;
    public ArrayList CHILDREN = new ArrayList();
    
    private LNode(final BiologicalLinkDefinition def) {
        this.DEFINITION = def;
        // Registering here means a later instance() call for the same key returns this node and
        // does not add it to its parent a second time.
        INSTANCES.put(def,this);
    }
    
    private LNode(final Class dataclass) {
        if(!BiologicalData.class.isAssignableFrom(dataclass)) throw new IllegalArgumentException();
        this.DATACLASS = dataclass;
        INSTANCES.put(dataclass,this);
    }
    
    /**
     * The cache key is the definition alone, so anchor only affects where the node is placed the
     * first time it is created.
     */
    public static final LNode instance(final BiologicalLinkDefinition def, final Class anchor) {
        LNode n = (LNode)INSTANCES.get(def);
        if(n==null) {
            n = new LNode(def);
            Class c = def.getLinkedClass(anchor);
            // skip over hidden superclasses
            while(BiologicalContainer.isHidden(c)) c = c.getSuperclass();
            // If the class reached is not a BiologicalData type, the link node gets no parent and
            // is reachable only by its definition.
            if(BiologicalData.class.isAssignableFrom(c)) {
                LNode node = (LNode)INSTANCES.get(c);
                // Recursion into instance(Class) builds the whole ancestor chain, stopping at the
                // first superclass outside BiologicalData.
                if(node==null) node = instance(c);
                node.addChild(n);
            }
        }
        return n;
    }
    
    public static final LNode instance(final Class dataclass) {
        LNode n = (LNode)INSTANCES.get(dataclass);
        if(n==null) {
            n = new LNode(dataclass);
            Class c = dataclass.getSuperclass();
            // skip over hidden superclasses
            while(BiologicalContainer.isHidden(c)) c = c.getSuperclass();
            // now we have the real superclass
            if(BiologicalData.class.isAssignableFrom(c)) {
                LNode node = (LNode)INSTANCES.get(c);
                if(node==null) node = instance(c);
                node.addChild(n);
            }
        }
        return n;
    }
    
    public void addChild(final LNode n) { this.CHILDREN.add(n); }
    
    /**
     * Shallow copy: callers can change the returned list without touching this node's children,
     * but the nodes themselves are shared.
     */
    public Collection getChildren() { return (Collection)CHILDREN.clone(); }
    
    /**
     * Direct children come first, then each child's descendants in turn, so children A, B, with A
     * holding A1, give [A, B, A1].
     */
    public Collection getAllChildren() {
        ArrayList list = new ArrayList();
        list.addAll(CHILDREN);
        Iterator iter = CHILDREN.iterator();
        while(iter.hasNext()) list.addAll(((LNode)iter.next()).getAllChildren());
        return list;
    }
    
    /**
     * Searches descendants only, never this node, and matches by identity.
     */
    public LNode find(final BiologicalLinkDefinition source) {
        Iterator iter = getAllChildren().iterator();
        while(iter.hasNext()) {
            LNode n = (LNode)iter.next();
            if(n.DEFINITION!=null&&n.DEFINITION==source) return n;
        }
        return null;
    }
    
    public LNode find(final Class dataclass) {
        Iterator iter = getAllChildren().iterator();
        while(iter.hasNext()) {
            LNode n = (LNode)iter.next();
            if(n.DATACLASS==dataclass) return n;
        }
        return null;
    }
    
    public static final void clear() { INSTANCES.clear(); }
    
    public JMenuItem generate(final Class anchor, final ActionListener al) {
        if(DEFINITION!=null) {
            // One GUI component gives a plain item; several give a submenu with one item per
            // component.
            if(DEFINITION.getGUIComponentDefinitions().length==1) {
                JMenuItem jMenuItem = new LinkMenuItem(anchor,DEFINITION);
                jMenuItem.addActionListener(al);
                return jMenuItem;
            }
            BiologicalGUIComponentDefinition[] defs = DEFINITION.getGUIComponentDefinitions();
            String text = (new StringBuffer()).append(BiologicalData.identity(DEFINITION.getLinkedClass(anchor))).append(" (").append(BiologicalLink.getDummyData(DEFINITION.getLinkClass()).identity()).append(") ").append(DEFINITION.getDescription()).toString();
            JMenu jMenu = new JMenu(text);
            for(int i=0; i<defs.length; i++) {
                JMenuItem item = new LinkMenuItem(anchor,DEFINITION,defs[i]);
                item.addActionListener(al);
                jMenu.add(item);
            }
            return jMenu;
        }
        // A non-leaf class with no children yields null, which the parent loop below drops.
        if(CHILDREN.size()==0&&!BiologicalData.isLeaf(DATACLASS)) return null;
        // Skip over intermediate classes with no other menu items
        if(CHILDREN.size()==1) return ((LNode)CHILDREN.iterator().next()).generate(anchor,al);
        BiologicalData data = BiologicalData.getDummyData(DATACLASS);
        JMenu jMenu = new JMenu(data.identity());
        jMenu.setIcon((Icon)data.getResource("RESOURCE_ICON16"));
        Iterator iter = CHILDREN.iterator();
        while(iter.hasNext()) {
            LNode child = (LNode)iter.next();
            JMenuItem item = child.generate(anchor,al);
            if(item!=null) jMenu.add(item);
        }
        return jMenu;
    }

    public final static class LinkMenuItem extends JMenuItem {
        
        public BiologicalLinkDefinition DEFINITION;
        public BiologicalGUIComponentDefinition GUI;
        /**
         * Set only by the two-argument constructor; init() reads it to choose the label.
         */
        private boolean SINGLETON = false;
        
        public LinkMenuItem(final Class anchor, final BiologicalLinkDefinition def) {
            this.DEFINITION = def;
            this.GUI = BiologicalGUIComponentDefinition.DEFAULT_SUMMARY;
            this.SINGLETON = true;
            init(anchor);
        }
        
        public LinkMenuItem(final Class anchor, final BiologicalLinkDefinition def, final BiologicalGUIComponentDefinition gui) {
            this.DEFINITION = def;
            this.GUI = gui;
            init(anchor);
        }
        
        private void init(final Class anchor) {
            // The three-argument constructor given DEFAULT_SUMMARY still gets the ID label and
            // tooltip, because SINGLETON stays false.
            if(GUI.equals(BiologicalGUIComponentDefinition.DEFAULT_SUMMARY)&&SINGLETON) {
                String text = (new StringBuffer()).append(BiologicalData.identity(DEFINITION.getLinkedClass(anchor))).append(" (").append(BiologicalLink.getDummyData(DEFINITION.getLinkClass()).identity()).append(") ").append(DEFINITION.getDescription()).toString();
                setText(text);
            } else {
                setText(GUI.getDefinitionID());
                setToolTipText(GUI.getDefinitionDescription());
            }
            Icon icon = (Icon)BiologicalData.getResource(DEFINITION.getLinkedClass(anchor),"RESOURCE_ICON16");
            setIcon(icon);
        }
        
    }
    
}
