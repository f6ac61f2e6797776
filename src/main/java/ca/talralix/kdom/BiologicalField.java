package ca.talralix.kdom;

import javax.swing.table.TableColumn;

/**
 * A property of a data or link class. Declared as a static final constant of the class
 * (FIELD_* = createField(...)); the framework names it when it binds the class: the field ID is
 * the name of the Java field and the owner is the declaring class (see ClassSchema).
 */
public class BiologicalField implements Cloneable {

    private static int COUNTER = 0;

    String fieldID;
    Class owner;
    /** The field this one was cloned from (itself for a created field): clones stay equal to it. */
    BiologicalField root;
    /** Creation order: gives declaration order within a class without relying on reflection order. */
    int order;

    private final String name;
    private Class type;
    private final String description;
    private final boolean displayed;
    private final boolean identifier;
    private boolean hidden;
    private boolean required;
    private boolean mutable;
    private String url;

    BiologicalField(boolean identifier, String name, Class type, String description, boolean displayed) {
        this.identifier = identifier;
        this.name = name;
        this.type = type == null ? Object.class : type;
        this.description = description;
        this.displayed = displayed;
        this.root = this;
        this.order = nextOrder();
    }

    static synchronized int nextOrder() {
        return COUNTER++;
    }

    public static BiologicalField createField(String name, boolean displayed) {
        return new BiologicalField(false, name, Object.class, name, displayed);
    }

    public static BiologicalField createField(String name, Class type, boolean displayed) {
        return new BiologicalField(false, name, type, name, displayed);
    }

    public static BiologicalField createField(String name, Class type, String description, boolean displayed) {
        return new BiologicalField(false, name, type, description, displayed);
    }

    /**
     * @param identifier the field identifies a datum (the first one of a class is its key)
     * @param displayed  the field is shown as a column of a new data set of the class
     */
    public static BiologicalField createField(boolean identifier, String name, Class type, String description,
                                              boolean displayed) {
        return new BiologicalField(identifier, name, type, description, displayed);
    }

    /**
     * The field fieldID as the class owner knows it (its own variant or an inherited one); the
     * class is initialised first. Null if the class has no such field.
     */
    public static BiologicalField instance(Class owner, String fieldID) {
        return ClassSchema.of(owner).getField(fieldID);
    }

    /**
     * This field's variant (same ID) as declared for dataClass, else this field.
     */
    public BiologicalField instance(Class dataClass) {
        BiologicalField f = ClassSchema.of(dataClass).getField(getFieldID());
        return f == null ? this : f;
    }

    public String getFieldID() {
        return fieldID;
    }

    public String getFieldName() {
        return name;
    }

    public String getFieldDescription() {
        return description;
    }

    public void setFieldDataType(Class type) {
        this.type = type;
    }

    public String getURL() {
        return url;
    }

    /**
     * A URL template; "@FIELD_ID@" tokens are replaced by the datum's values of those fields.
     */
    public void setURL(String url) {
        this.url = url;
    }

    public void hide() {
        hidden = true;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    boolean isRequired() {
        return required;
    }

    public void setMutable(boolean mutable) {
        this.mutable = mutable;
    }

    public boolean isIdentifier() {
        return identifier;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    Class getOwnerClass() {
        return owner;
    }

    /**
     * A copy with the same ID that the declaring class may customise (type, URL); it is bound to
     * the class whose constant holds it.
     */
    public Object clone() {
        try {
            BiologicalField f = (BiologicalField) super.clone();
            f.owner = null;
            f.order = nextOrder();
            return f;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    /**
     * A table column showing this field for every datum of a set.
     */
    public TableColumn createColumn() {
        return new BiologicalFieldColumn(this);
    }

    /**
     * Equal: the same field or a clone of it, or a field of the same ID and name declared in a
     * super- or subclass of this field's owner.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof BiologicalField) || o instanceof BiologicalLinkDefinition)
            return false;
        BiologicalField f = (BiologicalField) o;
        if (root == f.root)
            return true;
        return fieldID != null && fieldID.equals(f.fieldID) && name.equals(f.name) && owner != null
            && f.owner != null && (owner.isAssignableFrom(f.owner) || f.owner.isAssignableFrom(owner));
    }

    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    public String toString() {
        return name;
    }
}
