package ca.talralix.discoveryspace.sage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.j3d.Material;
import javax.vecmath.Color3f;

/** Utility class that provides methods to parse material properties.
 *  Files are stored in a very simple format:
 *
 *    material_name||ambient_r,ambient_g,ambient_b|emissive_r,emissive_g,emissive_b|diffuse_r,diffuse_g,diffuse_b|specular_r,specular_g,specular_b|shininess
 *
 *  <code>loadMaterialFromFile(String)</code> and <code>getMaterial(String)</code> retrieve an entire Material object.  However, some methods for working with simple strings
 *  are provided here.
 */
public class MaterialLoader{

	/**
	 * These values only select a case in getMaterial(int); any value other than 1 to 9 or 101 to
	 * 102 makes it throw.
	 */
	public static final int BLACKPLASTIC = 1;
	public static final int SOFTBLUEMETAL = 2;
	public static final int WHITEALUMINUM = 3;
	public static final int CHSTEEL = 4;
	public static final int TUBEP = 5;
	public static final int STELWHEL = 6;
	public static final int REDPLASTIC = 7;
	public static final int YELLOWPLASTIC = 8;
	public static final int WHITEPLASTIC = 9;

	public static final int TREELEAF = 101;
	public static final int TREETRUNK = 102;

	private static final Color3f COLOR3F_BLACK = new Color3f(0.0f,0.0f,0.0f);
	private static final Color3f COLOR3F_WHITE = new Color3f(1.0f,1.0f,1.0f);

	/** The materials loaded by this loader. */
	private Material[] m_materials = null;
	private static String m_currentMaterialFilename = null;
	
	/**
	 * loadMaterialFromFile reads this as a resource name on the system class path, not a
	 * file-system path.
	 */
	public static void setMaterialFilename(String filename){
		m_currentMaterialFilename = filename;
	}

	/** Creates a material descriptor - a string summarizing a Material object's vital properties suitable
	 *  for storing or transmitting over a stream.
	 */
	public static String createMaterialDescriptor(Material m){

		if(m == null){
			throw new IllegalArgumentException("Specified material cannot be null.");
		}

		// Builds the property part of a file line, without the "name||" prefix, so
		// parseMaterialDescriptor can read it back; e.g.
		// "0.12,0.12,0.12|0.0,0.0,0.0|0.12,0.12,0.12|1.0,1.0,1.0|64.0".
		String s = "";
		Color3f c3f = new Color3f();

		m.getAmbientColor( c3f );
		s = s + c3f.x + "," + c3f.y + "," + c3f.z;
		m.getEmissiveColor( c3f );
		s = s + "|" + c3f.x + "," + c3f.y + "," + c3f.z;
		m.getDiffuseColor( c3f );
		s = s + "|" + c3f.x + "," + c3f.y + "," + c3f.z;
		m.getSpecularColor( c3f );
		s = s + "|" + c3f.x + "," + c3f.y + "," + c3f.z;
		s = s + "|" + m.getShininess();

		return s;
	}

	/** Parses the given string and constructs a Material.
	 *
	 *  @throws IOException If the given string is not parsable.
	 */
	public static Material parseMaterialDescriptor(String nextLine) throws IOException{
		
		if(nextLine == null){
			throw new IllegalArgumentException("Material definition line cannot be null.");
		}

		int currIdx = 0;
		int newIdx = 0;
		StringTokenizer st;

		Vector v = new Vector(0,1);

		currIdx = 0;

		// Read in all properties
		while(currIdx < nextLine.length()){

			// Splits on "|". A trailing "|" adds no empty field because the loop stops at the
			// line's end, but "||" inside the line adds one: "a||b" gives three fields. The check
			// below needs exactly five.
			newIdx = nextLine.indexOf("|", currIdx);

			if(newIdx == -1){
				v.addElement(nextLine.substring(currIdx,nextLine.length()));
				newIdx = nextLine.length();
			}
			else
				v.addElement(nextLine.substring(currIdx,newIdx));

			currIdx = newIdx + 1;
		}

		// Finally, turn them into material properties
		if(v.size() != 5)
			throw new IOException("Material file was mangled on line '" + nextLine + "'");

		Color3f[] material_properties = new Color3f[4];

		for(int i = 0; i < 4; i++){
			// StringTokenizer skips empty tokens, so "1,,2,3" still counts as three values and
			// passes.
			st = new StringTokenizer(v.elementAt(i).toString(),",");

			if(st.countTokens() != 3)
				throw new IOException("Material file was mangeld on line fragment '" + v.elementAt(i).toString() + "'");

			float[] c = new float[3];

			for(int j = 0; j < 3; j++){
				// A malformed number throws the unchecked NumberFormatException, not IOException.
				c[j] = Float.parseFloat( st.nextToken() );
			}

			material_properties[i] = new Color3f(c[0],c[1],c[2]);
		}

		float material_shininess = Float.parseFloat( v.elementAt(4).toString() );
			
		Material m = new Material( material_properties[0], material_properties[1], material_properties[2], material_properties[3], material_shininess );
		m.setLightingEnable(true);

		return m;
	}

	/** Loads a material from the file specified via setMaterialFilename(String).
	 *
	 *  @param materialName Search through the file for a material with this name, and return it.
	 *  @return The Material matching the specified name, if it exists.
	 *  @throws IOException If the file could not be opened, or the material file could not be parsed, or no material with the specified name could be found.
	 */
	public static Material loadMaterialFromFile(String materialName) throws IOException{
		
		InputStream in = m_currentMaterialFilename == null ? null : ClassLoader.getSystemResourceAsStream( m_currentMaterialFilename );
		if(in == null)
			throw new IOException("Could not open material file '" + m_currentMaterialFilename + "'");
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		try{
		String nextLine = null;
		int currIdx = 0, newIdx = 0;
		StringTokenizer st;

		while( ( nextLine = br.readLine() ) != null ){
			
			if(nextLine.startsWith("#") || nextLine.equals("")) continue;

			// A line without "||" gives -1 here, and substring then throws
			// StringIndexOutOfBoundsException, even when the line names another material.
			currIdx = nextLine.indexOf("||");
			String material_name = nextLine.substring(0,currIdx);

			// Lines for other names get no further parsing, so their property errors go unnoticed.
			// The first line with a matching name wins, and reading stops there.
			if( !material_name.equals(materialName) )
				continue;

			// Steps over "||"; the rest of the line has the descriptor format.
			currIdx += 2;

			Vector v = new Vector(0,1);

			// Read in all properties
			while(currIdx < nextLine.length()){

				newIdx = nextLine.indexOf("|", currIdx);

				if(newIdx == -1){
					v.addElement(nextLine.substring(currIdx,nextLine.length()));
					newIdx = nextLine.length();
				}
				else
					v.addElement(nextLine.substring(currIdx,newIdx));

				currIdx = newIdx + 1;
			}

			// Finally, turn them into material properties
			if(v.size() != 5)
				throw new IOException("Material file was mangled on line '" + nextLine + "'");

			Color3f[] material_properties = new Color3f[4];

			for(int i = 0; i < 4; i++){
				st = new StringTokenizer(v.elementAt(i).toString(),",");

				if(st.countTokens() != 3)
					throw new IOException("Material file was mangeld on line fragment '" + v.elementAt(i).toString() + "'");

				float[] c = new float[3];

				for(int j = 0; j < 3; j++){
					c[j] = Float.parseFloat( st.nextToken() );
				}

				material_properties[i] = new Color3f(c[0],c[1],c[2]);
			}

			float material_shininess = Float.parseFloat( v.elementAt(4).toString() );
			
			Material m = new Material( material_properties[0], material_properties[1], material_properties[2], material_properties[3], material_shininess );
			m.setLightingEnable(true);

			// getMaterial(String) matches on this name; parseMaterialDescriptor sets no user data.
			m.setUserData(material_name);

			return m;
		}
		
		throw new IOException("Material '" + materialName + "' not found in '" + m_currentMaterialFilename + "'");
		} finally {
			br.close();
		}
	}

	/**
	 * Creates a new MaterialLoader object, preloading a material file into memory.
	 */
	public MaterialLoader(String loadFromFile) throws IOException
	{
		
		// Every non-comment line must parse; one bad line aborts the whole load with an exception.
		Vector vec = new Vector(0,1);
		BufferedReader br = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream(loadFromFile)));
		try{
		String nextLine = null;
		int currIdx = 0, newIdx = 0;
		StringTokenizer st;
		
		while( ( nextLine = br.readLine() ) != null )
		{

			// Only lines starting with "#" and truly empty lines are skipped; a line of spaces is
			// parsed and fails.
			if(nextLine.startsWith("#") || nextLine.equals("")) continue;

			currIdx = nextLine.indexOf("||");
			String material_name = nextLine.substring(0,currIdx);

			currIdx += 2;

			System.out.println(material_name);
			
			Vector v = new Vector(0,1);

			// Read in all properties
			while(currIdx < nextLine.length()){

				newIdx = nextLine.indexOf("|", currIdx);

				if(newIdx == -1){
					v.addElement(nextLine.substring(currIdx,nextLine.length()));
					newIdx = nextLine.length();
				}
				else
					v.addElement(nextLine.substring(currIdx,newIdx));

				currIdx = newIdx + 1;
			}

			// Finally, turn them into material properties
			if(v.size() != 5)
				throw new IOException("Material file was mangled on line '" + nextLine + "'");

			Color3f[] material_properties = new Color3f[4];

			for(int i = 0; i < 4; i++){
				st = new StringTokenizer(v.elementAt(i).toString(),",");

				if(st.countTokens() != 3)
					throw new IOException("Material file was mangeld on line fragment '" + v.elementAt(i).toString() + "'");

				float[] c = new float[3];

				for(int j = 0; j < 3; j++){
					c[j] = Float.parseFloat( st.nextToken() );
				}

				material_properties[i] = new Color3f(c[0],c[1],c[2]);
			}

			float material_shininess = Float.parseFloat( v.elementAt(4).toString() );
			
			Material m = new Material( material_properties[0], material_properties[1], material_properties[2], material_properties[3], material_shininess );
			m.setLightingEnable(true);

			m.setUserData(material_name);

			// Duplicate names are all kept in file order; getMaterial(String) returns the first.
			vec.addElement(m);
		}
		} finally {
			br.close();
		}

		// The cache is assigned only after the whole file has parsed, so a failed load leaves the
		// earlier cache in place.
		m_materials = new Material[vec.size()];

		for(int i = 0; i < vec.size(); i++){
			m_materials[i] = (Material)vec.elementAt(i);
		}
	}

	/**
	 * Returns a specified material, if it was cached from a material file.
	 *
	 * @throws IOException If the specified material can't be found.
	 */
	public Material getMaterial( String materialName ) throws IOException{
		
		// A null or unknown name matches nothing and ends in the IOException below.
		for(int i = 0; i < m_materials.length; i++){
			if( m_materials[i].getUserData().equals(materialName) )
				return m_materials[i];
		}

		throw new IOException("Couldn't find material '" + materialName + "'");
	}
	
	/**
	 * Retrieves a pre-specified material by its type constant.
	 *
	 * @throws IllegalArgumentException If the type is not one of the constants above.
	 */
	public static Material getMaterial(int materialType) {

		// Each call builds a new Material, so changing one does not affect the others. These
		// materials carry no user-data name, so getMaterial(String) cannot find them.
		switch(materialType){
			case BLACKPLASTIC:
				return new Material(new Color3f(0.12f,0.12f,0.12f), COLOR3F_BLACK, new Color3f(0.12f,0.12f,0.12f), COLOR3F_WHITE, 64.0f);
			case SOFTBLUEMETAL:
				return new Material(new Color3f(0.0f,0.0f,0.63f), COLOR3F_BLACK, new Color3f(0.27f,0.45f,0.67f), new Color3f(0.04f,0.06f,0.96f), 64.0f);
			case WHITEALUMINUM:				
				return new Material(new Color3f(0.92f,0.92f,0.92f), COLOR3F_BLACK, new Color3f(0.43f,0.43f,0.43f), new Color3f(0.85f,0.85f,0.85f), 64.0f);
			case CHSTEEL:
				return new Material(COLOR3F_BLACK, COLOR3F_BLACK, new Color3f(0.28f,0.28f,0.28f), new Color3f(0.68f,0.68f,0.68f), 64.0f);
			case TUBEP:
				return new Material(new Color3f(1.0f,0.45f,0.40f), COLOR3F_BLACK, new Color3f(1.0f,0.45f,0.40f), new Color3f(1.0f,0.89f,0.89f), 64.0f);
			case STELWHEL:
				return new Material(new Color3f(0.45f,0.45f,0.45f), COLOR3F_BLACK, new Color3f(0.75f,0.75f,0.75f), COLOR3F_BLACK, 64.0f);
			case REDPLASTIC:
				return new Material(new Color3f(0.78f,0.12f,0.12f), COLOR3F_BLACK, new Color3f(0.78f,0.12f,0.12f), COLOR3F_WHITE, 64.0f);
			case YELLOWPLASTIC:
				return new Material(new Color3f(1.0f,1.0f,0.0f), COLOR3F_BLACK, new Color3f(1.0f,1.0f,0.0f), COLOR3F_WHITE, 64.0f);
			case WHITEPLASTIC:
				return new Material(new Color3f(0.81f,0.81f,0.81f), COLOR3F_BLACK, new Color3f(0.81f,0.81f,0.81f), COLOR3F_WHITE, 64.0f);

			case TREELEAF:
				return new Material(new Color3f(0.0f,0.16f,0.01f), COLOR3F_BLACK, new Color3f(0.02f,0.30f,0.0f), COLOR3F_WHITE, 64.0f);
			case TREETRUNK:
				return new Material(new Color3f(0.23f,0.12f,0.0f), COLOR3F_BLACK, new Color3f(0.27f,0.21f,0.14f), COLOR3F_WHITE, 64.0f);
		}

		throw new IllegalArgumentException("Material type '" + materialType + "' not found");

	}

}
