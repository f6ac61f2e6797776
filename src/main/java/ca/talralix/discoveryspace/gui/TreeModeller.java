package ca.talralix.discoveryspace.gui;

import javax.swing.tree.TreeModel;

/**
 * Interface designed to modelling.
 * <p>TreeModeling in a standard form.
 * This does not cover editable tree models and does not guarantee a
 * non-static model.
 */
public interface TreeModeller {
	/**
	 * Creates a new TreeModel from the (@param data).
     */
	public TreeModel createModel(Object data);
}
