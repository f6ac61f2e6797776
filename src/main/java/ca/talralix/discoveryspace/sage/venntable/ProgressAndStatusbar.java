/*
 * Shows either a status component or a row of progress bars in one space, switching between them
 * with a card layout. Each task key maps to its own bar. The first call naming a key creates the
 * bar and shows the progress card, and ending the last key brings the status component back.
 */
package ca.talralix.discoveryspace.sage.venntable;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.border.EtchedBorder;

public class ProgressAndStatusbar extends Container implements ProgressListener {
	
    private static final String PROGRESS_BAR = "ProgressBar";
    private static final String STATUS_BAR = "StatusBar";

    private final CardLayout _card = new CardLayout();
    private final Container _progressbarBox = new Container();
    /**
     * Being a Hashtable, it throws NullPointerException for a null key.
     */
    private final Hashtable _progressbars = new Hashtable();

    public ProgressAndStatusbar() {
	this( new JLabel( " " ) );
    }

    public ProgressAndStatusbar(final Component statusbar) {
	final GridLayout gridLayout = new GridLayout();
	gridLayout.setRows(1);
	_progressbarBox.setLayout( gridLayout );
	setLayout( _card );
	// Added first, which getStatusbar relies on when it returns component 0.
	add( statusbar,  STATUS_BAR );
	add( _progressbarBox, PROGRESS_BAR );
    }

    public Component getStatusbar() {
	return getComponent(0);
    }
    
    public void start(final Object key) {
	// A repeated start keeps the existing bar and its value.
	if( _progressbars.containsKey( key ) ) {
	    return;
	}
	final JProgressBar jProgressBar = new JProgressBar();
	jProgressBar.setBorder( BorderFactory.createEtchedBorder(EtchedBorder.LOWERED) );
	// New bars run from 0 to 10 until other bounds are set.
	jProgressBar.setMaximum(10);
	_progressbarBox.add( jProgressBar );
	// Lays the bars out again so they share the single grid row equally.
	_progressbarBox.doLayout();
	_progressbars.put(key, jProgressBar);
	_card.show( this, PROGRESS_BAR );
    }
    
        
    public void end(final Object key) {
	final JProgressBar jProgressBar = (JProgressBar)_progressbars.remove(key);
	if( jProgressBar == null ) {
	    return;
	}
	_progressbarBox.remove( jProgressBar );
	_progressbarBox.doLayout();
	if (_progressbars.isEmpty()) {
	    _card.show(this, STATUS_BAR );
	}
    }

    
    public void endAll() {
	_progressbarBox.removeAll();
	// Drops every bar at once, whatever keys are still open.
	_progressbars.clear();
	_card.show(this, STATUS_BAR );
    }
    
    
    public void setValue(final Object key, final int n) {
	// Each setter starts the key first, so the bar is created on demand and callers may skip
	// start.
	start( key );
	((JProgressBar)_progressbars.get(key)).setValue(n);
    }
    
    
    public void setMinimum(final Object key, final int n) {
	start( key );
	((JProgressBar)_progressbars.get(key)).setMinimum(n);
    }

    public void setMaximum(final Object key, final int n) {
	start( key );
	((JProgressBar)_progressbars.get(key)).setMaximum(n);
    }

    public void setIndeterminate(final Object key, final boolean b) {
	start( key );
	((JProgressBar)_progressbars.get(key)).setIndeterminate(b);
    }

    public int getValue(final Object key) {
	final JProgressBar jProgressBar = (JProgressBar)_progressbars.get(key);
	// Keys without a bar report 0 instead of failing.
	return (jProgressBar == null)? 0 : jProgressBar.getValue();
    }

    public int getMinimum(final Object key) {
	final JProgressBar jProgressBar = (JProgressBar)_progressbars.get(key);
	return (jProgressBar == null)? 0 : jProgressBar.getMinimum();
    }

    public int getMaximum(final Object key) {
	final JProgressBar jProgressBar = (JProgressBar)_progressbars.get(key);
	return (jProgressBar == null)? 0 : jProgressBar.getMaximum();
    }

    public int getActiveCount() {
	return _progressbars.size();
    }

}
