/*
 * Flattens a TreeModel into a one-column table whose rows are slash-joined string paths from the
 * root in depth-first preorder, each paired with its TreePath. Calling set and each tree event
 * rebuild all rows from the root and fire a full table change. In LEAF_NODES_ONLY mode only leaves
 * become rows, though the walk still visits every node.
 */
package ca.talralix.discoveryspace.gui;

import java.util.ArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * By default, converts an existing tree model to be listed as rows, where each row path is specified with the tree path.
 */
public class TreeModelToTableModelConvertor extends AbstractTableModel implements TreeModelListener {
    public static final String PATH_SEP = "/";

    public static final int ALL_NODES = 0;
    public static final int LEAF_NODES_ONLY = 1;

    /**
     * Read during each rebuild; setSelectionMode alone does not rebuild the existing rows.
     */
    private int selectionMode;
    private TreeModel tmodel;
    private PathDataMap pdm;

    public TreeModelToTableModelConvertor() {
        this(ALL_NODES);
    }

    public TreeModelToTableModelConvertor(int selectMode) {
        selectionMode = selectMode;
        pdm = new PathDataMap();
    }

    public TreeModelToTableModelConvertor(TreeModel tm) {
        this();
        set(tm);
    }

    public TreeModelToTableModelConvertor(TreeModel tm, int selectMode) {
        this(selectMode);
        set(tm);
    }

    /**
     * Replaces the tree model and rebuilds the rows from it.
     */
    public void set(TreeModel tm) {
        // The model must be non-null because the rebuild reads its root at once.
        tmodel = tm;
        updatePathData();
    }

    public void setSelectionMode(int constant) {
        selectionMode = constant;
    }

    public void treeStructureChanged(TreeModelEvent tme) {
        updatePathData();
    }

    public void treeNodesRemoved(TreeModelEvent tme) {
        updatePathData();
    }

    public void treeNodesInserted(TreeModelEvent tme) {
        updatePathData();
    }

    public void treeNodesChanged(TreeModelEvent tme) {
        updatePathData();
    }

    public int getRowCount() {
        return pdm.size();
    }

    public int getColumnCount() {
        return 1;
    }

    /**
     * The column index is ignored; every cell is its row's string path.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        return pdm.getPathAt(rowIndex);
    }

    public TreePath getTreePathAt(int rowIndex) {
        return pdm.getTreePathAt(rowIndex);
    }

    /**
     * Returns -1 when the path is not a row, for example a non-leaf in LEAF_NODES_ONLY mode.
     */
    public int indexOf(TreePath tp) {
        return pdm.indexOf(tp);
    }

    private void updatePathData() {
        pdm.clear();
        Object root = tmodel.getRoot();
        // Starts from an empty prefix and empty path, so the root row reads the separator followed
        // by the root's text.
        getPaths(new String(), new Object[]{}, root);
        fireTableDataChanged();
    }

    private void getPaths(String basepath, Object[] baseTreePath, Object node) {
        // A root "A" with a child "B" gives the rows "/A" and "/A/B"; node text comes from
        // toString.
        String path = new StringBuffer().append(basepath).append(PATH_SEP).append(node.toString()).toString();
        
        //composite path...
        Object[] treePath = new Object[baseTreePath.length + 1];
        for(int i=0;i<baseTreePath.length;i++) {
            treePath[i] = baseTreePath[i];
        }
        treePath[treePath.length - 1] = node;
        
        if( LEAF_NODES_ONLY == selectionMode ) {
            if( tmodel.isLeaf(node))
                pdm.add(path, new TreePath(treePath));
        } else {
            pdm.add(path, new TreePath(treePath));
        }


        //recurse down
        final int cc = tmodel.getChildCount(node);
        // Children are visited in model order after their parent, so rows come out in preorder.
        for(int i=0;i<cc;i++) {
            Object o = tmodel.getChild(node, i);
            getPaths(path, treePath, o);
        }
    }

    /**
     * Parallel lists of string paths and their tree paths.
     */
    public class PathDataMap {
        /**
         * paths and treePaths stay index-aligned because only add and clear change them, always
         * together.
         */
        private ArrayList paths = new ArrayList();
        private ArrayList treePaths = new ArrayList();

        public int size() {
            return paths.size();
        }

        public void clear() {
            paths.clear();
            treePaths.clear();
        }

        public void add(Object path, TreePath tp) {
            paths.add(path);
            treePaths.add(tp);
        }

        public Object getPathAt(int i) {
            return paths.get(i);
        }

        public TreePath getTreePathAt(int i) {
            return (TreePath) treePaths.get(i);
        }

        public int indexOf(TreePath tp) {
            return treePaths.indexOf(tp);
        }
    }
}
