/*
 * Defines the application's default keyboard shortcuts as public static KeyStroke fields, built
 * once when the class loads and read by the code that binds actions. The fields are not final, so
 * reassigning one changes the shortcut seen by any later reader.
 */
package ca.talralix.discoveryspace;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/** this class contains the default list of keyboard short cuts in the 
  * application */
public class ApplicationShortcuts {
	// keyboard shortcuts
	public static KeyStroke KEYSTROKE_DATABASE_CONNECT = KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0);
	public static KeyStroke KEYSTROKE_NEW_PROJECT = KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK);
	public static KeyStroke KEYSTROKE_OPEN_PROJECT = KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK);
	public static KeyStroke KEYSTROKE_SAVE_PROJECT = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK);
	public static KeyStroke KEYSTROKE_QUIT = KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK);
	/**
	 * Adding the masks gives Ctrl+Shift+P, the same as a bitwise OR because CTRL_MASK and
	 * SHIFT_MASK are distinct single bits.
	 */
	public static KeyStroke KEYSTROKE_PRINTER_SETUP = KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK + InputEvent.SHIFT_MASK);
	/**
	 * A modifier of 0 means the bare key, with no Ctrl, Shift or Alt held.
	 */
	public static KeyStroke KEYSTROKE_HELP = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
	public static KeyStroke KEYSTROKE_SELECTALL = KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK);
	public static KeyStroke KEYSTROKE_FIND = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK);
	public static KeyStroke KEYSTROKE_DELETE = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
	public static KeyStroke KEYSTROKE_COPY = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK);
	public static KeyStroke KEYSTROKE_CUT = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK);
	public static KeyStroke KEYSTROKE_PASTE = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK);
}
