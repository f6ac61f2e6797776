/*
 * Defines the calls a long task uses to report progress under a key of its choosing: open and
 * close an entry, set its bounds, value and indeterminate mode, and read them back.
 */
package ca.talralix.discoveryspace.sage.venntable;

public interface ProgressListener {
    
    public abstract void start(Object key);
    
    public abstract void end(Object key);
    
    public abstract void endAll();
    
    public abstract void setValue(Object key, int n);
    
    public abstract void setMinimum(Object key, int n);
    
    public abstract void setMaximum(Object key, int n);
    
    public abstract void setIndeterminate(Object key, boolean b);
    
    public abstract int getValue(Object key);
    
    public abstract int getMinimum(Object key);
    
    public abstract int getMaximum(Object key);

    public abstract int getActiveCount();
    
    /**
     * Implements every call as a no-op whose queries all return 0, so a subclass need override
     * only the calls it uses.
     */
    public static class Adaptor implements ProgressListener {
	public void start(Object key) {}
	public void end(Object key) {}
	public void endAll() {}
	public void setValue(Object key, int n) {}
	public void setMinimum(Object key, int n) {}
	public void setMaximum(Object key, int n) {}
	public void setIndeterminate(Object key, boolean b) {}
	public int getValue(Object key) {return 0;}
	public int getMinimum(Object key) {return 0;}
	public int getMaximum(Object key) {return 0;}
	public int getActiveCount() {return 0;}
    }

}
