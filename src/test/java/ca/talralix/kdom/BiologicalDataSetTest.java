package ca.talralix.kdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import org.junit.Test;

/**
 * The rules of BiologicalDataSet and BiologicalDragAndDrop that the screens rest on: plain column
 * values addressed by position, clones with their own columns, the flavours a drop tests, drop
 * class matching, and the XML cache.
 */
public class BiologicalDataSetTest {

    public static class Clone extends BiologicalData {
        public static final BiologicalField FIELD_NAME =
            BiologicalField.createField(true, "Name", String.class, "Clone name", true);
        public static final BiologicalField FIELD_SIZE =
            BiologicalField.createField("Size", Integer.class, "Insert size", false);

        public Clone() {
        }

        public Clone(Object key) throws BiologicalDuplicateException {
            super(key);
        }

        public String identity() {
            return "Set Test Clone";
        }

        public BiologicalConcept[] getConcepts() {
            return new BiologicalConcept[0];
        }

        public BiologicalDomain[] getDomains() {
            return new BiologicalDomain[0];
        }

        public BiologicalAction[] getActions() {
            return new BiologicalAction[0];
        }

        public int compareTo(Object o) {
            return toString().compareTo(o.toString());
        }

        public Component getDataSummaryRenderingComponent(BiologicalGUIComponentDefinition d) {
            return new JLabel(toString());
        }

        public Component getDataSummaryComponent(BiologicalGUIComponentDefinition d) {
            return new JLabel(toString());
        }
    }

    public static class OtherClone extends Clone {
        public OtherClone() {
        }

        public OtherClone(Object key) throws BiologicalDuplicateException {
            super(key);
        }
    }

    /** A row format that, like Tag.GeneLinkerGoldFormat, has headers only once it took in a row. */
    public static class NameFormat extends BiologicalData.ExportFormat {
        public static final String FORMAT_NAME = "Names";
        public static final String FILE_EXTENSION = "txt";
        private String header;

        public boolean isRowBased() {
            return true;
        }

        public void exportTable(OutputStream out) {
            throw new RuntimeException("row based");
        }

        public void exportRow(OutputStream out, BiologicalData data) throws IOException {
            out.write((data.getProperty(Clone.FIELD_NAME) + "\n").getBytes());
        }

        public void exportHeaders(OutputStream out) throws IOException {
            if (header != null)
                out.write(header.getBytes());
        }

        public void extractInformation(BiologicalData data) {
            header = "#" + Clone.FIELD_NAME.getFieldName() + "\n";
        }
    }

    static {
        BiologicalData.addExportFormat(Clone.class, NameFormat.class);
    }

    private static Clone clone(String name) {
        return (Clone) BiologicalData.instance(Clone.class, name);
    }

    /** As TagExpressionViewerWidget and DefineGEOLibraryWidget use a check box column. */
    @Test
    public void plainColumnValuesFollowPositionRowDataAndClones() {
        Clone a = clone("setA"), b = clone("setB");
        BiologicalDataSet set = new BiologicalDataSet(Clone.class);
        set.add(a);
        set.add(b);
        assertFalse(set.add(a));
        assertEquals(1, set.getColumnCount()); // FIELD_SIZE is not displayed

        TableColumn box = new TableColumn(0);
        box.setHeaderValue("New");
        set.addColumn(box);
        assertEquals(1, box.getModelIndex());
        set.moveColumn(box.getModelIndex(), 0);
        assertEquals(0, box.getModelIndex());
        assertEquals(1, set.getColumn(1).getModelIndex());

        set.setValueAt(Boolean.TRUE, 1, 0);
        assertSame(BiologicalContainer.BLANK_ENTRY, set.getValueAt(0, 0));
        assertEquals(Boolean.TRUE, set.getValueAt(1, 0));
        assertSame(Clone.FIELD_NAME, set.getValueAt(0, 1));

        set.sortByColumn(1, false);
        assertEquals(Arrays.asList(new Object[] {b, a}), Arrays.asList(set.toArray()));
        assertEquals(Boolean.TRUE, set.getValueAt(0, 0));

        BiologicalDataSet copy = (BiologicalDataSet) set.clone();
        assertEquals(1, copy.getColumnCount()); // the default columns only, not the added box
        copy.addColumn(Clone.FIELD_SIZE.createColumn());
        copy.moveColumn(1, 0);
        assertEquals(2, copy.getColumnCount());
        assertEquals(2, set.getColumnCount());
        assertEquals(0, box.getModelIndex());
        assertSame(Clone.FIELD_NAME, copy.getValueAt(0, 1));
        copy.remove(b);
        assertEquals(2, set.size());
    }

    @Test
    public void datumAndSetTransferablesOfferTheFlavoursDropsTest() throws Exception {
        Clone a = clone("flavourA");
        Transferable one = new BiologicalDragAndDrop.BiologicalTransferable(a);
        assertTrue(one.isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(Clone.class)));
        assertTrue(one.isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(BiologicalData.class)));
        assertFalse(one.isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class)));
        assertFalse(one.isDataFlavorSupported(BiologicalDragAndDrop.getDataFlavor(OtherClone.class)));
        try {
            one.getTransferData(BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class));
            fail();
        } catch (UnsupportedFlavorException expected) {
        }

        BiologicalDataSet set = new BiologicalDataSet(new BiologicalData[] {a}, false);
        Transferable many = new BiologicalDragAndDrop.BiologicalTransferable(set);
        assertSame(set, many.getTransferData(BiologicalDragAndDrop.getDataFlavor(BiologicalDataSet.class)));
        assertSame(set, many.getTransferData(BiologicalDragAndDrop.getDataFlavor(BiologicalData.class)));
    }

    private static class Recorder implements BiologicalDragAndDrop.BiologicalDropTarget {
        final BiologicalDragAndDrop.BiologicalDropClass[] classes;
        int drops;

        Recorder(BiologicalDragAndDrop.BiologicalDropClass[] classes) {
            this.classes = classes;
        }

        public BiologicalDragAndDrop.BiologicalDropClass[] getValidDropClasses() {
            return classes;
        }

        public int getValidDropActions() {
            return DnDConstants.ACTION_COPY_OR_MOVE;
        }

        public void signalDropAvailable(BiologicalDragAndDrop.BiologicalDropClass c) {
        }

        public void signalDropUnavailable() {
        }

        public void dragEnter(DropTargetDragEvent e) {
        }

        public void dragOver(DropTargetDragEvent e) {
        }

        public void dropActionChanged(DropTargetDragEvent e) {
        }

        public void dragExit(DropTargetEvent e) {
        }

        public void drop(DropTargetDropEvent e) {
            drops++;
        }
    }

    private static boolean[] drop(Component c, final Transferable t) {
        final boolean[] rejected = new boolean[1];
        DropTarget dt = c.getDropTarget();
        dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(1, 1),
                                        DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public Transferable getTransferable() {
                return t;
            }

            public List getCurrentDataFlavorsAsList() {
                return Arrays.asList(t.getTransferDataFlavors());
            }

            public void acceptDrop(int action) {
            }

            public void rejectDrop() {
                rejected[0] = true;
            }
        });
        return rejected;
    }

    /** A target only sees drops of the kinds and classes it names (subclasses included). */
    @Test
    public void dropTargetsTakeOnlyTheirDropClasses() {
        JPanel panel = new JPanel();
        Recorder r = new Recorder(new BiologicalDragAndDrop.BiologicalDropClass[] {
            new BiologicalDragAndDrop.BiologicalDataSetDropClass(Clone.class)});
        BiologicalDragAndDrop.makeComponentDropTarget(panel, r);

        Clone a = clone("dropA");
        OtherClone o = (OtherClone) BiologicalData.instance(OtherClone.class, "dropO");
        assertTrue(drop(panel, new BiologicalDragAndDrop.BiologicalTransferable(a))[0]);
        assertEquals(0, r.drops);
        BiologicalDataSet others = new BiologicalDataSet(new BiologicalData[] {o}, false);
        assertFalse(drop(panel, new BiologicalDragAndDrop.BiologicalTransferable(others))[0]);
        assertEquals(1, r.drops);
    }

    /** As DefineGEOLibraryWidget keeps its library cache. */
    @Test
    public void exportedXMLRebuildsTheSet() throws Exception {
        Clone a = clone("xmlA"), b = clone("xmlB");
        b.setProperty(Clone.FIELD_SIZE, Integer.valueOf(1200));
        BiologicalDataSet set = new BiologicalDataSet(new BiologicalData[] {a, b});
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(set.exportXML(doc, new BiologicalLinkDefinition[0]));

        BiologicalDataSet back = new BiologicalDataSet(doc.getDocumentElement());
        assertEquals(Clone.class, back.getDataClass());
        assertEquals(Arrays.asList(new Object[] {a, b}), Arrays.asList(back.toArray()));
        assertEquals(Integer.valueOf(1200), ((Clone) back.get(1)).getProperty(Clone.FIELD_SIZE));
    }

    /** As LibraryPanel saves a set of tags in a row format: headers, then a row per datum, stream closed. */
    @Test
    public void rowFormatExportWritesHeadersAndRowsAndClosesTheStream() throws Exception {
        BiologicalDataSet set = new BiologicalDataSet(new BiologicalData[] {clone("rowA"), clone("rowB")});
        final boolean[] closed = new boolean[1];
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            public void close() {
                closed[0] = true;
            }
        };
        set.exportDataSet(out, "Names");
        assertEquals("#Name\nrowA\nrowB\n", out.toString());
        assertTrue(closed[0]);
    }
}
