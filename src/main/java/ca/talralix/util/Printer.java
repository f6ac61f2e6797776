package ca.talralix.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints a component on one page, scaled down to fit the printable area, with a page setup the
 * user may change.
 */
public class Printer implements Printable {

    private final Component _component;
    private final PrinterJob _job = PrinterJob.getPrinterJob();
    private PageFormat _pageFormat = _job.defaultPage();

    public Printer(Component c) {
        _component = c;
    }

    /** Asks for the printer, then prints; nothing happens if the user cancels. */
    public void print() throws PrinterException {
        _job.setPrintable(this, _pageFormat);
        if (_job.printDialog())
            _job.print();
    }

    /** Lets the user change the page format used by print(). */
    public void pageDialog() {
        _pageFormat = _job.pageDialog(_pageFormat);
    }

    public static void printComponent(Component c) throws PrinterException {
        new Printer(c).print();
    }

    public int print(Graphics g, PageFormat pf, int page) {
        if (page > 0)
            return NO_SUCH_PAGE;
        Graphics2D g2 = (Graphics2D) g;
        g2.translate(pf.getImageableX(), pf.getImageableY());
        double w = _component.getWidth(), h = _component.getHeight();
        double scale = Math.min(1.0, Math.min(pf.getImageableWidth() / w, pf.getImageableHeight() / h));
        g2.scale(scale, scale);
        _component.printAll(g2);
        return PAGE_EXISTS;
    }
}
