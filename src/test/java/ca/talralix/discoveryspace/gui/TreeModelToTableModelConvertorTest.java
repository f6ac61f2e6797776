/*
 * Checks that TreeModelToTableModelConvertor, once registered as a listener of a tree model, turns
 * one node insertion into exactly one table-change event, and that it shows the new node as a row
 * whose first column is its slash-separated path.
 */
package ca.talralix.discoveryspace.gui;

import static org.junit.Assert.assertEquals;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.Test;

public class TreeModelToTableModelConvertorTest {

    /** A node added to the tree is a new row, and the table showing the rows is told. */
    @Test
    public void treeChangesReachTheTable() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("r");
        DefaultTreeModel tree = new DefaultTreeModel(root);
        TreeModelToTableModelConvertor rows = new TreeModelToTableModelConvertor(tree);
        // The convertor hears tree changes only after this registration; without it the change
        // count would stay 0.
        tree.addTreeModelListener(rows);
        final int[] changes = {0};
        rows.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                changes[0]++;
            }
        });
        tree.insertNodeInto(new DefaultMutableTreeNode("a"), root, 0);
        assertEquals(1, changes[0]);
        // The inserted child is read at row 1, and its first column joins the names from the root
        // down: "r" then "a".
        assertEquals("/r/a", rows.getValueAt(1, 0));
    }
}
