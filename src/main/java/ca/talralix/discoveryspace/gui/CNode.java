package ca.talralix.discoveryspace.gui;

/**
 * A class node of the PathCreationWidget graph: its data class, label, position and velocity.
 * A fixed node is not moved by the layout.
 */
class CNode {
    Class c;
    String lbl;
    boolean fixed;
    double dx;
    double dy;
    private double x;
    private double y;

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }
}
