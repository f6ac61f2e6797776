/*
 * Keeps a path of table models (modelList) with a movable current model, and one background
 * Executor thread that runs queued context functions one at a time in FIFO order. Dropping a data
 * set queues three steps: import the records into a record model, attach each record's directly
 * associated terms through the linker, then relate every record to all ancestors of those terms.
 * Each ExposedFunction that getApplicableFunctions offers for the current model's row class builds
 * a new model from the current selection, selects all of its rows and pushes it with
 * setCurrentModel. Term peers are shared through an accession cache that clones also use.
 * Percentages come from scoreTerms, measured against the nearest record model at or before the
 * current one.
 */
package ca.talralix.discoveryspace.go;

import ca.talralix.kdom.BiologicalDataSet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * GOContext describes a set of variables (objects) that get manipulated across
 * a well defined model-space. The operations that modify model-space constitute the context.
 * A single contained object is the 'selection' of the context, which is marked by highlighting
 * in the current model. When a context operation executes, the selection is the object that  
 * gets automatically manipulated. The contents of the non-selected part of the current model
 * are assumed to be derivative of the basis set of all objects in the current context at the
 * time that the current model became current.<p>
 * The current model is set by tracing a direct path backwards from the current model until
 * a model of type ObjectPeer is found. The basis set becomes the set operated on by context
 * functions.
 */
public class GOContext implements Cloneable{
  public static final Logger logger = Logger.getLogger(GOContext.class.getName());

  /**
   * Ids passed as the ActionEvent id to listeners: BUSY when a function is queued, READY when the
   * queue is found empty or an import finishes, and STATUS with a progress text as the command
   * string.
   */
  public static final int READY = 0;
  public static final int BUSY = 1;
  public static final int STATUS = 2;

  /**
   * Source of Term objects by accession, queried by getTermPeer only on a cache miss.
   */
  private GOStore store;
  /**
   * Turns dropped data sets into ObjectPeers and lists the term accessions a record references.
   */
  private GOLinker linker;
  /**
   * Single worker thread, so functions queued from any thread run strictly in the order they were
   * queued.
   */
  private Executor executor;
  /**
   * Accession to TermPeer map, holding null for accessions the store did not find so they are not
   * looked up again. The clone constructor receives this same map, so a context and its clones see
   * the same TermPeer instances and their associations.
   */
  private Map cache;
  /**
   * Null until the first model is pushed; otherwise expected to be an element of modelList.
   */
  private GOTableModel currentModel;
  /**
   * Ordered path of models. Backwards and Forwards move along it, and pushing a model drops every
   * model after the current one.
   */
  private LinkedList modelList;
  private Vector listeners;
  private ExposedFunction[] exposedFunctions;

  /**
   * Column layouts picked by result type: record rows, scored term rows, and record-to-term pair
   * rows.
   */
  private GOColumnModel itemColumnModel;
  private GOColumnModel termColumnModel;
  private GOColumnModel linkColumnModel;

  /**
   * The executor is started here, so functions can be queued as soon as construction returns. It
   * is a daemon thread and will not keep the JVM running.
   */
  public GOContext(GOStore st, GOLinker gtl) {
    store = st;
    linker = gtl;
    listeners = new Vector();
    executor = new Executor();
    executor.start();
    modelList = new LinkedList();
    cache = Collections.synchronizedMap(new HashMap());
    exposedFunctions = buildExposedFunctions();
    itemColumnModel = new ObjectPeerColumnModel();
    termColumnModel = new TermScoreColumnModel();
    linkColumnModel = new ObjectToTermColumnModel();
  }

  /**
   * Used only by clone. Store, linker and cache are reused, but listeners and the executor thread
   * are new, so the clone's functions never queue behind the original's.
   */
  private GOContext(GOStore store, GOLinker linker, Map cache, GOTableModel currentModel, LinkedList modelList) {
    this.store = store;
    this.linker = linker;
    this.cache = cache;
    this.currentModel = currentModel;
    this.modelList = modelList;
    listeners = new Vector();
    executor = new Executor();
    executor.start();
    exposedFunctions = buildExposedFunctions();
    itemColumnModel = new ObjectPeerColumnModel();
    termColumnModel = new TermScoreColumnModel();
    linkColumnModel = new ObjectToTermColumnModel();
  }

  public String getStatusMessage() {
    return null;
  }

  public GOTableModel getCurrentModel() {
    return currentModel;
  }

  /**
   * Offers each exposed function whose isApplicable accepts the current model's row class. For
   * example, a model of TermScore rows yields only the term functions. RetainSelected and
   * RemoveSelected are not in exposedFunctions, so they never appear here. An empty array is
   * returned when there is no current model.
   */
  public Function[] getApplicableFunctions() {
    if (null != currentModel) {
      Class c = currentModel.getRowClass();
      Vector vec = new Vector();
      if (null != currentModel) {
        for (int i = 0; i < exposedFunctions.length; i++) {
          if (exposedFunctions[i].isApplicable(c)) {
            vec.add(exposedFunctions[i]);
          }
        }
      }
      return (Function[]) vec.toArray(new Function[vec.size()]);
    }
    return new Function[0];
  }

  /**
   * These only queue work and return at once; getCurrentModel called straight afterwards may still
   * return the previous model.
   */
  public void forwards() {
    executor.executeFunction(new Forwards());
  }

  public void backwards() {
    executor.executeFunction(new Backwards());
  }

  public void retainSelected() {
    executor.executeFunction(new RetainSelected());
  }

  public void removeSelected() {
    executor.executeFunction(new RemoveSelected());
  }

  /**
   * The order matters. BuildAssociations and BuildRelationships find records by walking back from
   * the current model, which ImportItems has just pushed. Relationships are built from each
   * record's term peers, which BuildAssociations adds first. Holding this context's lock keeps the
   * triples of two concurrent drops from interleaving.
   */
  public synchronized void dropObjects(BiologicalDataSet bds) {
    executor.executeFunction(new ImportItems(bds));
    executor.executeFunction(new BuildAssociations());
    executor.executeFunction(new BuildRelationships());
  }

  public void addActionListener(ActionListener al) {
    listeners.add(al);
  }

  /**
   * Each model is copied with its own clone, and the copy of the model equal to currentModel
   * becomes the clone's current model; if none is equal, the clone starts with no current model.
   */
  public Object clone() {
    LinkedList ll = new LinkedList();
    GOTableModel newCurrentModel = null;
    Iterator it = modelList.iterator();
    while (it.hasNext()) {
      GOTableModel rm = (GOTableModel) it.next();
      GOTableModel clrm = (GOTableModel) rm.clone();
      if (rm.equals(currentModel)) {
        newCurrentModel = clrm;
      }
      ll.add(clrm);
    }
    return new GOContext(store, linker, cache, newCurrentModel, ll);
  }

  /**
   * Listeners are called synchronously on the firing thread, which for queued functions is the
   * executor thread.
   */
  private void fireEvent(ActionEvent ae) {
    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      ActionListener al = (ActionListener) it.next();
      al.actionPerformed(ae);
    }
  }

  /**
   * Casts every element, so a non-ObjectPeer element throws ClassCastException.
   */
  private static ObjectPeer[] toObjectPeerArray(Object[] os) {
    ObjectPeer[] ops = new ObjectPeer[os.length];
    for (int i = 0; i < os.length; i++) {
      ops[i] = (ObjectPeer) os[i];
    }
    return ops;
  }

  /**
   * Truncates then appends. With list [A,B,C] and current B (index 1), C is removed until the size
   * is 2, giving [A,B,nm]. If currentModel is not in the list, index is -1 and the loop empties
   * the list before nm is added.
   */
  private void setCurrentModel(GOTableModel nm) {
    synchronized (modelList) {
      if (!modelList.isEmpty()) {
        int index = modelList.indexOf(currentModel);
        while (index + 1 != modelList.size()) {
          modelList.removeLast();
        }
      }
      modelList.add(nm);
      currentModel = nm;
    }
  }

  /**
   * Walks back from the current model to the nearest model whose rows are ObjectPeer and returns
   * that model's selected rows. If the current model itself holds records, its own selection is
   * returned. An empty array results when no such model exists or the current model is not in the
   * list (index -1 skips the loop).
   */
  private ObjectPeer[] getLastSelectedObjectPeers() {
    synchronized (modelList) {
      if (!modelList.isEmpty()) {
        int index = modelList.indexOf(currentModel);
        for (int i = index; i >= 0; i--) {
          GOTableModel rbtm = (GOTableModel) modelList.get(i);
          if (ObjectPeer.class.equals(rbtm.getRowClass())) {
            Object[] os = rbtm.getSelectedContents();
            ObjectPeer[] ops = new ObjectPeer[os.length];
            for (int j = 0; j < os.length; j++) {
              ops[j] = (ObjectPeer) os[j];
            }
            return ops;
          }
        }
      }
    }
    return new ObjectPeer[0];
  }

  /**
   * The order added here is the order getApplicableFunctions returns them in. Each instance is an
   * inner object bound to this context.
   */
  private ExposedFunction[] buildExposedFunctions() {
    Vector v = new Vector();
    v.add(new ShowAssociatedItems());
    v.add(new ShowRelatedItems());
    v.add(new ShowAssociatedTerms());
    v.add(new ShowRelatedTerms());
    v.add(new ShowParentTerms());
    v.add(new ShowAncestorTermsExclusive());
    v.add(new ShowAncestorTermsInclusive());
    v.add(new ShowRelatedChildTerms());
    v.add(new ShowChildTerms());
    v.add(new ShowUnrelatedItems());
    v.add(new ShowUnassociatedItems());
    v.add(new ShowItemsWithAssociations());
    v.add(new ShowItemsWithoutAssociations());
    v.add(new ShowIsAAncestorTerms());
    v.add(new ShowPartOfAncestorTerms());
    v.add(new ShowAssociatedTermProjection());
    return (ExposedFunction[])v.toArray(new ExposedFunction[v.size()]);
  }

  /**
   * max is the summed quantity of all given records. For each term, assoc sums the quantities of
   * given records among its direct associations, and total those among its related records, both
   * as percentages of max. Example: quantities 2, 3 and 5 give max 10. A term associated with the
   * first record and related to the first two scores assoc 20 and total 50. Objects not among the
   * given records add nothing.
   */
  private TermScore[] scoreTerms(ObjectPeer[] ops, Iterator termPeers) {
    double max = 0;
    for (int i = 0; i < ops.length; i++) {
      max += ops[i].getQuantity();
    }

    Vector vec = new Vector();
    while (termPeers.hasNext()) {
      TermPeer tp = (TermPeer) termPeers.next();
      double assoc = 0;
      double total = 0;
      Iterator it = tp.getAssociated();
      while (it.hasNext()) {
        Object o = it.next();
        for (int j = 0; j < ops.length; j++) {
          if (ops[j].equals(o)) {
            assoc += ops[j].getQuantity();
            break;
          }
        }
      }
      it = tp.getRelated();
      while (it.hasNext()) {
        Object o = it.next();
        for (int j = 0; j < ops.length; j++) {
          if (ops[j].equals(o)) {
            total += ops[j].getQuantity();
            break;
          }
        }
      }
      assoc = 100*assoc/max;
      total = 100*total/max;
      vec.add(new TermScore(tp, new Double(assoc), new Double(total)));
    }
    return (TermScore[]) vec.toArray(new TermScore[vec.size()]);
  }

  /**
   * Check and fill happen under the cache's lock, so concurrent callers get one TermPeer instance
   * per accession, and associations added to it accumulate in one place. containsKey tells a
   * cached null (unknown accession) from an absent entry. If the store throws, nothing is cached
   * for that accession.
   */
  private TermPeer getTermPeer(String accession) throws SQLException {
    TermPeer tp = null;
    synchronized (cache) {
      if (cache.containsKey(accession)) {
        tp = (TermPeer) cache.get(accession);
      }
      else {
        Term t = store.get(accession);
        if (null == t) {
          tp = null;
        }
        else {
          tp = new TermPeer(t);
        }
        cache.put(accession, tp);
      }
    }
    return tp;
  }

  /**
   * Adds every is-a and part-of ancestor of tp, not tp itself. The contains check only avoids
   * re-adding; recursion still revisits shared ancestors, so it ends only if following parent
   * links never leads back to a term already on the path.
   */
  private void addAncestors(Set set, TermPeer tp) throws SQLException {
    String[] ids = tp.getTerm().getParentIDsIsA();
    for (int i = 0; i < ids.length; i++) {
      TermPeer t = getTermPeer(ids[i]);
      if (null != t) {
        if (!set.contains(t))
          set.add(t);
        addAncestors(set, t);
      }
    }
    ids = tp.getTerm().getParentIDsPartOf();
    for (int i = 0; i < ids.length; i++) {
      TermPeer t = getTermPeer(ids[i]);
      if (null != t) {
        if (!set.contains(t))
          set.add(t);
        addAncestors(set, t);
      }
    }
  }

  /**
   * Adds part-of parents and recurses through them. It also recurses through is-a parents without
   * adding them. Example: A is-a B and B part-of C adds C but not B.
   */
  private void addPARTOFAncestors(Set set, TermPeer tp) throws SQLException {
    String[] ids = tp.getTerm().getParentIDsPartOf();
    for (int i = 0; i < ids.length; i++) {
      TermPeer t = getTermPeer(ids[i]);
      if (null != t) {
        if (!set.contains(t))
          set.add(t);
        addPARTOFAncestors(set, t);
      }
    }
    ids = tp.getTerm().getParentIDsIsA();
    for (int i = 0; i < ids.length; i++) {
      TermPeer t = getTermPeer(ids[i]);
      if (null != t) {
        addPARTOFAncestors(set, t);
      }
    }
  }

  /**
   * Follows only is-a links, adding every is-a ancestor of tp but not tp itself.
   */
  private void addISAAncestors(Set set, TermPeer tp) throws SQLException {
    String[] ids = tp.getTerm().getParentIDsIsA();
    for (int i = 0; i < ids.length; i++) {
      TermPeer t = getTermPeer(ids[i]);
      if (null != t) {
        if (!set.contains(t))
          set.add(t);
        addISAAncestors(set, t);
      }
    }
  }

  /**
   * abstract class which allows functions to be represented as
   * actions in the GUI.
   */
  private abstract class ExposedFunction extends ContextFunction {
    /**
     * Runs on the executor thread. The new model has all rows selected so the next function acts
     * on the whole result by default. Does nothing when there is no current model.
     */
    public void execute() {
      GOTableModel rm = getCurrentModel();
      if (null != rm) {
        GOTableModel gtm = execute(rm);
        gtm.selectAll();
        setCurrentModel(gtm);
      }
    }

    /**
     * Decided from the current model's row class alone.
     */
    public abstract boolean isApplicable(Class c);

    /**
     * Must return a model, never null, because execute() calls selectAll on the result.
     */
    public abstract GOTableModel execute(GOTableModel tm);

    public String toString() {
      return getLabel();
    }
  }

  private class ShowChildTerms extends ExposedFunction {
    public String getLabel() {
      return "Show all child terms including unassociated";
    }

    public boolean isApplicable(Class c) {
      if (TermScore.class.equals(c)) {
        return true;
      }
      return false;
    }

    /**
     * Collects direct is-a and part-of children of the selected terms, looked up through
     * getTermPeer so they may be loaded from the store. Each is scored against the nearest record
     * selection and sorted by column 3. On a database error the model comes back empty with an
     * error message and is still pushed onto the path.
     */
    public GOTableModel execute(GOTableModel bg) {
      fireEvent(new ActionEvent(this, STATUS, "Gathering child terms..."));
      GOTableModel nb = new GOTableModel("Children of selected terms", termColumnModel);
      try {
        Set set = new HashSet();
        Object[] os = bg.getSelectedContents();
        for (int i = 0; i < os.length; i++) {
          TermPeer tp = ((TermScore)os[i]).getTermPeer();
          //add models of relation
          String[] pids = tp.getTerm().getChildrenIDsIsA();
          for (int j = 0; j < pids.length; j++) {
            TermPeer tp2 = getTermPeer(pids[j]);
            if (null != tp2) {
              set.add(tp2);
            }
          }
          pids = tp.getTerm().getChildrenIDsPartOf();
          for (int j = 0; j < pids.length; j++) {
            TermPeer tp2 = getTermPeer(pids[j]);
            if (null != tp2) {
              set.add(tp2);
            }
          }
        }

        ObjectPeer[] ops = getLastSelectedObjectPeers();
        TermScore[] tss = scoreTerms(ops, set.iterator());
        nb.add(tss);
        nb.sortBy(3);
        nb.setMessage(nb.size() + " child Terms found");
      }
      catch (SQLException sqle) {
        sqle.printStackTrace();
        logger.severe("SQLException occurred whilst loading all child Terms: " + sqle.getMessage());
        nb.setMessage("Database error occurred while loading all child terms. See log for details");
      }
      return nb;
    }
  }

  private class ShowRelatedChildTerms extends ExposedFunction {
    public String getLabel() {
      return "Show child terms with ancestral associations";
    }

    public boolean isApplicable(Class c) {
      if (TermScore.class.equals(c)) {
        return true;
      }
      return false;
    }

    /**
     * Reads the cache directly instead of getTermPeer, so no store query runs and only children
     * already loaded and with at least one relation are candidates. After scoring, only children
     * whose total percentage over the current record selection is above zero are kept.
     */
    public GOTableModel execute(GOTableModel bg) {
      Set set = new HashSet();
      Object[] os = bg.getSelectedContents();
      for (int i = 0; i < os.length; i++) {
        TermPeer tp = ((TermScore)os[i]).getTermPeer();
        //add models of relation
        String[] cids = tp.getTerm().getChildrenIDsIsA();
        for (int j = 0; j < cids.length; j++) {
          TermPeer tp2 = (TermPeer)cache.get(cids[j]);
          if (null != tp2) {
            if(0 != tp2.getRelationCount())
              set.add(tp2);
          }
        }
        cids = tp.getTerm().getChildrenIDsPartOf();
        for (int j = 0; j < cids.length; j++) {
          TermPeer tp2 = (TermPeer)cache.get(cids[j]);
          if (null != tp2) {
            if(0 != tp2.getRelationCount())
              set.add(tp2);
          }
        }
      }
      GOTableModel nb = new GOTableModel("Child terms of selection that have ancestral associations", termColumnModel);
      ObjectPeer[] ops = getLastSelectedObjectPeers();
      TermScore[] tss = scoreTerms(ops, set.iterator());
      for (int i = 0; i < tss.length; i++) {
        // Any child with a positive ancestral share is kept, however small. For
        // example, 0.5 is kept.
        if (tss[i].getTotalPercentage().doubleValue() > 0) {
          nb.add(tss[i]);
        }
      }
      nb.sortBy(3);
      nb.setMessage(nb.size() + " child Terms found with ancestral associations");
      return nb;
    }
  }

  private class ShowParentTerms extends ExposedFunction {
    public String getLabel() {
      return "Show parent terms";
    }

    public boolean isApplicable(Class c) {
      if (TermScore.class.equals(c)) {
        return true;
      }
      return false;
    }

    /**
     * Direct parents only, with no recursion; the selected terms themselves are not included
     * unless one is a parent of another.
     */
    public GOTableModel execute(GOTableModel bg) {
      GOTableModel nb = new GOTableModel("Parents of selected terms", termColumnModel);
      try {
        Set set = new HashSet();
        Object[] os = bg.getSelectedContents();
        for (int i = 0; i < os.length; i++) {
          TermPeer tp = ((TermScore)os[i]).getTermPeer();
          //add models of relation
          String[] pids = tp.getTerm().getParentIDsIsA();
          for (int j = 0; j < pids.length; j++) {
            TermPeer tp2 = getTermPeer(pids[j]);
            if (null != tp2) {
              set.add(tp2);
            }
          }
          pids = tp.getTerm().getParentIDsPartOf();
          for (int j = 0; j < pids.length; j++) {
            TermPeer tp2 = getTermPeer(pids[j]);
            if (null != tp2) {
              set.add(tp2);
            }
          }
        }

        ObjectPeer[] ops = getLastSelectedObjectPeers();
        TermScore[] tss = scoreTerms(ops, set.iterator());
        nb.add(tss);
        nb.sortBy(3);
        nb.setMessage(nb.size() + " parent Terms found");
      }
      catch (SQLException sqle) {
        sqle.printStackTrace();
        logger.severe("SQLException occurred whilst loading parent Terms: " + sqle.getMessage());
        nb.setMessage("Database error occurred while loading parent terms. See log for details");
      }
      return nb;
    }
  }

  private class ShowAncestorTermsInclusive extends ExposedFunction {
    public String getLabel() {
      return "Show ancestor terms (including selection)";
    }

    public boolean isApplicable(Class c) {
      if (TermScore.class.equals(c)) {
        return true;
      }
      return false;
    }

    /**
     * Each selected term is added before its ancestors, so the result always contains the
     * selection plus all is-a and part-of ancestors.
     */
    public GOTableModel execute(GOTableModel bg) {
      fireEvent(new ActionEvent(this, STATUS, "Gathering ancestor terms..."));
      GOTableModel nb = new GOTableModel("Ancestors of selected terms", termColumnModel);
      try {
        Set set = new HashSet();
        Object[] os = bg.getSelectedContents();
        for (int i = 0; i < os.length; i++) {
          TermPeer tp = ((TermScore)os[i]).getTermPeer();
          set.add(tp);
          addAncestors(set, tp);
        }

        ObjectPeer[] ops = getLastSelectedObjectPeers();
        TermScore[] tss = scoreTerms(ops, set.iterator());
        nb.add(tss);
        nb.sortBy(3);
        nb.setMessage(nb.size() + " ancestor Terms found (including selection)");
      }
      catch (SQLException sqle) {
        sqle.printStackTrace();
        logger.severe("SQLException occurred whilst loading related Terms: " + sqle.getMessage());
        nb.setMessage("Database error occurred while loading related terms. See log for details");
      }
      return nb;
    }
  }

  private class ShowAncestorTermsExclusive extends ExposedFunction {
    public String getLabel() {
      return "Show ancestor terms (excluding selection)";
    }

    public boolean isApplicable(Class c) {
      if (TermScore.class.equals(c)) {
        return true;
      }
      return false;
    }

    /**
     * Only ancestors are added, but a selected term still appears if it is an ancestor of another
     * selected term.
     */
    public GOTableModel execute(GOTableModel bg) {
      fireEvent(new ActionEvent(this, STATUS, "Gathering ancestor terms..."));
      GOTableModel nb = new GOTableModel("Ancestors of selected terms", termColumnModel);
      try {
        Set set = new HashSet();
        Object[] os = bg.getSelectedContents();
        for (int i = 0; i < os.length; i++) {
          TermPeer tp = ((TermScore)os[i]).getTermPeer();
          addAncestors(set, tp);
        }

        ObjectPeer[] ops = getLastSelectedObjectPeers();
        TermScore[] tss = scoreTerms(ops, set.iterator());
        nb.add(tss);
        nb.sortBy(3);
        nb.setMessage(nb.size() + " ancestor Terms found (excluding selection)");
      }
      catch (SQLException sqle) {
        sqle.printStackTrace();
        logger.severe("SQLException occurred whilst loading related Terms: " + sqle.getMessage());
        nb.setMessage("Database error occurred while loading related terms. See log for details");
      }
      return nb;
    }
  }

  private class ShowRelatedTerms extends ExposedFunction {
    public String getLabel() {
      return "Show terms with ancestral associations";
    }

    public boolean isApplicable(Class c) {
      if (ObjectPeer.class.equals(c)) {
        return true;
      }
      return false;
    }

    /**
     * Applies to record models. It starts from each selected record's direct terms plus all their
     * ancestors, and scores them against these same selected records rather than calling
     * getLastSelectedObjectPeers.
     */
    public GOTableModel execute(GOTableModel cb) {
      fireEvent(new ActionEvent(this, STATUS, "Gathering related terms..."));
      GOTableModel nb = new GOTableModel("Terms ancestrally associated with the selected records", termColumnModel);
      Set set = new HashSet();
      try {
        ObjectPeer[] ops = toObjectPeerArray(cb.getSelectedContents());
        for (int i = 0; i < ops.length; i++) {
          Iterator it = ops[i].getTermPeers();
          while (it.hasNext()) {
            TermPeer tp = (TermPeer)it.next();
            set.add(tp);
            addAncestors(set, tp);
          }
        }
        TermScore[] tss = scoreTerms(ops, set.iterator());
        nb.add(tss);
        nb.sortBy(3);
        nb.setMessage(nb.size() + " ancestrally associated Terms found");
      }
      catch (SQLException sqle) {
        sqle.printStackTrace();
        logger.severe("SQLException occurred whilst loading related Terms: " + sqle.getMessage());
        nb.setMessage("Database error occurred while loading related terms. See log for details");
      }
      return nb;
    }
  }

  private class ShowPartOfAncestorTerms extends ExposedFunction {
    public String getLabel() {
      return "Show PART OF ancestor Terms";
    }

    public boolean isApplicable(Class c) {
      if (TermScore.class.equals(c)) {
        return true;
      }
      return false;
    }

    /**
     * Gathers part-of ancestors, including those reached through is-a parents, of every selected
     * term; the selected terms are not added.
     */
    public GOTableModel execute(GOTableModel cb) {
      GOTableModel nb = new GOTableModel("PART OF ancestors of selected terms", termColumnModel);
      try {
        Object[] os = cb.getSelectedContents();
        Set set = new HashSet();
        for (int i = 0; i < os.length; i++) {
          TermPeer tp = ((TermScore) os[i]).getTermPeer();
          addPARTOFAncestors(set, tp);
        }

        ObjectPeer[] ops = getLastSelectedObjectPeers();
        TermScore[] tss = scoreTerms(ops, set.iterator());
        nb.add(tss);
        nb.sortBy(3);
        nb.setMessage(nb.size() + " PART OF ancestor Terms found");
      }
      catch (SQLException sqle) {
        sqle.printStackTrace();
        logger.severe("SQLException occurred whilst loading related Terms: " + sqle.getMessage());
        nb.setMessage("Database error occurred while loading related PART OF terms. See log for details");
      }
      return nb;
    }
  }

  private class ShowIsAAncestorTerms extends ExposedFunction {
    public String getLabel() {
      return "Show IS A ancestor terms";
    }

    public boolean isApplicable(Class c) {
      if (TermScore.class.equals(c)) {
        return true;
      }
      return false;
    }

    /**
     * Gathers the is-a ancestors of every selected term; the selected terms are not added.
     */
    public GOTableModel execute(GOTableModel cb) {
      GOTableModel nb = new GOTableModel("Terms related to the selected objects by IS A relationships", 
          termColumnModel);
      try {
        Object[] os = cb.getSelectedContents();
        Set set = new HashSet();
        for (int i = 0; i < os.length; i++) {
          TermPeer tp = ((TermScore) os[i]).getTermPeer();
          addISAAncestors(set, tp);
        }

        logger.fine("IS A ancestors: " + set.toString());

        ObjectPeer[] ops = getLastSelectedObjectPeers();
        TermScore[] tss = scoreTerms(ops, set.iterator());
        nb.add(tss);
        nb.sortBy(3);
        nb.setMessage(nb.size() + " IS A ancestor Terms found");
      }
      catch (SQLException sqle) {
        sqle.printStackTrace();
        logger.severe("SQLException occurred whilst loading IS A related Terms: " + sqle.getMessage());
        nb.setMessage("Database error occurred while loading related terms. See log for details");
      }
      return nb;
    }
  }

  private class ShowUnrelatedItems extends ExposedFunction {
    public String getLabel() {
      return "Show records without associations";
    }

    public boolean isApplicable(Class c) {
      if (TermScore.class.equals(c)) {
        return true;
      }
      return false;
    }

    /**
     * Gathers every record related, directly or ancestrally, to any selected term. It then keeps
     * the records in the nearest record selection that are not among them. Example: records r1 to
     * r3 with r1 related to a selected term give r2 and r3. With no selected terms the result is
     * empty, not every record.
     */
    public GOTableModel execute(GOTableModel cb) {
      GOTableModel gb = new GOTableModel("Records not associated with the selected Terms either directly or ancestrally",
          itemColumnModel);
      if (cb.hasSelected()) {
        Set set = new HashSet();
        Object[] os = cb.getSelectedContents();
        for (int i = 0; i < os.length; i++) {
          TermPeer tp = ((TermScore) os[i]).getTermPeer();
          Iterator it = tp.getRelated();
          while (it.hasNext()) {
            set.add(it.next());
          }
        }
        ObjectPeer[] ops = getLastSelectedObjectPeers();
        Set unrel = new HashSet();
        for (int i = 0; i < ops.length; i++) {
          if (!set.contains(ops[i])) {
            unrel.add(ops[i]);
          }
        }
        gb.add(unrel.toArray());
      }
      gb.setMessage(gb.size() + " records found without ancestral associations");
      return gb;
    }
  }

  private class ShowUnassociatedItems extends ExposedFunction {
    public String getLabel() {
      return "Show records without direct associations";
    }

    public boolean isApplicable(Class c) {
      if (TermScore.class.equals(c)) {
        return true;
      }
      return false;
    }

    /**
     * Same as ShowUnrelatedItems but uses only direct associations, so a record related only
     * through a descendant term is still reported.
     */
    public GOTableModel execute(GOTableModel cb) {
      GOTableModel gb = new GOTableModel("Records not directly associated with the selected Terms",
          itemColumnModel);
      if (cb.hasSelected()) {
        Set set = new HashSet();
        Object[] os = cb.getSelectedContents();
        for (int i = 0; i < os.length; i++) {
          TermPeer tp = ((TermScore) os[i]).getTermPeer();
          Iterator it = tp.getAssociated();
          while (it.hasNext()) {
            set.add(it.next());
          }
        }
        ObjectPeer[] ops = getLastSelectedObjectPeers();
        Set unassoc = new HashSet();
        for (int i = 0; i < ops.length; i++) {
          if (!set.contains(ops[i])) {
            unassoc.add(ops[i]);
          }
        }
        gb.add(unassoc.toArray());
      }
      gb.setMessage(gb.size() + " unassociated records found");
      return gb;
    }
  }

  private class ShowAssociatedItems extends ExposedFunction {
    public String getLabel() {
      return "Show records with direct associations";
    }

    public boolean isApplicable(Class c) {
      if (TermScore.class.equals(c)) {
        return true;
      }
      return false;
    }

    /**
     * Keeps records from the nearest record selection that are directly associated with any
     * selected term, in that selection's order. With nothing selected, the set stays empty and no
     * records are kept.
     */
    public GOTableModel execute(GOTableModel cb) {
      GOTableModel gb = new GOTableModel("Imported records that have direct associations with the selected Terms",
          itemColumnModel);
      Set set = new HashSet();
      if (cb.hasSelected()) {
        Object[] os = cb.getSelectedContents();
        for (int i = 0; i < os.length; i++) {
          TermPeer tp = ((TermScore) os[i]).getTermPeer();
          Iterator it = tp.getAssociated();
          while (it.hasNext()) {
            set.add(it.next());
          }
        }
      }
      ObjectPeer[] ops = getLastSelectedObjectPeers();
      for (int i = 0; i < ops.length; i++) {
        if (set.contains(ops[i])) {
          gb.add(ops[i]);
        }
      }
      gb.setMessage(gb.size() + " records found with direct associations");
      return gb;
    }
  }

  private class ShowRelatedItems extends ExposedFunction {
    public String getLabel() {
      return "Show records with ancestral associations";
    }

    public boolean isApplicable(Class c) {
      if (TermScore.class.equals(c)) {
        return true;
      }
      return false;
    }

    /**
     * Like ShowAssociatedItems but tests the related collection, which BuildRelationships fills
     * for ancestor terms.
     */
    public GOTableModel execute(GOTableModel cb) {
      GOTableModel gb = new GOTableModel("Records with ancestral associations to the selected Terms",
          itemColumnModel);
      Set set = new HashSet();
      if (cb.hasSelected()) {
        Object[] os = cb.getSelectedContents();
        for (int i = 0; i < os.length; i++) {
          TermPeer tp = ((TermScore) os[i]).getTermPeer();
          Iterator it = tp.getRelated();
          while (it.hasNext()) {
            set.add(it.next());
          }
        }
      }
      ObjectPeer[] ops = getLastSelectedObjectPeers();
      for (int i = 0; i < ops.length; i++) {
        if (set.contains(ops[i])) {
          gb.add(ops[i]);
        }
      }
      gb.setMessage(gb.size() + " records found with ancestral associations");
      return gb;
    }
  }

  private class ShowAssociatedTermProjection extends ExposedFunction {
    public String getLabel() {
      return "Show projection of Records and directly associated Terms";
    }

    public boolean isApplicable(Class c) {
      if (ObjectPeer.class.equals(c))
        return true;

      return false;
    }

    /**
     * Produces one row per record and term pair: a record with three terms gives three rows, and
     * records without terms give none.
     */
    public GOTableModel execute(GOTableModel cb) {
      logger.fine("Show projection of Records and their directly associated Terms...");
      Object[] os = cb.getSelectedContents();
      ObjectPeer[] ops = toObjectPeerArray(os);
      Vector vec = new Vector();
      for (int i = 0; i < ops.length; i++) {
        if (ops[i].hasTermPeers()) {
          Iterator it = ops[i].getTermPeers();
          while (it.hasNext()) {
            vec.add(new ObjectToTerm(ops[i], (TermPeer)it.next()));
          }
        }
      }
      GOTableModel nb = new GOTableModel("The projection of selected Records and their directly associated Terms",
          linkColumnModel);
      nb.add(vec.toArray());
      nb.setMessage("Found " + nb.size() + " direct associations to GO Terms");
      return nb;
    }
  }

  private class ShowItemsWithAssociations extends ExposedFunction {
    public String getLabel() {
      return "Show records with associated terms";
    }

    public boolean isApplicable(Class c) {
      if (ObjectPeer.class.equals(c))
        return true;

      return false;
    }

    /**
     * Keeps the selected records that have at least one directly associated term.
     */
    public GOTableModel execute(GOTableModel cb) {
      logger.fine("Show records with associations...");
      Object[] os = cb.getSelectedContents();
      ObjectPeer[] ops = toObjectPeerArray(os);
      Vector vec = new Vector();
      for (int i = 0; i < ops.length; i++) {
        if (ops[i].hasTermPeers())
          vec.add(ops[i]);
      }
      GOTableModel nb = new GOTableModel("Records from selection which have associations with GO terms",
          itemColumnModel);
      nb.add(vec.toArray());
      nb.setMessage(nb.size() + " records found with associated terms");
      return nb;
    }
  }

  private class ShowItemsWithoutAssociations extends ExposedFunction {
    public String getLabel() {
      return "Show records without associated terms";
    }

    public boolean isApplicable(Class c) {
      if (ObjectPeer.class.equals(c))
        return true;

      return false;
    }

    /**
     * The complement of ShowItemsWithAssociations over the same selection.
     */
    public GOTableModel execute(GOTableModel cb) {
      logger.fine("Show records without associations...");
      Object[] os = cb.getSelectedContents();
      ObjectPeer[] ops = toObjectPeerArray(os);
      Vector vec = new Vector();
      for (int i = 0; i < ops.length; i++) {
        if (!ops[i].hasTermPeers()) {
          vec.add(ops[i]);
        }
      }
      GOTableModel nb = new GOTableModel("Records from selection which do not have associated GO terms",
          itemColumnModel);
      nb.add(vec.toArray());
      nb.setMessage(nb.size() + " records found without associations");
      return nb;
    }
  }

  private class ShowAssociatedTerms extends ExposedFunction {
    public String getLabel() {
      return "Show terms with direct associations";
    }

    public boolean isApplicable(Class c) {
      if (ObjectPeer.class.equals(c))
        return true;

      return false;
    }

    /**
     * Collects the distinct direct terms of the selected records, using a linear contains check to
     * drop duplicates. It scores them against those same records and sorts by column 3.
     */
    public GOTableModel execute(GOTableModel cb) {
      logger.fine("Show associated terms...");
      fireEvent(new ActionEvent(this, STATUS, "Gathering directly associated terms..."));
      Object[] os = cb.getSelectedContents();
      ObjectPeer[] ops = toObjectPeerArray(os);
      Vector vec = new Vector();
      for (int i = 0; i < os.length; i++) {
        Iterator it = ops[i].getTermPeers();
        while (it.hasNext()) {
          Object o = it.next();
          if (!vec.contains(o)) {
            vec.add(o);
          }
        }
      }
      GOTableModel nb = new GOTableModel("Terms directly associated with the selected records", termColumnModel);
      TermScore[] tss = scoreTerms(ops, vec.iterator());
      nb.add(tss);
      nb.sortBy(3);
      nb.setMessage(nb.size() + " directly associated Terms found");
      return nb;
    }
  }

  private class RetainSelected extends ExposedFunction {
    public String getLabel() {
      return "Retain selected";
    }

    public boolean isApplicable(Class c) {
      return true;
    }

    /**
     * Copies the current model under a new title, clears it, and refills it with the selected rows
     * only. Applies to any row class.
     */
    public GOTableModel execute(GOTableModel cb) {
      logger.fine("RETAIN SELECTED EXECUTING...");
      GOTableModel nb = cb.clone("Retained records");
      nb.clear();
      Object[] os = cb.getSelectedContents();
      for (int i = 0; i < os.length; i++) {
        Object o = os[i];
        nb.add(o);
      }
      return nb;
    }
  }

  private class RemoveSelected extends ExposedFunction {
    public String getLabel() {
      return "Remove selected";
    }

    public boolean isApplicable(Class c) {
      return true;
    }

    /**
     * Copies the current model and removes each selected row from the copy, leaving the unselected
     * rows.
     */
    public GOTableModel execute(GOTableModel cb) {
      GOTableModel nb = cb.clone("Retained records");
      Object[] os = cb.getSelectedContents();
      for (int i = 0; i < os.length; i++) {
        Object o = os[i];
        nb.remove(o);
      }
      return nb;
    }
  }

  /**
   * Base class for Functions which modify model space; firing one queues it on the executor.
   */
  private abstract class ContextFunction implements Function {
    /**
     * Queues this function on the context's executor instead of running it on the caller's thread.
     */
    public void fire() {
      executor.executeFunction(this);
    }

    /**
     * Called only from the executor thread, one function at a time.
     */
    public abstract void execute();
  }

  /**
   * Forwards points the current model to the next model along a direct path in model space.
   * It does nothing if there are no more models. 
   */
  private class Forwards extends ContextFunction {
    public String getLabel() {
      return null;
    }

    /**
     * Moves the pointer one step along the path without changing the list. Example: [A,B,C] with
     * current B moves to C; at C nothing changes.
     */
    public void execute() {
      if (!modelList.isEmpty()) {
        if (currentModel != modelList.getLast()) {
          currentModel = (GOTableModel) modelList.get(modelList.indexOf(currentModel) + 1);
        }
      }
    }
  }

  /**
   * Backwards points the current model to the last model along a direct path in model space.
   * It does nothing if there are no more models.
   */
  private class Backwards extends ContextFunction {
    public String getLabel() {
      return null;
    }

    /**
     * Mirrors Forwards under the list's lock: with [A,B,C] and current B, the pointer moves to A;
     * at A nothing changes.
     */
    public void execute() {
      synchronized (modelList) {
        if (!modelList.isEmpty()) {
          if (currentModel != modelList.getFirst()) {
            currentModel = (GOTableModel) modelList.get(modelList.indexOf(currentModel) - 1);
          }
        }
      }
    }
  }

  private class ImportItems extends ContextFunction {
    private BiologicalDataSet bios;

    public ImportItems(BiologicalDataSet bs) {
      bios = bs;
    }

    public String getLabel() {
      return null;
    }

    /**
     * If the current model holds records, the import merges into a copy of it, so repeated drops
     * accumulate records. Otherwise a fresh record model is started. The model is pushed even
     * after a database error, with a message saying nothing was imported.
     */
    public void execute() {
      fireEvent(new ActionEvent(this, STATUS, "Importing dropped records..."));
      GOTableModel rbtm = null;
      if (null != currentModel && ObjectPeer.class.equals(currentModel.getRowClass())) {
        rbtm = (GOTableModel) currentModel.clone("Set of imported records");
      }
      else {
        rbtm = new GOTableModel("Set of imported records", itemColumnModel);
      }
      try {
        ObjectPeer[] ops = linker.toObjectPeers(bios);
        for (int i = 0; i < ops.length; i++) {
          ObjectPeer op = ops[i];
          rbtm.add(op);
        }
        rbtm.setMessage(ops.length + " records imported. " + rbtm.size() + " records now in set");
      }
      catch (SQLException sqle) {
        sqle.printStackTrace();
        logger.severe("SQLException occurred whilst loading Terms: " + sqle.getMessage());
        rbtm.setMessage("Database error occured whilst loading terms. No objects were imported. See log for details");
      }
      rbtm.selectAll();
      setCurrentModel(rbtm);
    }
  }

  /**
   * BuildAssociations adds new terms to each imported record.
   */
  private class BuildAssociations extends ContextFunction {
    public String getLabel() {
      return null;
    }

    /**
     * Finds the nearest record model, normally the one ImportItems just pushed, and takes all of
     * its rows, not just the selection. Records that already have terms are skipped, so repeated
     * imports do not link them twice. Links are made in both directions, and accessions the store
     * does not know are ignored.
     */
    public void execute() {
      fireEvent(new ActionEvent(this, STATUS, "Building direct GO associations..."));
      ObjectPeer[] ops = null;
      int index = modelList.indexOf(currentModel);
      for (int i = index; i >= 0; i--) {
        GOTableModel tm = (GOTableModel) modelList.get(i);
        if (ObjectPeer.class.equals(tm.getRowClass())) {
          Object[] os = tm.getAllContents();
          ops = new ObjectPeer[os.length];
          for (int j = 0; j < os.length; j++) {
            ops[j] = (ObjectPeer) os[j];
          }
          break;
        }
      }
      try {
        for (int i = 0; i < ops.length; i++) {
          ObjectPeer op = ops[i];
          if (!op.hasTermPeers()) {
            String[] accessions = linker.getReferencedAccessions(op);
            for (int j = 0; j < accessions.length; j++) {
              TermPeer tp = getTermPeer(accessions[j]);
              if (null != tp) {
                tp.addAssociation(op);
                op.addTermPeer(tp);
              }
            }
          }
        }
      }
      catch (SQLException sqle) {
        sqle.printStackTrace();
        logger.severe("SQLException occurred whilst loading Terms: " + sqle.getMessage());
        currentModel.setMessage("Database error occurred while building associations. See log for details");
      }
    }
  }

  /**
   * BuildRelationships relates each imported record to all ancestors of its
   * directly associated terms, following is-a and part-of relationships.
   */
  private class BuildRelationships extends ContextFunction {
    public String getLabel() {
      return null;
    }

    /**
     * Uses the same backwards search as BuildAssociations. When no record model is found, nothing
     * is done.
     */
    public void execute() {
      fireEvent(new ActionEvent(this, STATUS, "Building ancestral GO associations..."));
      ObjectPeer[] ops = null;
      int index = modelList.indexOf(currentModel);
      for (int i = index; i >= 0; i--) {
        GOTableModel rbtm = (GOTableModel) modelList.get(i);
        if (ObjectPeer.class.equals(rbtm.getRowClass())) {
          Object[] os = rbtm.getAllContents();
          ops = new ObjectPeer[os.length];
          for (int j = 0; j < os.length; j++) {
            ops[j] = (ObjectPeer) os[j];
          }
          break;
        }
      }
      if (null != ops) {
        try {
          for (int i = 0; i < ops.length; i++) {
            ObjectPeer op = ops[i];
            Iterator it = op.getTermPeers();
            while (it.hasNext()) {
              TermPeer tp = (TermPeer) it.next();
              relateAncestors(op, tp);
            }
          }
        }
        catch (SQLException sqle) {
          sqle.printStackTrace();
          logger.severe("SQLException occurred whilst loading Terms: " + sqle.getMessage());
          currentModel.setMessage("Database error occurred while building ancestral associations. See log for details");
        }
      }
    }

    /**
     * Calls addRelation on every is-a and part-of ancestor of ctp, but not on ctp itself, so the
     * direct term is counted only through its association. An ancestor reachable by two paths is
     * called once per path with the same record. Parents missing from the store are logged and
     * skipped.
     */
    private void relateAncestors(ObjectPeer descendent, TermPeer ctp) throws SQLException {
      Term t = ctp.getTerm();
      String[] parentIDs = t.getParentIDsIsA();
      for (int i = 0; i < parentIDs.length; i++) {
        TermPeer tp = getTermPeer(parentIDs[i]);
        if (null != tp) {
          tp.addRelation(descendent);
          relateAncestors(descendent, tp);
        }
        else {
          logger.warning("Parent term " + parentIDs[i] + " not found as expected");
        }
      }
      parentIDs = t.getParentIDsPartOf();
      for (int i = 0; i < parentIDs.length; i++) {
        TermPeer tp = getTermPeer(parentIDs[i]);
        if (null != tp) {
          tp.addRelation(descendent);
          relateAncestors(descendent, tp);
        }
        else {
          logger.warning("Parent term " + parentIDs[i] + " not found as expected");
        }
      }
    }
  }

  /**
   * Single consumer thread: callers add functions to ll, and run takes them off one at a time.
   */
  private class Executor extends Thread {
    /**
     * Pending functions, guarded by its own monitor, which also serves for wait and notify.
     */
    private LinkedList ll;
    /**
     * Loop flag cleared by close.
     */
    private boolean open;

    public Executor() {
      setDaemon(true);
      open = true;
      ll = new LinkedList();
    }

    /**
     * The condition is true for every function except BuildRelationships, so BUSY is fired for all
     * others. It fires on the caller's thread while the queue lock is held. notifyAll wakes run if
     * it is waiting.
     */
    public void executeFunction(Function f) {
      if (null != f) {
        synchronized (ll) {
          if (!(f instanceof BuildRelationships) || (f instanceof BuildAssociations)) {
            fireEvent(new ActionEvent(this, BUSY, "BUSY"));
          }
          ll.addLast(f);
          ll.notifyAll();
          logger.fine("Function added to executor: " + f.getClass().getName());
        }
      }
    }

    /**
     * The queue is checked under the lock. When it is empty, cf is still null, so READY is fired
     * every time, then an empty STATUS, then the thread waits. After waking, continue re-checks
     * the queue rather than assuming an item is there.
     */
    public void run() {
      logger.fine("Executor thread starting up");
      while (open) {
        ContextFunction cf = null;
        synchronized (ll) {
          if (ll.isEmpty()) {
            logger.fine("Nothing in queue. Executor waiting");
            if (!(cf instanceof BuildRelationships) || (cf instanceof BuildAssociations)) {
              fireEvent(new ActionEvent(this, READY, "READY"));
            }
            fireEvent(new ActionEvent(this, STATUS, ""));
            try {
              ll.wait();
              logger.fine("Executor notified");
            }
            catch (InterruptedException ie) {
              break;
            }
            continue;
          }
          else {
            // Only the removal happens under the lock; the function runs outside it, so callers
            // can keep queueing while a long function executes.
            cf = (ContextFunction) ll.removeFirst();
          }
        }
        logger.fine("Executing function: " + cf);
        cf.execute();
        // An extra READY follows each import so listeners are told once the import step has
        // finished.
        if (cf instanceof ImportItems) {
          fireEvent(new ActionEvent(this, READY, "READY"));
        }
      }
    }

    /**
     * interrupt breaks a pending wait through InterruptedException. If a function is running, open
     * being false ends the loop once it returns.
     */
    public void close() {
      open = false;
      interrupt();
    }
  }
}
