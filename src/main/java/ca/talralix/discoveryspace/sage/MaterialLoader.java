package ca.talralix.discoveryspace.sage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.j3d.Material;
import javax.vecmath.Color3f;

/**
 * <p>
 * Simple class to load material definitions for objects from a resource
 * file. The file is expected to contain one entry per each line. Each entry must have five values:
 * <ul>
 *  <li> Ambient color in r,g,b format
 *  <li> Emissive color in r,g,b format
 *  <li> Diffuse color in r,g,b format
 *  <li> Specular color in r,g,b format
 *  <li> Shininess factor of a material
 * </ul>
 * The various components must be separated by "|" character.
 * </p>
 * <p> Lines that begin with a '#' and empty lines are skipped.
 */
public class MaterialLoader {

    /**
     * Keys for getMaterial(int). A new key needs its own case there, or that method throws
     * IllegalArgumentException for it.
     */
    public final static int BLACKPLASTIC           = 1;
    public final static int SOFTBLUEMETAL          = 2;
    public final static int WHITEALUMINUM          = 3;
    public final static int CHSTEEL                = 4;
    public final static int TUBEP                  = 5;
    public final static int STELWHEL               = 6;
    public final static int REDPLASTIC             = 7;
    public final static int YELLOWPLASTIC          = 8;
    public final static int WHITEPLASTIC           = 9;
    public final static int TREELEAF               = 101;
    public final static int TREETRUNK              = 102;
    private final static Color3f COLOR3F_BLACK = new Color3f(0.0f,0.0f,0.0f);
    private final static Color3f COLOR3F_WHITE = new Color3f(1.0f, 1.0f, 1.0f);

    /** Collection of all materials loaded by this loader */
    private Material[] m_materials = null;

    /**
     * Static, so one setting applies to every later loadMaterialFromFile call.
     */
    private static String m_currentMaterialFilename;

    public static void setMaterialFilename(String filename){
        m_currentMaterialFilename = filename;
    }

    /**
     * Produces the description half of a file line, without the name and "||", in the order
     * parseMaterialDescriptor reads it. Float.toString output parses back to the same float, so a
     * round trip keeps the values. An ambient colour of (0.12, 0.12, 0.12) starts the string with
     * "0.12,0.12,0.12|", and shininess 64 ends it with "|64.0". The lighting-enable flag is not
     * written.
     */
    public static String createMaterialDescriptor( Material m ){
        String s = "";
        Color3f c3f = new Color3f();
        if( m == null ){
            throw new IllegalArgumentException( "Specified material cannot be null.");
        }

        // Get the color components of this material
        m.getAmbientColor(c3f);
        s = s + c3f.x + "," + c3f.y + "," + c3f.z;

        m.getEmissiveColor(c3f);
        s = s + "|" + c3f.x + "," + c3f.y + "," + c3f.z;

        m.getDiffuseColor(c3f);
        s = s + "|" + c3f.x + "," + c3f.y + "," + c3f.z;

        m.getSpecularColor(c3f);
        s = s + "|" + c3f.x + "," + c3f.y + "," + c3f.z;

        s = s + "|" + m.getShininess();

        return s;
    }

    /**
     * Parses one description in the format createMaterialDescriptor writes. Passing a whole file
     * line fails: "name||a|b|c|d|e" splits into seven segments and throws IOException. Unlike the
     * file loaders, the result gets no user data name.
     */
    public static Material parseMaterialDescriptor( String nextLine ) throws IOException{
            if( nextLine == null ){
            throw new IllegalArgumentException( "Material definition line cannot be null.");
        }
            int currIdx = 0;
            int newIdx = 0;

            // Store all the components in a vector to check how many were found;
            // Note that it should contain 4 different color values and a shine factor
            Vector v = new Vector<>(0,1);
            // Parse that line using the '|' character as delimiters; each component should then be in .r,.g,.b format
            while( currIdx < nextLine.length() ){
                // Parse this line using "|" as a delimiter
                // Get the next index of '|'
                newIdx = nextLine.indexOf("|", currIdx);
                // If can't find the character, capture the whole string until the end
                if( newIdx == -1 ){
                        v.addElement( nextLine.substring(currIdx, nextLine.length()) );
                        // Ends the loop after this last segment. A trailing "|" adds no segment;
                        // an inner "||" adds an empty one.
                        newIdx = nextLine.length();
                }else{
                        // Otherwise, get only a substring
                        v.addElement( nextLine.substring(currIdx, newIdx) );
                }

                // Advance the index to continue search
                currIdx = newIdx + 1;
            }
            // At this point, the vector v should contain 5 different elements if the parsing went ok
            if( v.size() != 5 ){
                // It didn't parse correctly
                throw new IOException("Material file was mangled on line '" + nextLine + "'");
            }

            // Got this far... It must mean that a material definition is there; parse it now
            // Each material definition consist of ambient, emissive, diffuse, and specular components
            Color3f[] material_properties = new Color3f[4];
            for( int i=0; i < 4; i++ ){
                // Get the string in the vector that should be of form a,b,c ( this will be ambient component, etc)
                StringTokenizer st = new StringTokenizer( v.elementAt(i).toString(), "," );
                if( st.countTokens() != 3 ){
                        throw new IOException( "Material file was mangeld on line fragment '" + v.elementAt(i).toString() + "'" );
                }
                float[] c = new float[3];
                // Retrieve the coordinate components
                for( int j=0; j < 3; j++ ){
                        // Non-numeric values throw NumberFormatException rather than IOException.
                        c[j] = Float.parseFloat( st.nextToken() );
                }
                // Allocate a buffer for this colour and store the colour components in it.
                material_properties[i] = new Color3f(c[0], c[1], c[2]);
            }
            // The final component of a defintion is the shininess factor
            // That should be a last of the components
            float material_shininess = Float.parseFloat( v.elementAt(4).toString() );

            // Note: A material has the following parameters:
            // Ambient component, emissive component, diffuse component, and a spectular component
            Material m = new Material( material_properties[0], material_properties[1], material_properties[2], material_properties[3], material_shininess );
            // Enable lighting on this material
            m.setLightingEnable(true);

        return m;
    }

    /**
     * Loads a specified material from the current material file.
     * There should be one and only one entry for each materialName.
     * @param materialName Name of the material to be loaded from file.
     * @return  Material corresponding to materialName.
     * @throws IOException  Reading the file failed, or the material was not found in it.
     */
    public static Material loadMaterialFromFile( String materialName ) throws IOException {
            // The resource is found through the system class loader using
            // m_currentMaterialFilename, so setMaterialFilename must be called first.
            InputStream in = m_currentMaterialFilename == null ? null : ClassLoader.getSystemResourceAsStream( m_currentMaterialFilename );
            if( in == null )
                throw new IOException( "Could not open material file '" + m_currentMaterialFilename + "'" );
            BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
            try {
            String nextLine = null;

            int currIdx = 0;
            int newIdx = 0;

            // Read all lines in the file to attempt to find a match to material name
            while( ( nextLine = br.readLine()) != null ){

                // There may be comments on some lines; skip them...
                if( nextLine.startsWith("#") || nextLine.equals("") ){
                    continue;
                }
                // If a line is a valid one, there should be two || (with a material as 1st and material description as 2nd)
                currIdx = nextLine.indexOf("||");
                // Every non-comment line up to the match goes through this, so a line without "||"
                // anywhere above the wanted name still throws StringIndexOutOfBoundsException.
                // Lines after the match are never read.
                String material_name = nextLine.substring(0, currIdx);


                // If this material is the one we are looking for, continue onwards to read and parse its description
                // Note: If we get to this point, the material description must be on the same line as a material name
                if( material_name.equals( materialName ) ){
                    // Create a new material based on this description
                    currIdx += 2;

                    // At this point, did find a match
                    // Store all the components in a vector to check how many were found;
                    // Note that it should contain 4 different color values and a shine factor
                    Vector v = new Vector<>(0,1);

                    // Parse that line using the '|' character as delimiters; each component should then be in .r,.g,.b format
                    while( currIdx < nextLine.length() ){

                            // Parse this line using "|" as a delimiter
                            // Get the next index of '|'
                            newIdx = nextLine.indexOf("|", currIdx);
                            // If can't find the character, capture the whole string until the end
                            if( newIdx == -1 ){
                                    v.addElement( nextLine.substring(currIdx, nextLine.length()) );
                                    // Ends the loop after this last segment; see the constructor
                                    // for how "|" placement affects the count.
                                    newIdx = nextLine.length();
                            }else{
                                    // Otherwise, get only a substring
                                    v.addElement( nextLine.substring(currIdx, newIdx) );
                            }

                            // Advance the index to continue search
                            currIdx = newIdx + 1;
                    }
                    // At this point, the vector v should contain 5 different elements if the parsing went ok
                    if( v.size() != 5 ){
                        // It didn't parse correctly
                        throw new IOException("Material file was mangled on line '" + nextLine + "'");
                    }

                    // Got this far... It must mean that a material definition is there; parse it now
                    // Each material definition consist of ambient, emissive, diffuse, and specular components
                    Color3f[] material_properties = new Color3f[4];
                    for( int i=0; i < 4; i++ ){
                        // Get the string in the vector that should be of form a,b,c ( this will be ambient component, etc)
                        StringTokenizer st = new StringTokenizer( v.elementAt(i).toString(), "," );
                        if( st.countTokens() != 3 ){
                                throw new IOException( "Material file was mangeld on line fragment '" + v.elementAt(i).toString() + "'" );
                        }

                        float[] c = new float[3];
                        // Retrieve the coordinate components
                        for( int j=0; j < 3; j++ ){
                                // Non-numeric values throw NumberFormatException rather than
                                // IOException.
                                c[j] = Float.parseFloat( st.nextToken() );
                        }
                        // Allocate a buffer for this colour and store the colour components in it.
                        material_properties[i] = new Color3f(c[0], c[1], c[2]);
                    }
                    // The final component of a defintion is the shininess factor
                    // That should be a last of the components
                    float material_shininess = Float.parseFloat( v.elementAt(4).toString() );

                    // Note: A material has the following parameters:
                    // Ambient component, emissive component, diffuse component, and a spectular component
                    Material m = new Material( material_properties[0], material_properties[1], material_properties[2], material_properties[3], material_shininess );
                    // Enable lighting on this material
                    m.setLightingEnable(true);
                    // User data will the name of this material
                    m.setUserData( material_name );

                    // The first line whose name matches wins; later duplicates are ignored and
                    // their descriptions never checked.
                    return m;

                // Not a match for the material name; continue
                }else{
                    continue;
                }
        } // throw exception if gets here.
            } finally {
                br.close();
            }

        // Reached after the whole resource is read without a match, including when it holds only
        // comments and empty lines.
        throw new IOException("Material '" + materialName + "' not found in '" + m_currentMaterialFilename + "'");
    }

    /**
     * Return a new <code>MaterialLoader</code> with all the material definitions from a
     * specified <code>String</code> of filename.
     * <p>
     * The <code>String</code> specified is expected to point to a resource that contains
     * material definitions. Should any file errors occur, an <code>IOException</code> object is thrown.
     * </p>
     * <p>
     * The file itself is expected to contain material definitions one after another, with each
     * line having the following format:
     * <ul>
     *  <li> material name1||<material description> </li>
     *  <li>                            ...                           </li>
     *  <li> material nameN||<material description> </li>
     * </ul>
     * Each material description consists of five components separated from each other
     * by "|" character. The order is always:
     * <ul>
     * <li> ambient r,g,b | emissive r,g,b | diffuse r,g,b | specular r,g,b | shine factor </li>
     * </ul>
     * </p>
     * @param     filename        <code>String</code> object containing the name of the file
     *                            that contains the information about materials used in a simulation.
     *
     * @exception IOException     Thrown if file could not be read for any reason.
     */
    public MaterialLoader( String filename ) throws IOException {

        // Materials are gathered here first so that m_materials is only replaced once the whole
        // file has parsed.
        Vector vec = new Vector<>(0,1);

        // Load all materials from the file.
        BufferedReader br = new BufferedReader( new InputStreamReader( ClassLoader.getSystemResourceAsStream( filename ) ) );
        try {

        String nextLine = null;
        int currIdx = 0;
        int newIdx = 0;

        // Read all lines in the file. Each line is expected to be in the following format:
        // material_name||ambient r,g,b |emissive r,g,b |diffuse r,g,b |specular r,g,b |shine factor
        while( ( nextLine = br.readLine()) != null ){

            // There may be comments on some lines; skip them...
            if( nextLine.startsWith("#") || nextLine.equals("") ){
                // Only lines whose first character is '#' and truly empty lines are skipped.
                // Indented comments and lines of spaces reach the "||" lookup and fail there.
                continue;
            }
            // If a line is a valid one, there should be two || (with a material as 1st and material description as 2nd)
            currIdx = nextLine.indexOf("||");
            // When a line has no "||", indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException, not IOException. The name is everything before the
            // first "||", so it keeps surrounding spaces and cannot itself contain "||".
            String material_name = nextLine.substring(0, currIdx);

            // Create a new material based on this description
            currIdx += 2;

            // Prints each material name to standard output as it is read.
            System.out.println( material_name );

            // Store all the components in a vector to check how many were found;
            // Note that it should contain 4 different color values and a shine factor
            Vector v = new Vector<>(0,1);

            // Parse that line using the '|' character as delimiters; each component should then be in .r,.g,.b format
            while( currIdx < nextLine.length() ){

                    // Parse this line using "|" as a delimiter
                    // Get the next index of '|'
                    newIdx = nextLine.indexOf("|", currIdx);
                    // If can't find the character, capture the whole string until the end
                    if( newIdx == -1 ){
                            // Example: "0.1,0.1,0.1|0,0,0|0.5,0.5,0.5|1,1,1|64" splits into five
                            // segments. A trailing "|" adds no empty segment, but "||" inside the
                            // description adds an empty one, which then fails the colour or
                            // shininess parse.
                            v.addElement( nextLine.substring(currIdx, nextLine.length()) );
                            // Setting newIdx to the length ends the loop after this last segment.
                            newIdx = nextLine.length();
                    }else{
                            // Otherwise, get only a substring
                            v.addElement( nextLine.substring(currIdx, newIdx) );
                    }

                    // Advance the index to continue search
                    currIdx = newIdx + 1;
            }
            // At this point, the vector v should contain 5 different elements if the parsing went ok
            if( v.size() != 5 ){
                // It didn't parse correctly
                throw new IOException("Material file was mangled on line '" + nextLine + "'");
            }

            // Got this far... It must mean that a material definition is there; parse it now
            // Each material definition consist of ambient, emissive, diffuse, and specular components
            Color3f[] material_properties = new Color3f[4];
            // Indices 0 to 3 hold ambient, emissive, diffuse and specular, the argument order of
            // the Material constructor below; index 4 is shininess.
            for( int i=0; i < 4; i++ ){
                // Get the string in the vector that should be of form a,b,c ( this will be ambient component, etc)
                StringTokenizer st = new StringTokenizer( v.elementAt(i).toString(), "," );
                // StringTokenizer skips empty tokens, so "1,,0,0" is read as three values, and a
                // trailing comma also passes.
                if( st.countTokens() != 3 ){
                        throw new IOException( "Material file was mangeld on line fragment '" + v.elementAt(i).toString() + "'" );
                }

                float[] c = new float[3];
                // Retrieve the coordinate components
                for( int j=0; j < 3; j++ ){
                        // Float.parseFloat ignores surrounding spaces, so "0.1, 0.2, 0.3" is
                        // accepted. A non-numeric value throws NumberFormatException, which is not
                        // an IOException and is not caught here.
                        c[j] = Float.parseFloat( st.nextToken() );
                }
                // Allocate a buffer for this colour and store the colour components in it.
                material_properties[i] = new Color3f(c[0], c[1], c[2]);
            }
            // The final component of a definition is the shininess factor
            // That should be a last of the components
            float material_shininess = Float.parseFloat( v.elementAt(4).toString() );

            // Note: A material has the following parameters:
            // Ambient component, emissive component, diffuse component, and a spectular component
            Material m = new Material( material_properties[0], material_properties[1], material_properties[2], material_properties[3], material_shininess );
            // Enable lighting on this material
            m.setLightingEnable(true);
            // User data will the name of this material
            m.setUserData( material_name );

            // Duplicate names are all kept, in file order.
            vec.addElement( m );

        } // End of reading materials from the file
        } finally {
            br.close();
        }

        // If got to this point, must have loaded all materials; create a final storage vector
        m_materials = new Material[vec.size()];

        // Copy Materials from the collection object to the main buffer
        for( int i=0; i < vec.size(); i++ ){
            m_materials[i] = (Material)vec.elementAt(i);
        }
    }

    /**
     * Returns a <code>Material</code> object corresponding to a specified <code>String</code>.
     * @param   materialName                <code>String</code> object which contains the name of the material
     *                                      that needs to be returned.
     * @return                              <code>Material</code> that this <code>MaterialLoader</code> has as material named materialName.
     * @exception   IOException             Thrown if materialName is not a material that <code>MaterialLoader</code> recognizes.
     */
    public Material getMaterial( String materialName ) throws IOException {

        // An empty file leaves a zero-length array, so every lookup ends in the exception below.
        for( int i=0; i < m_materials.length; i++ ){

            // Names compare exactly and case-sensitively, spaces included; with duplicate names
            // the earlier line in the file wins. The stored Material itself is returned, so a
            // change made by one caller is seen by every later caller.
            if( m_materials[i].getUserData().equals( materialName ) ){
                return m_materials[i];
            }
        }

        throw new IOException( "Couldn't find material '" + materialName + "'" );
    }

    /**
     * <p>
     * Return a new <code>Material</code> object corresponding to a specified type.
     * </p>
     * <p>
     * The valid types are:
     * </p>
     * <ul>
     * <li>BlackPlastic</li>
     * <li>SoftBlueMetal</li>
     * <li>WhiteAluminum</li>
     * <li>CHSteel</li>
     * <li>TubeP</li>
     * <li>StelWhel</li>
     * <li>RedPlastic</li>
     * <li>YellowPlastic</li>
     * <li>WhitePlastic</li>
     * <li>TreeLeaf</li>
     * <li>TreeTrunk</li>
     * </ul>
     * @param   materialType                Type of a material to be returned.
     * @return                              <code>Material</code> object that this <code>MaterialLoader</code> has as type 'materialType'.
     * @exception   IllegalArgumentException Thrown if 'materialType' is not a material that <code>MaterialLoader</code> recognizes.
     */
    public static Material getMaterial( int materialType ){
        // Each call builds a new Material, so callers can change theirs without affecting others.
        // Unlike the file loaders, these get no user data name and lighting is not set explicitly.
        switch( materialType ){
            case BLACKPLASTIC:
                return new Material( new Color3f(0.12f,0.12f,0.12f), COLOR3F_BLACK, new Color3f(0.12f,0.12f,0.12f), COLOR3F_WHITE, 64);
            case SOFTBLUEMETAL:
                return new Material( new Color3f(0.0f,0f,0.63f), COLOR3F_BLACK, new Color3f(0.27f,0.45f,0.67f), new Color3f(0.04f,0.06f,0.96f), 64);
            case WHITEALUMINUM:
                return new Material( new Color3f(0.92f,0.92f,0.92f), COLOR3F_BLACK, new Color3f(0.43f,0.43f,0.43f), new Color3f(0.85f,0.85f,0.85f), 64);
            case CHSTEEL:
                return new Material( COLOR3F_BLACK, COLOR3F_BLACK, new Color3f(0.28f,0.28f,0.28f), new Color3f(0.68f,0.68f,0.68f), 64);
            case TUBEP:
                return new Material( new Color3f(1f,0.45f,0.40f), COLOR3F_BLACK, new Color3f(1f,0.45f,0.40f),    new Color3f(1f,0.89f,0.89f),    64);
            case STELWHEL:
                return new Material( new Color3f(0.45f,0.45f,0.45f), COLOR3F_BLACK, new Color3f(0.75f,0.75f,0.75f), COLOR3F_BLACK, 64);
            case REDPLASTIC:
                return new Material( new Color3f(0.78f,0.12f,0.12f), COLOR3F_BLACK, new Color3f(0.78f,0.12f,0.12f), COLOR3F_WHITE, 64);
            case YELLOWPLASTIC:
                return new Material( new Color3f(1f,1f,0f), COLOR3F_BLACK, new Color3f(1f,1f,0f), COLOR3F_WHITE, 64);
            case WHITEPLASTIC:
                return new Material( new Color3f(0.81f,0.81f,0.81f), COLOR3F_BLACK, new Color3f(0.81f,0.81f,0.81f), COLOR3F_WHITE, 64);
            case TREELEAF:
                return new Material( new Color3f(0.00f, 0.16f, 0.01f), COLOR3F_BLACK, new Color3f(0.02f, 0.30f, 0.00f), COLOR3F_WHITE, 64f );
            case TREETRUNK:
                return new Material( new Color3f(0.23f, 0.12f, 0.00f), COLOR3F_BLACK, new Color3f(0.27f, 0.21f, 0.14f), COLOR3F_WHITE, 64f );
            default:
                throw new IllegalArgumentException( "Material type '" + materialType + "' not found" );
        }
    }
}
