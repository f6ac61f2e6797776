/*
 * Provides a dialog owned by the application frame, with helpers that place it over its owner,
 * over a component or against a component's corners, and that block input while work runs. The
 * static instance methods build a modal prompt from caller content and a button set. Each button,
 * and optionally a key binding, writes a code into a one-element array and disposes the dialog,
 * and the method returns that code once the dialog is gone. The newest prompt is also kept in
 * static fields so okButton__Click can answer it from elsewhere. Every show recenters the dialog
 * over its owner through the overridden setVisible.
 */
package ca.talralix.discoveryspace;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;



public class ApplicationDialog extends JDialog {

	/**
	 * Button sets are matched by equality in instance, not as bit flags. BUTTONS_OK_CANCEL happens
	 * to equal OK|CANCEL, but YES_NO_CANCEL (5) is not YES_NO|CANCEL. A value outside 1 to 5 adds
	 * no buttons, so the prompt can then only be closed from the window frame.
	 */
	public static final int BUTTONS_OK = 1;
	public static final int BUTTONS_CANCEL = 2;
	public static final int BUTTONS_OK_CANCEL = 3;
	public static final int BUTTONS_YES_NO =  4;
	public static final int BUTTONS_YES_NO_CANCEL =  5;

	/**
	 * OK and YES share the code 0, which cannot clash because no button set shows both.
	 * CANCEL_OPTION (2) is also what instance returns when the window is closed without a button.
	 */
	public static final int OK_OPTION = 0;
	public static final int CANCEL_OPTION = 2;
	public static final int YES_OPTION = 0;
	public static final int NO_OPTION = 1;




	public ApplicationDialog() {
		super( DISCOVERYspace.getApplicationFrame() );
		init();
	}

	public ApplicationDialog( boolean modal ) {
		super( DISCOVERYspace.getApplicationFrame(), modal );
		init();
	}

	public ApplicationDialog( String title, boolean modal ) {
		super( DISCOVERYspace.getApplicationFrame(), title, modal );
		init();
	}

	public ApplicationDialog( String title, boolean modal, GraphicsConfiguration gc ) {
		super( DISCOVERYspace.getApplicationFrame(), title, modal, gc );
		init();
	}

	private void init() {
	}


	/**
	 * The empty listeners still make the glass pane consume mouse and key events, so once it is
	 * visible, input stops there instead of reaching the components below. Requesting focus for it
	 * moves keystrokes off the focused field. Each call should be paired with unblock, which
	 * reverses every step.
	 */
	public void block() {
		getGlassPane().addMouseListener( MOUSE_LISTENER );
		getGlassPane().addKeyListener( KEY_LISTENER );
		getGlassPane().setVisible( true );
		getGlassPane().requestFocusInWindow();
		setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
	}

	public void unblock() {
		getGlassPane().removeMouseListener( MOUSE_LISTENER );
		getGlassPane().removeKeyListener( KEY_LISTENER );
		getGlassPane().setVisible( false );
		setCursor( Cursor.getDefaultCursor() );
	}

	/**
	 * Shared by every dialog: the listener has no behaviour, and its presence alone is what makes
	 * the glass pane swallow events.
	 */
	private static final MouseListener MOUSE_LISTENER = new MouseAdapter() {
	};

	private static final KeyListener KEY_LISTENER = new KeyAdapter() {
	};



	/**
	 * Shows a prompt without keyboard shortcuts. The same button-set and return-code rules apply
	 * as for the four-argument form.
	 */
	public static final int instance( String message, Component temp, int buttons ) {
		return instance(message, temp, buttons, false);
	}

	/**
	 * These hold only the most recently opened prompt, and okButton__Click acts on whichever
	 * dialog was opened last.
	 */
	private static int[] instanceResult = null;
	private static ApplicationDialog instanceDialog = null;

	/**
	 * Returns 0 for OK or Yes, 1 for No and 2 for Cancel or a window close. The content is added
	 * as-is, so the caller passes a component not already shown elsewhere.
	 */
	public static final int instance( String title, Component content, int parameter, boolean useKeys ) {

		// Keep the instance for the listener fxns..
		instanceDialog = new ApplicationDialog( title, true );

		instanceDialog.getContentPane().setLayout( new BorderLayout() );

		// A 1x1 grid stretches the single content component to fill the whole centre of the
		// dialog.
		JPanel mainPanel = new JPanel( new GridLayout(1, 1) );


		mainPanel.add( content );




		instanceDialog.getContentPane().add( mainPanel,
		                                     BorderLayout.CENTER );

		JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );

		// Init the results array.  The other buttons will overwrite this.
		instanceResult = new int[] {2};
		// The listeners capture these locals rather than the static fields, so a button always
		// answers its own dialog and array even if another instance call has since replaced the
		// statics.
		final ApplicationDialog dialog = instanceDialog;
		final int[] result = instanceResult;

		final JButton okButton = new JButton("OK");
		okButton.setMnemonic('O');
		okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ale){
						result[0] = 0;
						dialog.dispose();
				}
		});

		final JButton yesButton = new JButton("Yes");
		yesButton.setMnemonic('Y');
		yesButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ale){
						 result[0] = 0;
						 dialog.dispose();
				}
		});

		final JButton noButton = new JButton("No");
		noButton.setMnemonic('N');
		noButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ale){
						result[0] = 1;
						dialog.dispose();
				}
		});


		final JButton cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic('C');
		cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ale){
				result[0] = 2;
				dialog.dispose();
				}
		});



		if (
			(parameter == ApplicationDialog.BUTTONS_OK)
			|| (parameter == ApplicationDialog.BUTTONS_OK_CANCEL)
			) 		{
			buttonPanel.add(okButton);
			
			if(useKeys) {
				// Bindings go in the panel's default input map, so they fire only while mainPanel
				// itself holds focus. The true flag triggers on key release. Enter is bound to OK
				// as well as O and Shift+O.
				mainPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_O, 0, true), "OK");
				mainPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.SHIFT_MASK, true), "OK");
				mainPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "OK");
				mainPanel.getActionMap().put("OK", new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						// doClick runs the button's own listener, so a key and a mouse click set
						// the same code and dispose the dialog the same way.
						okButton.doClick();
					}
				});
				
			}
		}


		if (
			(parameter == ApplicationDialog.BUTTONS_YES_NO)
			|| (parameter == ApplicationDialog.BUTTONS_YES_NO_CANCEL)
			)
		{
			buttonPanel.add(yesButton);
			
			if(useKeys) {
				mainPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, 0, true), "YES");
				mainPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.SHIFT_MASK, true), "YES");
				mainPanel.getActionMap().put("YES", new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						yesButton.doClick();
					}
				});

			}
		}
		// Repeats the Yes/No test so that No is added after Yes, giving the button order Yes, No,
		// Cancel in the right-aligned flow.
		if (
			(parameter == ApplicationDialog.BUTTONS_YES_NO)
			|| (parameter == ApplicationDialog.BUTTONS_YES_NO_CANCEL)
			)
		{
			buttonPanel.add( noButton);
			
			if(useKeys) {
				mainPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_N, 0, true), "NO");
				mainPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.SHIFT_MASK, true), "NO");
				mainPanel.getActionMap().put("NO", new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						noButton.doClick();
					}
				});
				
			}
		}




		if (
			(parameter == ApplicationDialog.BUTTONS_CANCEL)
			|| (parameter == ApplicationDialog.BUTTONS_OK_CANCEL)
			|| (parameter == ApplicationDialog.BUTTONS_YES_NO_CANCEL)
			)
		{
			buttonPanel.add( cancelButton);
			
			if(useKeys) {
				mainPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, 0, true), "CANCEL");
				mainPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.SHIFT_MASK, true), "CANCEL");
				mainPanel.getActionMap().put("CANCEL", new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						cancelButton.doClick();
					}
				});
			}
		}

		instanceDialog.getContentPane().add( buttonPanel,
		                             BorderLayout.SOUTH );

		// pack must come before setVisible, because the overridden setVisible centers using
		// getWidth and getHeight. Without it, both would still be 0 and the dialog would be placed
		// by its top-left corner.
		instanceDialog.pack();
		// The dialog is modal, so this call does not return until a button or the window frame
		// hides it.
		instanceDialog.setVisible( true );



		//
		// Wait until the instanceDialog isShowing() == false (i.e. ok, yes, no, cancel was clicked).
		while (dialog.isShowing()==true) {
			try {
		      Thread.currentThread();
		      Thread.sleep(250);
		    }
		    catch (InterruptedException exception) {
		    }
			Thread.currentThread();
			Thread.yield();
		}


		// Holds whatever the last button wrote, or the initial 2 if none was pressed.
		return result[0];
	}

	/**
	 * Acts like pressing OK on the newest prompt, even when that prompt has no OK button. It does
	 * nothing before the first instance call.
	 */
	public static void okButton__Click() {
		if( (instanceResult != null) && (instanceDialog != null)) {
			instanceResult[0] = 0;
			instanceDialog.dispose();
		}
	}




	/**
	 * Any location set before showing, for example by lowerLeft, is replaced here. Corner
	 * placement therefore only sticks when applied after the dialog is already showing.
	 */
	public void setVisible(boolean b) {
		if(b) {
			center();
		}
		super.setVisible(b);
	}


	/**
	 * Aligns the dialog's left edge and bottom edge with the component's, then clamps it fully on
	 * screen. Example: component at y 700 with height 100, dialog height 200 and screen height 768
	 * give y0 = 600. Since 600 + 200 > 768, y becomes 568.
	 */
	public void lowerLeft(Component c) {
		int x0 = (int) c.getLocationOnScreen().getX();
		// getLocationOnScreen requires the component to be showing; the dialog's own size must be
		// final, so call after pack.
		int y0 = (int) c.getLocationOnScreen().getY() + (int) c.getSize().getHeight() - (int) this.getSize().getHeight();

		int x = x0;
		int y = y0;


		if (x<0) {
			x = 0;
		}
		if (x+ (int) this.getSize().getWidth() > (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth()) {
			x = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() - (int) this.getSize().getWidth();
		}

		if (y<0) {
			y = 0;
		}
		if (y+ (int) this.getSize().getHeight() > (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight()) {
			y = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - (int) this.getSize().getHeight();
		}



		this.setLocation(x,y);


	}


	/**
	 * Aligns the right and bottom edges with the component's, then applies the same four clamps as
	 * lowerLeft.
	 */
	public void lowerRight(Component c) {
		int x0 = (int) c.getLocationOnScreen().getX() + (int) c.getSize().getWidth() - (int) this.getSize().getWidth();
		int y0 = (int) c.getLocationOnScreen().getY() + (int) c.getSize().getHeight() - (int) this.getSize().getHeight();

		int x = x0;
		int y = y0;


		if (x<0) {
			x = 0;
		}
		if (x+ (int) this.getSize().getWidth() > (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth()) {
			x = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() - (int) this.getSize().getWidth();
		}

		if (y<0) {
			y = 0;
		}
		if (y+ (int) this.getSize().getHeight() > (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight()) {
			y = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - (int) this.getSize().getHeight();
		}

		this.setLocation(x,y);
	}

	/**
	 * Aligns the right edge and top edge with the component's. The clamps keep the whole dialog
	 * within the primary screen size.
	 */
	public void upperRight(Component c) {
		int x0 = (int) c.getLocationOnScreen().getX() + (int) c.getSize().getWidth() - (int) this.getSize().getWidth();
		int y0 = (int) c.getLocationOnScreen().getY();

		int x = x0;
		int y = y0;


		if (x<0) {
			x = 0;
		}
		if (x+ (int) this.getSize().getWidth() > (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth()) {
			x = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() - (int) this.getSize().getWidth();
		}

		if (y<0) {
			y = 0;
		}
		if (y+ (int) this.getSize().getHeight() > (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight()) {
			y = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - (int) this.getSize().getHeight();
		}

		this.setLocation(x,y);
	}

	/**
	 * Puts the dialog's top-left corner on the component's top-left corner, clamped like the other
	 * corner methods.
	 */
	public void upperLeft(Component c) {
		int x0 = (int) c.getLocationOnScreen().getX();
		int y0 = (int) c.getLocationOnScreen().getY();

		int x = x0;
		int y = y0;


		if (x<0) {
			x = 0;
		}
		if (x+ (int) this.getSize().getWidth() > (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth()) {
			x = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() - (int) this.getSize().getWidth();
		}

		if (y<0) {
			y = 0;
		}
		if (y+ (int) this.getSize().getHeight() > (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight()) {
			y = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - (int) this.getSize().getHeight();
		}

		this.setLocation(x,y);
	}


	/**
	 * Centers on the owner window. Example: owner at (100,50) sized 800x600 and dialog 300x200
	 * give x = 100 + 500/2 = 350 and y = 50 + 400/2 = 250.
	 */
	public void center() {

		Window window = this.getOwner();
		int windowWidth = window.getWidth();
		int windowHeight = window.getHeight();

		int dialogWidth = this.getWidth();
		int dialogHeight = this.getHeight();

		int windowX = (int) window.getLocation().getX();
		int windowY = (int) window.getLocation().getY();

		int x0 = windowX + (windowWidth - dialogWidth)/2;
		int y0 = windowY + (windowHeight - dialogHeight)/2;

		int x = x0;
		int y = y0;


		// Unlike the corner methods, this only pulls the dialog back when its left or top edge
		// lies beyond the screen, so a partly overhanging dialog stays where it is.
		if (x > (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth()) {
			x = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() - dialogWidth;
		}
		if (x<0) {
			x = 0;
		}


		if (y > (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight()) {
			y = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - dialogHeight;
		}
		if (y<0) {
			y = 0;
		}


		this.setLocation(x,y);
	}


	/**
	 * Same arithmetic as center, but measured from the component's on-screen position, so the
	 * component must be showing.
	 */
	public void center(Component c) {

		int windowWidth = c.getWidth();
		int windowHeight = c.getHeight();

		int dialogWidth = this.getWidth();
		int dialogHeight = this.getHeight();

		int windowX = (int) c.getLocationOnScreen().getX();
		int windowY = (int) c.getLocationOnScreen().getY();

		int x0 = windowX + (windowWidth - dialogWidth)/2;
		int y0 = windowY + (windowHeight - dialogHeight)/2;

		int x = x0;
		int y = y0;


		if (x > (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth()) {
			x = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth() - dialogWidth;
		}
		if (x<0) {
			x = 0;
		}


		if (y > (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight()) {
			y = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight() - dialogHeight;
		}
		if (y<0) {
			y = 0;
		}


		this.setLocation(x,y);
	}

	/**
	 * Same as center.
	 */
	public void centre() {
		this.center();
	}
}
