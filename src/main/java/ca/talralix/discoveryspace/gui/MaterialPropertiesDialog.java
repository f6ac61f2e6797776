/*
 * Builds a Swing panel that edits a Java 3D Material entirely through reflection, so no Java 3D
 * type appears in the source. The constructor accepts only an object whose class is exactly
 * javax.media.j3d.Material. When that material is neither live nor compiled, it turns lighting on
 * and grants component read and write capabilities. jbInit then builds a Canvas3D preview:
 * prepareScene supplies a lit sphere whose Appearance holds this same material. Beside the preview
 * is a grid of four color buttons and a shininess field. The shared listener AL and the shininess
 * listener write edits straight into _material, the object the sphere renders with.
 */
package ca.talralix.discoveryspace.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

class MaterialPropertiesDialog extends JPanel
{
	/**
	 * Canvas3D created in jbInit, kept as Object and cast to Component only when it is added to
	 * the layout.
	 */
	private Object _canvas;
	/**
	 * Material being edited; assigned once in the constructor, returned by getMaterial and shared
	 * with the preview Appearance.
	 */
	private Object _material;
	
	
	/**
	 * Serves all four color buttons; the branch is picked by the action command set in jbInit, and
	 * an unmatched command does nothing.
	 */
	private ActionListener
	AL = new ActionListener ()
	{
		public void actionPerformed (ActionEvent e)
		{
			// The cast holds because AL is only registered on JColorButton instances; the button's
			// background also stores its current color, so the chooser opens on it.
			JButton jb = (JButton) e.getSource ();
			Color c = jb.getBackground ();
			if (e.getActionCommand ().equals ("Ambient"))
			{
				c = JColorChooser.showDialog (MaterialPropertiesDialog.this, "Choose Ambient Color", c);
				
				// showDialog returns null when the chooser is cancelled, which leaves both the
				// button and the material unchanged.
				if (c == null)
					return;
				
				jb.setBackground (c);
				
				// Scales 0–255 channels to the 0–1 floats the setter takes, e.g. red 128 becomes
				// 128 / 255 ≈ 0.502; reflection unboxes each Float to a float argument.
				Float r = new Float (c.getRed () / 255.0f);
				Float g = new Float (c.getGreen () / 255.0f);
				Float b = new Float (c.getBlue () / 255.0f);
				
				try 
				{
					// The button was recolored before this call, so a reflection failure, which is
					// only printed, leaves the button showing the chosen color while the material
					// keeps its old one.
					_material.getClass ().getMethod ("setAmbientColor", new Class[]{float.class, float.class, float.class}).invoke (_material, new Object[]{r, g, b});
				}
				catch (NoSuchMethodException ex) {ex.printStackTrace ();}
				catch (InvocationTargetException ex) {ex.printStackTrace ();}
				catch (IllegalAccessException ex) {ex.printStackTrace ();}

				return;
			}
			// Same steps as the ambient branch, writing through setEmissiveColor.
			if (e.getActionCommand ().equals ("Emissive"))
			{
				c = JColorChooser.showDialog (MaterialPropertiesDialog.this, "Choose Emissive Color", c);
				
				if (c == null)
					return;
				
				jb.setBackground (c);
				
				Float r = new Float (c.getRed () / 255.0f);
				Float g = new Float (c.getGreen () / 255.0f);
				Float b = new Float (c.getBlue () / 255.0f);
				
				try 
				{
					_material.getClass ().getMethod ("setEmissiveColor", new Class[]{float.class, float.class, float.class}).invoke (_material, new Object[]{r, g, b});
				}
				catch (NoSuchMethodException ex) {ex.printStackTrace ();}
				catch (InvocationTargetException ex) {ex.printStackTrace ();}
				catch (IllegalAccessException ex) {ex.printStackTrace ();}

				return;
			}
			// Same steps as the ambient branch, writing through setDiffuseColor.
			if (e.getActionCommand ().equals ("Diffuse"))
			{
				c = JColorChooser.showDialog (MaterialPropertiesDialog.this, "Choose Diffuse Color", c);
				
				if (c == null)
					return;
				
				jb.setBackground (c);
				
				Float r = new Float (c.getRed () / 255.0f);
				Float g = new Float (c.getGreen () / 255.0f);
				Float b = new Float (c.getBlue () / 255.0f);
				
				try 
				{
					_material.getClass ().getMethod ("setDiffuseColor", new Class[]{float.class, float.class, float.class}).invoke (_material, new Object[]{r, g, b});
				}
				catch (NoSuchMethodException ex) {ex.printStackTrace ();}
				catch (InvocationTargetException ex) {ex.printStackTrace ();}
				catch (IllegalAccessException ex) {ex.printStackTrace ();}

				return;
			}
			// Same steps as the ambient branch, writing through setSpecularColor.
			if (e.getActionCommand ().equals ("Specular"))
			{
				c = JColorChooser.showDialog (MaterialPropertiesDialog.this, "Choose Specular Color", c);
				
				if (c == null)
					return;
				
				jb.setBackground (c);
				
				Float r = new Float (c.getRed () / 255.0f);
				Float g = new Float (c.getGreen () / 255.0f);
				Float b = new Float (c.getBlue () / 255.0f);
				
				try 
				{
					_material.getClass ().getMethod ("setSpecularColor", new Class[]{float.class, float.class, float.class}).invoke (_material, new Object[]{r, g, b});
				}
				catch (NoSuchMethodException ex) {ex.printStackTrace ();}
				catch (InvocationTargetException ex) {ex.printStackTrace ();}
				catch (IllegalAccessException ex) {ex.printStackTrace ();}

				return;
			}
		}
	};
	

	public MaterialPropertiesDialog (Object material)
	{
		super ();
		
		// Exact name comparison rejects subclasses as well; a null argument fails earlier with a
		// NullPointerException from getClass.
		if (!material.getClass ().getName ().equals ("javax.media.j3d.Material"))
			throw new IllegalArgumentException ();
			
			// Stored before the try block, so getMaterial returns the material even if the later
			// setup throws.
			_material = material;
		
		try
		{
			
			// Java 3D lets capability bits change only on objects that are neither live nor
			// compiled, so both flags are read before any setCapability call.
			boolean b1 = ((Boolean) _material.getClass ().getMethod ("isLive", null).invoke (_material , null)).booleanValue (); 
			boolean b2 = ((Boolean) _material.getClass ().getMethod ("isCompiled", null).invoke (_material , null)).booleanValue (); 
			
			// For a live or compiled material this block is skipped, and editing then depends on
			// capabilities granted elsewhere.
			if (!b1 && !b2)
			{
				_material.getClass ().getMethod ("setLightingEnable", new Class[]{boolean.class}).invoke (_material, new Object[] {Boolean.TRUE});
				
				// getInt(null) reads the static capability constants.
				Integer readCapability  = new Integer (_material.getClass ().getField ("ALLOW_COMPONENT_READ").getInt (null));
				Integer writeCapability = new Integer (_material.getClass ().getField ("ALLOW_COMPONENT_WRITE").getInt (null));
				
				// The write capability is what lets the color and shininess setters keep working
				// after the preview branch is compiled and made live.
				_material.getClass ().getMethod ("setCapability", new Class[]{int.class}).invoke (_material, new Object[]{readCapability});
				_material.getClass ().getMethod ("setCapability", new Class[]{int.class}).invoke (_material, new Object[]{writeCapability});
				
			}
			
			jbInit ();
			
		}
		catch (Exception ex)
		{
			// Any failure, including one inside jbInit, is only printed, and the panel may then be
			// partly built or empty.
			ex.printStackTrace ();
		}
	}
	
	public Object
	getMaterial ()
	{ return _material; }

	private void	
	jbInit () throws Exception
	{
		// Static method, so invoke receives a null target.
		GraphicsConfiguration gc = (GraphicsConfiguration) Class.forName ("com.sun.j3d.utils.universe.SimpleUniverse").getMethod ("getPreferredConfiguration", new Class[]{}).invoke (null, new Object[]{});
		// A preferred configuration fetched first is passed into the Canvas3D constructor.
		_canvas = Class.forName ("javax.media.j3d.Canvas3D").getConstructor (new Class[]{GraphicsConfiguration.class}).newInstance (new Object[]{gc});
		_canvas.getClass ().getMethod ("setDoubleBufferEnable", new Class[]{boolean.class}).invoke (_canvas, new Object []{Boolean.TRUE});
	
		Object simpleU = Class.forName ("com.sun.j3d.utils.universe.SimpleUniverse").getConstructor (new Class[]{Class.forName ("javax.media.j3d.Canvas3D")}).newInstance (new Object []{_canvas});
		Object viewPlatform = simpleU.getClass ().getMethod ("getViewingPlatform", null).invoke (simpleU, null);
		// Moves the viewer back from the origin so the sphere built by prepareScene is in view.
		viewPlatform.getClass ().getMethod ("setNominalViewingTransform", null).invoke (viewPlatform, null);
		
		Object branchGroup  = prepareScene ();
		// Compiled before attachment; the order matters because adding the branch makes it live.
		branchGroup.getClass ().getMethod ("compile", new Class[]{}).invoke (branchGroup, new Object[]{});
		
		// getMethod matches the parameter type exactly, and branchGroup's class is BranchGroup
		// itself, so the lookup succeeds.
		simpleU.getClass ().getMethod ("addBranchGraph", new Class[]{branchGroup.getClass ()}).invoke (simpleU, new Object[]{branchGroup});
		_canvas.getClass ().getMethod ("setSize", new Class[]{int.class, int.class}).invoke (_canvas, new Object[]{new Integer (100), new Integer (100)});

		// Five rows of label-plus-control pairs: four colors, then shininess.
		JPanel jPanel__property = new JPanel (new GridLayout (5, 2));
		for (int i = 0; i < 4; i++)
		{
			String s = "";
			// A fresh Color3f per row is filled in place by the matching getter.
			Object color3f = Class.forName ("javax.vecmath.Color3f").newInstance (); 
			
			switch (i)
			{
				case 0:
					s = "Ambient";
					_material.getClass ().getMethod ("getAmbientColor", new Class[]{color3f.getClass ()}).invoke (_material, new Object[]{color3f});
					break;
				case 1:
					s = "Emissive";
					_material.getClass ().getMethod ("getEmissiveColor", new Class[]{color3f.getClass ()}).invoke (_material, new Object[]{color3f});
					break;
				case 2:
					s = "Diffuse";
					_material.getClass ().getMethod ("getDiffuseColor", new Class[]{color3f.getClass ()}).invoke (_material, new Object[]{color3f});
					break;
				case 3:
					s = "Specular";
					_material.getClass ().getMethod ("getSpecularColor", new Class[]{color3f.getClass ()}).invoke (_material, new Object[]{color3f});
					break;
			}
			
			jPanel__property.add (new JLabel (s + " "));
			
			// Color3f.get() converts the stored color to an AWT Color, which becomes the button's
			// initial background.
			JColorButton jcb = new JColorButton ((Color) color3f.getClass ().getMethod ("get", null).invoke (color3f, null));
			jcb.setActionCommand (s);
			jcb.addActionListener (AL);
			jPanel__property.add (jcb);
		}
		
		jPanel__property.add (new JLabel ("Shininess "));
		
		// Shows the current shininess as text via String.valueOf of the returned Float.
		JTextField shine = new JTextField (String.valueOf (_material.getClass ().getMethod ("getShininess", null).invoke (_material, null)));
		shine.setActionCommand ("Shininess");
		shine.addActionListener 
		(
			new ActionListener ()
			{
				// Runs when Enter is pressed in the field; text such as "64" becomes 64.0f, while
				// unparsable text only beeps and leaves the material unchanged.
				public void actionPerformed (ActionEvent e)
				{
					try
					{
						_material.getClass ().getMethod ("setShininess", new Class[]{float.class}).invoke (_material, new Object[]{Float.valueOf (((JTextField) e.getSource ()).getText ())});
					}
					catch (NumberFormatException ex) {Toolkit.getDefaultToolkit ().beep ();}
					catch (NoSuchMethodException ex) {ex.printStackTrace ();}
					catch (InvocationTargetException ex) {ex.printStackTrace ();}
					catch (IllegalAccessException ex) {ex.printStackTrace ();}
				}
			}
		);
		jPanel__property.add (shine);
		
		JPanel jPanel__canvas = new JPanel (new GridLayout (1, 1));
		jPanel__canvas.setBorder (new EmptyBorder (4, 4, 4, 4));
		// The cast works because Canvas3D is an AWT Canvas.
		jPanel__canvas.add ((Component) _canvas);
	
		// X_AXIS places the preview on the left and the property grid on the right.
		BoxLayout bl = new BoxLayout (this, BoxLayout.X_AXIS); 
	
		setLayout (bl);	
		
		add (jPanel__canvas);
		add (jPanel__property);
	}

	/**
	 * Returns an uncompiled BranchGroup holding a TransformGroup with the two lights and the
	 * sphere; jbInit compiles and attaches it.
	 */
	private Object
	prepareScene () throws Exception
	{

		Object branchGroup  = Class.forName ("javax.media.j3d.BranchGroup").newInstance ();
		Object transformGroup = Class.forName ("javax.media.j3d.TransformGroup").newInstance ();

		// Mid-gray ambient light, 0.5 per channel.
		Object ambientColor	= Class.forName ("javax.vecmath.Color3f").getConstructor (new Class[]{float.class, float.class, float.class}).newInstance (new Object[]{new Float (0.5f), new Float (0.5f), new Float (0.5f)});
		Object ambientLight	= Class.forName ("javax.media.j3d.AmbientLight").getConstructor (new Class[]{boolean.class, Class.forName ("javax.vecmath.Color3f")}).newInstance (new Object[]{Boolean.TRUE, ambientColor});
		
		ambientLight.getClass ().getMethod ("setEnable", new Class[]{boolean.class}).invoke (ambientLight, new Object[]{Boolean.TRUE});
		// A default BoundingSphere is centered at the origin with radius 1, which encloses the
		// 0.6-radius sphere, so the light reaches it.
		ambientLight.getClass ().getMethod ("setInfluencingBounds", new Class[]{Class.forName ("javax.media.j3d.Bounds")}).invoke (ambientLight, new Object[]{Class.forName ("javax.media.j3d.BoundingSphere").newInstance ()});
		
		transformGroup.getClass ().getMethod ("addChild", new Class[]{Class.forName ("javax.media.j3d.Node")}).invoke (transformGroup, new Object[]{ambientLight});

		// Dim directional light at 0.1 per channel, so the material's own colors dominate the
		// preview.
		Object dlColor		= Class.forName ("javax.vecmath.Color3f").getConstructor (new Class[]{float.class, float.class, float.class}).newInstance (new Object[]{new Float (0.1f), new Float (0.1f), new Float (0.1f)});
		// Direction (-1, -1, -1) sends the light toward negative x, y and z.
		Object dlVector		= Class.forName ("javax.vecmath.Vector3f").getConstructor (new Class[]{float.class, float.class, float.class}).newInstance (new Object[]{new Float (-1.0f), new Float (-1.0f), new Float (-1.0f)});
		Object directionalLight	= Class.forName ("javax.media.j3d.DirectionalLight").getConstructor (new Class[]{boolean.class, Class.forName ("javax.vecmath.Color3f"), Class.forName ("javax.vecmath.Vector3f")}).newInstance (new Object[]{Boolean.TRUE, dlColor, dlVector});
		
		directionalLight.getClass ().getMethod ("setEnable", new Class[]{boolean.class}).invoke (directionalLight, new Object[]{Boolean.TRUE});
		directionalLight.getClass ().getMethod ("setInfluencingBounds", new Class[]{Class.forName ("javax.media.j3d.Bounds")}).invoke (directionalLight, new Object[]{Class.forName ("javax.media.j3d.BoundingSphere").newInstance ()});
		
		transformGroup.getClass ().getMethod ("addChild", new Class[]{Class.forName ("javax.media.j3d.Node")}).invoke (transformGroup, new Object[]{directionalLight});

		Object appearance	= Class.forName ("javax.media.j3d.Appearance").newInstance ();

		// Grants the Appearance permission to have its material written after it becomes live.
		Integer materialWriteCapability = new Integer (appearance.getClass ().getField ("ALLOW_MATERIAL_WRITE").getInt (null));
		appearance.getClass ().getMethod ("setCapability", new Class[]{int.class}).invoke (appearance, new Object[]{materialWriteCapability});

		// The same material object the dialog edits, so setter calls on it change this sphere.
		appearance.getClass ().getMethod ("setMaterial", new Class[]{_material.getClass ()}).invoke (appearance, new Object []{_material});

		// Sphere of radius 0.6 built with the shared Appearance.
		Object sphere = Class.forName ("com.sun.j3d.utils.geometry.Sphere").getConstructor (new Class[]{float.class, appearance.getClass ()}).newInstance (new Object[]{new Float (0.6f), appearance});

		transformGroup.getClass ().getMethod ("addChild", new Class[]{Class.forName ("javax.media.j3d.Node")}).invoke (transformGroup, new Object[]{sphere});
			
		branchGroup.getClass ().getMethod ("addChild", new Class[]{Class.forName ("javax.media.j3d.Node")}).invoke (branchGroup, new Object[]{transformGroup});
	
		return  branchGroup; 
	}
	
	/**
	 * Color swatch button whose width and height always report 20 pixels, whatever bounds the
	 * layout gives it.
	 */
	private class JColorButton extends JButton 
	{
		public 
		JColorButton (Color c)
		{ setBackground (c); }
		
		public int 
		getWidth ()
		{ return 20; }
		
		public int
		getHeight ()
		{ return 20; }
		
		/**
		 * Preferred, minimum and maximum sizes all resolve to 20 × 20 through the overridden
		 * getters.
		 */
		public Dimension
		getPreferredSize ()
		{ return new Dimension (getWidth (), getHeight ()); }
		
		public Dimension
		getMinimumSize ()
		{ return getPreferredSize (); }
		
		public Dimension
		getMaximumSize ()
		{ return getPreferredSize (); }
	}

}
