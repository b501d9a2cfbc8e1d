package se.pelrabex.router;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * The centre-to-centre router: a straight line on the line between the centres of the two symbols, cut at
 * their outlines.
 */
public class CenterCenterEdgeRouter implements EdgeRouter {

    /** The identifier the modeling code looks the centre-to-centre router up by. */
    public static final String ID = "net.steamingbeans.ccedgerouter.router";

    @Override
    public String getID() {
        return ID;
    }

    @Override
    public String getName(Locale locale) {
        return "Centre to centre";
    }

    @Override
    public List<Point> getDefaultControlPoints(Shape from, Shape to) {
        Rectangle a = from.getBounds();
        Rectangle b = to.getBounds();
        Point ca = new Point((int) a.getCenterX(), (int) a.getCenterY());
        Point cb = new Point((int) b.getCenterX(), (int) b.getCenterY());
        List<Point> points = new ArrayList<>();
        points.add(Outlines.exit(from, ca, cb));
        points.add(Outlines.exit(to, cb, ca));
        return points;
    }
}
