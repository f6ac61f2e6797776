package ca.talralix.discoveryspace.sage.venntable;

import ca.talralix.discoveryspace.sage.kdom.Library;
import ca.talralix.discoveryspace.sage.kdom.Tag;
import ca.talralix.expression.sage.Statistics;
import ca.talralix.kdom.BiologicalLink;
import ca.talralix.util.MapFilter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Rows are tags and columns are the shown libraries. Cell values come from the current Mode, and
 * the data is rebuilt whenever the library or auxiliary tables change.
 */
class TagTableModel extends AbstractTableModel implements TableModelListener {
	private static final Integer ZERO = new Integer(0);
	private final Map _lib2tag2count = new LinkedHashMap();
	private final Map _lib2totalTags = new HashMap();
	private final Map _lib2colSum = new HashMap();
	private final Map _tag2rowSum = new HashMap();
	
	private Tag[] _shownTags = new Tag[0];
	private Library[] _shownLibs = new Library[0];
	private int _refLibsTotalTags;
	private Set _refLibs = new LinkedHashSet();
	
	private boolean _filterSuperSingletonTags = false;
	
	private ProgressListener _progressListener = new ProgressListener.Adaptor();
	private final LibraryPanel _libraryPanel;

	/**
	 * Minimum tag count for a cell to be taken into account.
	 */
	int _tagCountCutoff = 1;
	
	public TagTableModel(LibraryPanel libraryPanel) {
		_libraryPanel = libraryPanel;
		_libraryPanel.getAuxModel().addTableModelListener(this);
		_libraryPanel.getLibraryTableModel().addTableModelListener(this);

		// The first full update, including the recache, runs once, 700 ms after construction.
		Timer timer = new Timer(700, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				update(true);
			}
		});
		timer.setRepeats(false);
		timer.start();
	}
	
	public void tableChanged(TableModelEvent e) {
		boolean recacheLibraries = false;
		if (e.getSource() instanceof LibraryTableModel) {
			// Updates to column 2 of the library table do not change the tag table. Only inserted
			// libraries need recaching.
			if (e.getType() == TableModelEvent.UPDATE && e.getColumn() == 2)
				return;
			recacheLibraries = e.getType() == TableModelEvent.INSERT;
		}
		update(recacheLibraries);
	}

	public void update(final boolean recacheLibraries) {
		// Each update runs on its own thread; an update that has been superseded stops at its next
		// shouldDie check.
		new UpdateThread(recacheLibraries).start();
	}
	
	/**
	 * If true, tags whose total count across the shown libraries is 1
	 * (super-singletons) are removed from the table, and their counts are
	 * subtracted from the column sums.
	 */
	public void setFilterSuperSingletonTags(boolean filterSuper) {
		if (_filterSuperSingletonTags == filterSuper)
			return;
		_filterSuperSingletonTags = filterSuper;
		update(false);
	}
	
	public void finalize() throws Throwable {
		for (Iterator i = _lib2tag2count.values().iterator(); i.hasNext();)
			((Map)i.next()).clear();
		_lib2tag2count.clear();
		_lib2totalTags.clear();
		_lib2colSum.clear();
		_tag2rowSum.clear();
		super.finalize();
	}
	
	public int getRowCount() {
		return _shownTags.length;
	}

	public String getRowName(int row) {
		return (String)_shownTags[row].getProperty(Tag.FIELD_SEQUENCE);
	}
	
	public int getColumnCount() {
		return _shownLibs.length;
	}

	public String getColumnName(int col) {
		return (String)_shownLibs[col].getProperty(Library.FIELD_IDENTIFIER);
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
	 */
	public Class getColumnClass(int columnIndex) {
		return Number.class;
	}
	
	/**
	 * 
	 * This implementation always returns {@code false} for every {@code row} and
	 * {@code col}.
	 *
	 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int row, int col) {
		return false;
	}
	
	/**
	 * Does nothing.
	 */
	public void setValueAt(Object value, int row, int col) {}
	
	public Object getValueAt(int row, int col) {
		if (col >= _shownLibs.length)
			return null;
		// In relative modes a reference column shows no value.
		if (isActiveReference(col))
			return null;
		return new Double(_mode.compute(row, col));
	}

	/**
	 * Unlike getValueAt, reference columns still yield a computed value here.
	 */
	public Object getNonNullValueAt(int row, int col) {
		if (col >= _shownLibs.length)
			return ZERO;
		return new Double(_mode.compute(row, col));
	}
	
	public int getCountAt(int row, int col) {
		if (col >= _shownLibs.length || row >= _shownTags.length)
			return 0;
		Map tag2count = (Map)_lib2tag2count.get(_shownLibs[col]);
		Integer count = (Integer)tag2count.get(_shownTags[row]);
		if (count == null)
			return 0;
		return count.intValue();
	}
	
	public int getReferenceLibsCount() {
		return _refLibs.size();
	}
	
	/**
	 * Sums the row's tag count over all reference libraries; row must be a valid index.
	 */
	public int getReferenceCountAt(int row) {
		int sum = 0;
		for (Iterator i = _refLibs.iterator(); i.hasNext();) {
			Library lib = (Library)i.next();
			Map tag2count = (Map)_lib2tag2count.get(lib);
			Integer count = (Integer)tag2count.get(_shownTags[row]);
			if (count != null)
				sum += count.intValue();
		}
		return sum;
	}
	
	boolean valueMeetsCutoffAt(int row, int col) {
		if (col >= _shownLibs.length)
			return false;
		if (isActiveReference(col))
			return false;
		return !Double.isNaN(_mode.compute(row, col));
	}

    static abstract class Mode {
        private final String __name;        
        private final boolean __relative;
        private final boolean __multiReferece;
        private boolean __logMode;
        /**
         * The cutoff applies only once it is enabled; -100 is just its starting value.
         */
        private double __valueCutoff = -100;
        private boolean __valueCutoffEnabled = false;
        
		Mode(final String name, final boolean logMode, final boolean relative, final boolean multiReferece) {
			__name = name;
            __logMode = logMode;
            __relative = relative;
            __multiReferece = multiReferece;
            // A multi-reference mode is only meaningful relative to references, so the combination
            // is rejected here.
            if (!relative && multiReferece)
            	throw new IllegalArgumentException("'multiReferece' can be true only if 'relative' is true");
        }
        
        public void setLogMode(boolean logMode) {
            __logMode = logMode;
        }

        public void setValueCutoffEnabled(boolean enabled) {
            __valueCutoffEnabled = enabled;
        }

        public void setValueCutoff(double valueCutoff) {
            __valueCutoff = valueCutoff;
        }
        
        public double getValueCutoff() {
            return __valueCutoff;
        }
        
        public boolean isValueCutoffEnabled() {
            return __valueCutoffEnabled;
        }

        public boolean isLogMode() {
            return __logMode;
        }
        
		public boolean isRelative() {
		    return __relative;
        }
        
        public boolean isMultiReferece() {
        	return __multiReferece;
        }
        
        public String getName() {
            return __name;
        }
        
        public String toString() {
        	return getName();
        }

        /**
         * If {@link #isLogMode() isLogMode()} is true, returns
         * {@code Math.log(num)}, otherwise returns {@code num}.
         */
        protected double logIfLogMode(double num) {
            return __logMode ? Math.log(num) : num;
        }
        
        /**
         * If {@link #isLogMode() isLogMode()} is true, returns
         * {@link #nonZero(double) nonZero(num)}, otherwise returns
         * {@code num}.
         */
        protected double nonZeroIfLogMode(double num) {
            // Zero becomes 0.5 so that a later log stays finite instead of giving negative
            // infinity.
            return __logMode ? (num == 0 ? .5 : num) : num;
        }
        
        /**
         * Returns the supplied {@code num} if it is non-zero, otherwise
         * returns {@code .5}. Use {@link #nonZeroIfLogMode(double) nonZeroIfLogMode(double)}
         * to call conditional on {@link #isLogMode() isLogMode()}.
         */
        protected static double nonZero(double num) {
            return num == 0 ? .5 : num;
        }
        
        protected static double roundIfInteger(double num) {
            double roundedNum = Math.round(num);
            // Snaps values within 1e-7 of an integer, so 3.99999999997 becomes 4.0.
            return Math.abs(num - roundedNum) < .0000001 ? roundedNum : num;
        }

        protected double applyValueCutoff(double num) {
            // NaN marks a hidden cell. A NaN input also stays NaN, because the comparison with it
            // is false.
            return __valueCutoffEnabled && num < __valueCutoff ? Double.NaN : num;
        }

        /**
         * Computes the cell value for the table cell specified by
         * {@code row} and {@code col}.
         * @param row  should be in range [0, numberOfRows - 1]
         * @param col  should be in range [0, numberOfColumns - 1]
         */
        public abstract double compute(int row, int col);
	}

    private final Mode[] TAG_DISPALY_MODES = new Mode[] {
    	/* MODE 1 */
        new Mode("Count", false, false, false) {
    		public double compute(int row, int col) {
    			int tagCount = getCountAt(row, col);
    			if (tagCount < _tagCountCutoff)
    				return Double.NaN;
    			return applyValueCutoff(logIfLogMode(tagCount));
    		}
    	},

    	/* MODE 2 */
    	new Mode("Frequency", true, false, false) {
    		public double compute(int row, int col) {
    			int tagCount = getCountAt(row, col);
    			if (tagCount < _tagCountCutoff)
    				return Double.NaN;
    			double totalTags = getLibTagsSum(col).doubleValue();
    			// Worked example: 10 of 1000 tags gives 0.01. The denominator is the unfiltered
    			// library total.
    			return applyValueCutoff(logIfLogMode(tagCount / totalTags));
    		}
    	},
    	
        /* MODE 3 */
    	new Mode("Ratio", true, true, false) {
    		public double compute(int row, int col) {
    			int tagCount = getCountAt(row, col);
    			if (tagCount < _tagCountCutoff)
    				return Double.NaN;
    			double totalTags = getLibTagsSum(col).doubleValue();
    			// Worked example: 10 of 1000 tags against 5 of 2000 reference tags gives 0.01 *
    			// 2000 / 5 = 4.0; with no reference count the 0.5 floor gives 40.
    			double ratio = (tagCount / totalTags) * _refLibsTotalTags / 
    				            nonZero(getReferenceCountAt(row));
    			return applyValueCutoff(
    					logIfLogMode(roundIfInteger(ratio)));
    		}
    	},
    	
        /* MODE 4 */
    	new Mode("Ratio, multi ref", true, true, true) {
    		public double compute(int row, int col) {
    			int tagCount = getCountAt(row, col);
    			if (tagCount < _tagCountCutoff)
    				return Double.NaN;
    			double totalTags = getLibTagsSum(col).doubleValue();
    			double ratio = (tagCount / totalTags) * _refLibsTotalTags / 
    				            nonZero(getReferenceCountAt(row));
    			return applyValueCutoff(logIfLogMode(roundIfInteger(ratio)));
    		}
    	},
    	
        /* MODE 5 */
    	new Mode("P Value", true, true, false) {
            public double compute(int row, int col) {
            	int tagCount = getCountAt(row, col);
            	if (tagCount < _tagCountCutoff)
            		return Double.NaN;
            	double pValue = Statistics.calculateAlpha(tagCount, getReferenceCountAt(row),
            			getLibTagsSum(col), _refLibsTotalTags, 4);
            	return applyValueCutoff(logIfLogMode(pValue));
            }
        },
    	
        /* MODE 6 */
    	new Mode("P Value, multi ref", true, true, true) {
            public double compute(int row, int col) {
            	int tagCount = getCountAt(row, col);
            	if (tagCount < _tagCountCutoff)
            		return Double.NaN;
            	double pValue = Statistics.calculateAlpha(tagCount, getReferenceCountAt(row),
            			getLibTagsSum(col), _refLibsTotalTags, 4);
            	return applyValueCutoff(logIfLogMode(pValue));
            }
        }
    };
    
    private Mode COUNT_MODE = TAG_DISPALY_MODES[0];
    private Mode _mode = COUNT_MODE;
	
    public Mode[] getModes() {
    	return TAG_DISPALY_MODES;
    }

    public Mode getMode() {
        return _mode;
    }
    
    public void setMode(Mode mode) {
    	setMode(mode, true);
    }
    
    public void setMode(Mode mode, boolean updateTable) {
    	// A null mode falls back to Count.
    	_mode = mode == null ? TAG_DISPALY_MODES[0] : mode;
    	if (updateTable) {
    		updateReferenceLibraries();
    		fireTableDataChanged();
    	}
    }

    /**
     * Returns true if the library in column {@code col} is currently involved
     * as a reference, relative to which the other libraries' tag counts are
     * computed.
     */
    public boolean isActiveReference(int col) {
    	return _mode.isRelative() && isReference(col);
    }
    
    /**
     * Returns true if the library in column {@code col} is a reference. When
     * relative-based mode calculations are involved (see {@link #isActiveReference(int)}),
     * the returned value is the same as that of {@link #isActiveReference(int)}.
     */
    public boolean isReference(int col) {
    	if (col < 0 || col >= _shownLibs.length)
    		return false;
    	return _refLibs.contains(_shownLibs[col]);
    }
    
    public void setReference(int col, boolean isReference) {
    	if (col < 0 || col >= _shownLibs.length)
    		return;
    	
    	// In single-reference modes, setting a reference replaces the previous one.
    	if (isReference) {
    		if (_mode.isMultiReferece()) {
    			int refCount = _refLibs.size();
    			// Adding a reference that would make every shown column a reference first drops
    			// the oldest one, so at least one column remains to be compared.
    			if (!isReference(col) && refCount > 0 && (refCount + 1 == _shownLibs.length)) {
    				Iterator iter = _refLibs.iterator();
				    iter.next();
				    iter.remove();
    			}
    		} else {
	    		_refLibs.clear();
    		}
    		_refLibs.add(_shownLibs[col]);
    	} else {
    		// The last reference cannot be unset, so relative modes always have a denominator.
    		if (_refLibs.size() < 2)
    			return;
    		_refLibs.remove(_shownLibs[col]);
    	}
    	updateReferenceLibraries();
    	fireTableRowsUpdated(0, getRowCount() - 1);
    }
    
    public void toggleReference(int col) {
    	setReference(col, !isReference(col));
    }
	
    public ProgressListener getProgressListener() {
    	return _progressListener;
    }

    public boolean setProgressListener(ProgressListener pl) {
    	_progressListener = pl;
    	return true;
    }

	/**
	 * Returns the sum of all counts in column {@code col} regardless of the
	 * filtering that may have occurred to the library.
	 */
	public Integer getLibTagsSum(int col) {
		if (_shownLibs.length <= col)
			return ZERO;
		Integer sum = (Integer)_lib2totalTags.get(_shownLibs[col]);
		return sum == null ? ZERO : sum;
	}

	/**
	 * Returns the sum of values in column {@code col}.
	 */
	public Integer getColumnTagsSum(int col) {
		if (_shownLibs.length <= col)
			return ZERO;
		Integer sum = (Integer)_lib2colSum.get(_shownLibs[col]);
		return sum == null ? ZERO : sum;
	}

	/**
	 * Returns the sum of values in row {@code row}.
	 */
	public Integer getRowTagsSum(int row) {
		if (_shownTags.length <= row)
			return ZERO;
		Integer sum = (Integer)_tag2rowSum.get(_shownTags[row]);
		return sum == null ? ZERO : sum;
	}
	
	protected Tag[] getTags() {
		return _shownTags;
	}

	protected Library[] getLibraries() {
		return _shownLibs;
	}
	
	public void sortByTags() {
		Arrays.sort(_shownTags);
		// Only the row order changes, so a data change is enough.
		fireTableDataChanged();
	}

	public void sortByRowTagSums() {
		int rowCount = getRowCount();
		Key_Value[] sum_tags = new Key_Value[rowCount];
		for (int r = 0; r < rowCount; r++)
			sum_tags[r] = new Key_Value(getRowTagsSum(r), _shownTags[r], true);
		Arrays.sort(sum_tags);
		for (int i = 0; i < rowCount; i++)
			_shownTags[i] = (Tag)sum_tags[i].value;
		fireTableDataChanged();
	}
	
	public void sortByCol(int col) {
		int rowCount = getRowCount();
		Key_Value[] count_tags = new Key_Value[rowCount];
		for (int i = 0; i < rowCount; i++)
			count_tags[i] = new Key_Value((Double)getNonNullValueAt(i, col), _shownTags[i], true);
		Arrays.sort(count_tags);
		for (int i = 0; i < rowCount; i++)
			_shownTags[i] = (Tag)count_tags[i].value;
		fireTableDataChanged();
	}
	
	public void sortByRow(int row) {
		int columnCount = getColumnCount();
		Key_Value[] count_libs = new Key_Value[columnCount];
		for (int i = 0; i < columnCount; i++)
			count_libs[i] = new Key_Value((Double)getNonNullValueAt(row, i), _shownLibs[i], true);
		Arrays.sort(count_libs);
		for (int i = 0; i < columnCount; i++)
			_shownLibs[i] = (Library)count_libs[i].value;
		// Columns are reordered, so the table structure must be refreshed.
		fireTableStructureChanged();
	}
	
	class TagRowHeaderModel extends AbstractListModel implements TableModelListener {
		private final Pair pair;
		
		public TagRowHeaderModel() {
			addTableModelListener(this);
			// Only fires a contents change, so it does not depend on pair.
			tableChanged(null);	// fire event
			pair = new Pair();
		}
		
		public int getSize() {
			return _shownTags.length;
		}
		
		public Object getElementAt(int row) {
			// One Pair is reused for every element, so each call overwrites the previous result.
			pair.tag = (String)_shownTags[row].getProperty(Tag.FIELD_SEQUENCE);
			pair.count = (Integer)_tag2rowSum.get(_shownTags[row]);
			return pair;
		}
		
		public void tableChanged(TableModelEvent e) {
			fireContentsChanged(this, 0, _shownTags.length - 1);
		}
		
		class Pair {
			public String tag;
			public Integer count;
		}
	}
	
	private ThreadGroup UPDATE_THREADS = new ThreadGroup("UPDATE_THREADS");

	/**
	 * The most recently registered update thread; any other update thread
	 * stops working as soon as it notices it has been superseded.
	 */
	private UpdateThread _last_UpdateThread = null;
	
	private class UpdateThread extends Thread {
		private final boolean __recacheLibraries;
		
		private boolean shouldDie() {
			// Only the most recently registered thread keeps working; all others return at their
			// next check.
			return _last_UpdateThread != this;
		}
		
		/**
		 * Registers this thread as the current update thread, unless it does
		 * not recache libraries while a still running one does.
		 */
		public UpdateThread(boolean recacheLibraries) {
			super(UPDATE_THREADS, "");
			__recacheLibraries = recacheLibraries;
			// A call that does not recache never displaces a live thread that does, so the library
			// cache is always finished; the newer thread then sees it is not the registered one
			// and exits at once in run.
			if (__recacheLibraries == true || 
				    _last_UpdateThread == null ||
				    !_last_UpdateThread.isAlive() ||
				    !_last_UpdateThread.__recacheLibraries)
				_last_UpdateThread = UpdateThread.this;
		}
		
		public void run() {
			if (shouldDie())
				return;
		
			_progressListener.start(this);
			if (__recacheLibraries) {
				// Cache libs even if they're not included, since the user
				// may choose to include them later on.
				cacheLibraries();
			}
			// One rebuild at a time: a superseded thread finishes its pass, up to its next
			// shouldDie check, before the newer one starts writing the same maps.
			synchronized (TagTableModel.this) {
				updateTagTableModel();
			}
			_progressListener.end(this);
			// end all only when no other threads are currently working
			if (UPDATE_THREADS.activeCount() < 2)
				_progressListener.endAll();
		}
		
	    private void updateTagTableModel() {
	    	if (shouldDie())
	    		return;
	    	if (_libraryPanel == null)
	    		return;
	    	final LibraryTableModel libraryTableModel = _libraryPanel.getLibraryTableModel();
	    	// The count cutoff is read again on every update.
	    	_tagCountCutoff = _libraryPanel.getTagCountCutoff();
	    	_progressListener.setIndeterminate(this, true);
	    	final Set tagsIncludeSet = new LinkedHashSet();
	    	final Set tagsCommonSet = new LinkedHashSet();  // common to a subset of todo libraries
	    	final Set tagsExcludeSet = new LinkedHashSet();
	    	final Set shownLibs = new LinkedHashSet();
	
			Object selection;
			Library[] libs = libraryTableModel.getLibraries();
		    if (libs == null)
		    	return;
		   			
			/*
			 * Sort the tags of every library into the include, common and
			 * exclude sets according to the library's selection.
			 */
		    for (int i = 0; i < libs.length; i++) {
		    	if (shouldDie())
		    		return;
		    	Library lib = libs[i];
		    	selection = libraryTableModel.getSelection(lib);
		    	Map tag2count = (Map)_lib2tag2count.get(lib);
		    	if (tag2count == null) {
		    		extractLibraryInfo(lib);
		    		tag2count = (Map)_lib2tag2count.get(lib);
		    		if (tag2count == null)
		    			return;
		    	}
		    	Set tags;
		    	// With a cutoff of 1 the full key set is used directly, so no filtered copy is
		    	// made.
		    	if (_tagCountCutoff == 1) {
		    		tags = tag2count.keySet();
		    	} else {
		    		MapFilter mf = new MapFilter() {
		    			public boolean select(Object key, Object value) {
		    				return ((Number)value).intValue() >= _tagCountCutoff;
		    			}
		    		};
		    		tags = mf.filter(tag2count).keySet();
		    	}
		    	
		    	if (selection == LibraryPanel.INCLUDE) {
		    		shownLibs.add(lib);
		    		SetOperations.union(tagsIncludeSet, tags);
		    	} else if (selection == LibraryPanel.COMMON) {
		    		shownLibs.add(lib);
		    		SetOperations.common(tagsCommonSet, tags);
		    	} else if (selection == LibraryPanel.EXCLUDE) {
		    		SetOperations.union(tagsExcludeSet, tags);
		    	} //else - discard lib
		    }
		    
		    /*
		     * Add the tags from the auxiliary tags list. 
		     */
	    	selection = _libraryPanel.getAuxModel().getValueAt(0, 0);
			// The auxiliary tag list acts like one more library, and its selection is read from
			// cell (0, 0) of the auxiliary model.
			Set auxTags = new HashSet(_libraryPanel.getAuxTagsModel());
   			if (selection == LibraryPanel.INCLUDE) {
   				SetOperations.union(tagsIncludeSet, auxTags);
   			} else if (selection == LibraryPanel.COMMON) {
   				SetOperations.common(tagsCommonSet, auxTags);
   			} else if (selection == LibraryPanel.EXCLUDE) {
   				SetOperations.union(tagsExcludeSet, auxTags);
   			} //else - discard
	
			if (shouldDie())
				return;
			// The shown libraries must be set before updateReferenceLibraries, which restricts the
			// references to them.
			_shownLibs = (Library[])shownLibs.toArray(new Library[0]);
			updateReferenceLibraries();

	    	/*
	    	 * Starts out by taking the union of all tags in the todo list,
	    	 * then does a common operation on that set and tags from all
	    	 * the "common to" libraries, and finally it excludes the
	    	 * tags in the subtract set.
	    	 */
	    	Set shownTags = new LinkedHashSet();
	    	// The order matters: the union comes first, then the intersection with the common
	    	// tags, then the excluded tags are removed.
	    	SetOperations.union(shownTags, tagsIncludeSet);
	    	SetOperations.common(shownTags, tagsCommonSet);
	    	SetOperations.difference(shownTags, tagsExcludeSet);
	
	    	// calculate column sums for the filtered tags
	    	final int[] colSums = new int[_shownLibs.length];
	    	final int[] rowSums = new int[shownTags.size()];
	    	for (int c = 0; c < _shownLibs.length; c++) {
		    	if (shouldDie())
		    		return;
	    		Library lib = _shownLibs[c];
	    		Map tag2count = (Map)_lib2tag2count.get(lib);
	    		Tag tag;
	    		Integer count;
	    		int r = 0;
	    		for (Iterator iter = shownTags.iterator(); iter.hasNext(); r++) {
	    			tag = (Tag)iter.next();
	    			count = (Integer)tag2count.get(tag);
	    			// Counts below the cutoff add nothing to the sums, matching the NaN such cells
	    			// get in every mode.
	    			if (count == null || count.intValue() < _tagCountCutoff)
	    				count = ZERO;
	    			colSums[c] += count.intValue();
	    			rowSums[r] += count.intValue();
	    		}
	    	}
	    	
	    	if (shouldDie())
	    		return;
	    	// keep track of (and potentially filter out) tags whose total
	    	// count in the selected libraries is 1 (super-singletons)
	    	_tag2rowSum.clear();
	    	int r = 0;
	    	for (Iterator iter = shownTags.iterator(); iter.hasNext(); r++) {
	    		Tag tag = (Tag)iter.next();
	    		int rowSum = rowSums[r];
	    		// A row sum of 1 means a single shown library holds the tag once; the tag is
	    		// dropped and one column sum is decremented by that one count.
	    		if (_filterSuperSingletonTags && rowSum == 1) { // super-singleton
	    			for (int c = 0; c < _shownLibs.length; c++) {
		    			if (((Map)_lib2tag2count.get(_shownLibs[c])).get(tag) != null) {
			    			colSums[c]--;
			    			break;
		    			}
	    			}
	    			iter.remove(); // filtered-out
	    		} else {
	    			_tag2rowSum.put(tag, new Integer(rowSum));
	    		}
	    	}
	    	
			if (shouldDie())
				return;
			_lib2colSum.clear();
	    	for (int c = 0; c < _shownLibs.length; c++)
	    		_lib2colSum.put(_shownLibs[c], new Integer(colSums[c]));
	    	
			if (shouldDie())
				return;
	    	// The array is published before the value-cutoff pass because valueMeetsCutoffAt and
	    	// getCountAt index rows through _shownTags, and r walks shownTags in the same order as
	    	// this array.
	    	_shownTags = (Tag[])shownTags.toArray(new Tag[0]);

			if (_mode.isValueCutoffEnabled()) {
				if (shouldDie())
					return;
				/* Filter out rows where the value for each column is less
				 * than the cutoff, and subtract the cutoff-failing cells
				 * from the row and column sums. */
				final int[] colSubtractions = new int[_lib2colSum.size()];
				r = 0;
	    		for (Iterator iter = shownTags.iterator(); iter.hasNext(); r++) {
	    			Tag tag = (Tag)iter.next();
	    			int rowSubtraction = 0;
					boolean validRow = false;
					for (int c = 0; c < _shownLibs.length; c++) {
						boolean validCell = valueMeetsCutoffAt(r, c);
						if (!validCell) {
							int count = getCountAt(r, c);
							rowSubtraction += count; 
							colSubtractions[c] += count;							
						}
						validRow = validRow || validCell;
					}
					if (validRow) {
						if (rowSubtraction > 0) {
							int rowSum = ((Integer)_tag2rowSum.get(tag)).intValue();
							_tag2rowSum.put(tag, new Integer(rowSum - rowSubtraction));
						}
					} else {
						// Removing from the set does not shift r, because r indexes the array
						// built before this loop.
						iter.remove(); // filtered-out
					}
	    		}
				// update col sums by subtracting the hidden cells
				for (int c = 0; c < _shownLibs.length; c++) {
					if (colSubtractions[c] > 0) {
						Library lib = _shownLibs[c];
						int colSum = ((Integer)_lib2colSum.get(lib)).intValue();
						_lib2colSum.put(lib, new Integer(colSum - colSubtractions[c]));
					}
				}
				
				// update the cleansed set of tags
		    	_shownTags = (Tag[])shownTags.toArray(new Tag[0]);
			}
	    	
			if (shouldDie())
				return;
	    	// Sorting is done last; the row and column sums are keyed by tag and library, so the
	    	// new order leaves them intact.
	    	Arrays.sort(_shownTags);
	    	
			if (shouldDie())
				return;
	    	fireTableStructureChanged();
	    	
	    	_progressListener.setIndeterminate(this, false);
	    }
	    
	    private void cacheLibraries() {
	       	final LibraryTableModel libraryTableModel = _libraryPanel.getLibraryTableModel();
			Library[] libs = libraryTableModel.getLibraries();
		    if (libs == null)
		    	return;
	
		    _progressListener.setMaximum(this, libs.length);
		    // Holds the model lock for the whole caching pass.
		    synchronized(TagTableModel.this) {
			    for (int i = 0; i < libs.length && !shouldDie(); i++) {
			    	_progressListener.setValue(this, i + 1);
			    	// Cache libs even if they're not included, since the user
			    	// may choose to include them later on.
			    	Library lib = libs[i];
			    	// The tag links are loaded before the counts are read from them.
			    	lib.link(Library.LINK_TAG);
			    	extractLibraryInfo(lib);
			    }
		    }
	   	}
	    
	    private void extractLibraryInfo(Library lib) {
	    	int totalTags = 0;
	    	Map tag2count = new LinkedHashMap();
	    	// Any early return here leaves the library out of the cache, because the map is stored
	    	// only after the full pass.
	    	if (shouldDie())
	    		return;
	    	Iterator interactions;
	    	try {
	    		interactions = lib.getInteractions(Library.LINK_TAG);
	    	} catch (ConcurrentModificationException x) {
	    		return;
	    	}
	    	while (interactions.hasNext()) {
		    	if (shouldDie())
		    		return;
	    		BiologicalLink tagLink = (BiologicalLink)interactions.next();
	    		Tag tag = (Tag)tagLink.getData(lib);
	    		Integer count = (Integer)tagLink.getProperty(Library.TagLink.FIELD_COUNT);
	    		tag2count.put(tag, count);
	    		totalTags += count.intValue();
	    	}
	    	// The finished map replaces any older one for this library.
	    	_lib2tag2count.put(lib, tag2count);
	    	_lib2totalTags.put(lib, new Integer(totalTags));
	    }
	}

	/**
	 * Restricts the reference libraries to the shown ones and recomputes
	 * the sum of all tag counts in the reference libraries.
	 */
	protected void updateReferenceLibraries() {
	    Collection shownLibs = Arrays.asList(_shownLibs);
	    _refLibs.retainAll(shownLibs);
	    // With no reference left among the shown libraries, the first shown column becomes the
	    // reference.
	    if (_refLibs.size() == 0 && _shownLibs.length > 0) {
	    	_refLibs.add(_shownLibs[0]);
	    }
	    // Outside multi-reference modes only the earliest added reference is kept.
	    if (_refLibs.size() > 1 && !_mode.isMultiReferece()) {
	    	Library lib = (Library)_refLibs.iterator().next();
	    	_refLibs.clear();
	    	_refLibs.add(lib);
	    }
    	_refLibsTotalTags = 0;
    	for (Iterator i = _refLibs.iterator(); i.hasNext();) {
    		// Every reference library needs an entry in _lib2totalTags here, so its tags must
    		// already be cached.
    		_refLibsTotalTags += ((Integer)_lib2totalTags.get(i.next())).intValue();
    	}
	}
	
}
