package se.pelrabex.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgePath;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.type.EdgeType;

/**
 * An edge of a model between two of its vertices, with its path, label bounds and router.
 */
final class EdgeImpl implements MTCompleteEdge {

    private final ModelImpl model;
    private long id;
    private String uuid;
    private String typeId;
    private String routerId;
    private VertexImpl from;
    private VertexImpl to;
    private final List<Point> points = new ArrayList<>();
    private Rectangle labelBounds;
    private boolean hideArrows;
    private boolean labelAlongLine;

    private static final double SEGMENT_TOLERANCE = 4;

    private Map<Long, String> titles;
    private Map<String, String> properties;
    private final Set<Long> translated = new HashSet<>();

    private EdgeImpl(ModelImpl model) {
        this.model = model;
    }

    static EdgeImpl create(ModelImpl model, String typeId, String routerId, VertexImpl from, VertexImpl to, String uuid) {
        EdgeImpl e = new EdgeImpl(model);
        e.uuid = uuid;
        e.typeId = typeId;
        e.routerId = routerId;
        e.from = from;
        e.to = to;
        return e;
    }

    static List<EdgeImpl> findByModel(ModelImpl model) {
        List<EdgeImpl> list = new ArrayList<>();
        for (Object[] r : model.connection().db().query("SELECT id, uuid, fk_from, fk_to, type_id, router_id, path, label_x, "
                + "label_y, label_width, label_height, hide_arrows, label_along_line FROM edge WHERE fk_model = ? ORDER BY id",
                model.getID())) {
            EdgeImpl e = new EdgeImpl(model);
            e.id = Db.id(r[0]);
            e.uuid = (String) r[1];
            e.from = model.vertex(Db.id(r[2]));
            e.to = model.vertex(Db.id(r[3]));
            e.typeId = (String) r[4];
            e.routerId = (String) r[5];
            e.points.addAll(parsePath((String) r[6]));
            if (r[7] != null) {
                e.labelBounds = new Rectangle(Db.integer(r[7]), Db.integer(r[8]), Db.integer(r[9]), Db.integer(r[10]));
            }
            e.hideArrows = Db.bool(r[11]);
            e.labelAlongLine = Db.bool(r[12]);
            list.add(e);
        }
        return list;
    }

    /** Reads a path written as "x,y x,y ...". */
    static List<Point> parsePath(String path) {
        List<Point> list = new ArrayList<>();
        if (path != null && !path.isBlank()) {
            for (String p : path.trim().split(" ")) {
                String[] xy = p.split(",");
                list.add(new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])));
            }
        }
        return list;
    }

    static String formatPath(List<Point> points) {
        StringBuilder b = new StringBuilder();
        for (Point p : points) {
            b.append(b.length() == 0 ? "" : " ").append(p.x).append(',').append(p.y);
        }
        return b.toString();
    }

    /**
     * Returns the point where the line from the centre of the shape towards the given point leaves the shape.
     */
    static Point outlinePoint(Shape shape, Point toward) {
        Rectangle b = shape.getBounds();
        double cx = b.getCenterX();
        double cy = b.getCenterY();
        if (shape.contains(toward)) {
            return new Point((int) Math.round(cx), (int) Math.round(cy));
        }
        double inside = 0;
        double outside = 1;
        for (int i = 0; i < 20; i++) {
            double mid = (inside + outside) / 2;
            if (shape.contains(cx + (toward.x - cx) * mid, cy + (toward.y - cy) * mid)) {
                inside = mid;
            } else {
                outside = mid;
            }
        }
        return new Point((int) Math.round(cx + (toward.x - cx) * inside), (int) Math.round(cy + (toward.y - cy) * inside));
    }

    long id() {
        return id;
    }

    String uuid() {
        return uuid;
    }

    @Override
    public long getFromSymbolID() {
        return from.symbolId();
    }

    @Override
    public long getToSymbolID() {
        return to.symbolId();
    }

    @Override
    public MTEdge expand() {
        return this;
    }

    @Override
    public List<MTModelHeader> findBreakdownHeaders() {
        return new ArrayList<>(ModelImpl.find(model.connection(), "id IN (SELECT fk_model FROM breakdown WHERE fk_edge = ?)", id));
    }

    @Override
    public MTCompleteVertex getFrom() {
        return from;
    }

    @Override
    public MTCompleteVertex getTo() {
        return to;
    }

    @Override
    public MTCompleteModel getModel() {
        return model;
    }

    @Override
    public String getTypeID() {
        return typeId;
    }

    @Override
    public EdgeType getType() {
        return Types.edgeType(typeId);
    }

    @Override
    public String getTitle() {
        return getTitle(model.connection().store().getCurrentLanguage());
    }

    @Override
    public String getTitle(MTLanguage language) {
        String t = language == null ? null : titles().get(language.getID());
        return t == null ? "" : t;
    }

    /** Returns true when the label in the current language is marked translated, as a look property or in the store. */
    @Override
    public boolean isTranslated() {
        MTLanguage l = model.connection().store().getCurrentLanguage();
        if (l == null) {
            return false;
        }
        titles();
        return translated.contains(l.getID()) || Boolean.parseBoolean(getProperty(VertexImpl.LOOK, "translated." + l.getID()));
    }

    /** Sets the edge's label in the given language; stored on {@link #save()}. */
    public void setTitle(MTLanguage language, String title) {
        titles().put(language.getID(), title);
        translated.remove(language.getID());
    }

    synchronized Map<Long, String> titles() {
        if (titles == null) {
            titles = new LinkedHashMap<>();
            for (Object[] r : model.connection().db().query("SELECT fk_language, title, translated FROM edge_title WHERE fk_edge = ?",
                    id)) {
                titles.put(Db.id(r[0]), (String) r[1]);
                if (Db.bool(r[2])) {
                    translated.add(Db.id(r[0]));
                }
            }
        }
        return titles;
    }

    @Override
    public MTEdgePath getPath() {
        return new MTEdgePath() {
            @Override
            public Rectangle getPathBounds() {
                Rectangle bounds = null;
                for (Point p : points) {
                    if (bounds == null) {
                        bounds = new Rectangle(p);
                    } else {
                        bounds.add(p);
                    }
                }
                return bounds == null ? new Rectangle() : bounds;
            }

            @Override
            public Point[] getSegment(Point point) {
                for (int i = 1; i < points.size(); i++) {
                    Point a = points.get(i - 1);
                    Point b = points.get(i);
                    if (Line2D.ptSegDist(a.x, a.y, b.x, b.y, point.x, point.y) <= SEGMENT_TOLERANCE) {
                        return new Point[] {new Point(a), new Point(b)};
                    }
                }
                return null;
            }

            @Override
            public boolean hasValidRouter() {
                EdgeRouter router = Types.router(routerId);
                return router != null && router.getID().equals(routerId);
            }

            @Override
            public void updateEndpoints(List<Point> newPoints, Shape fromShape, Shape toShape, EdgeRouter router) {
                List<Point> result = new ArrayList<>();
                if (router != null) {
                    routerId = router.getID();
                    result.addAll(router.getDefaultControlPoints(fromShape, toShape));
                } else {
                    for (Point p : newPoints) {
                        result.add(new Point(p));
                    }
                    if (result.size() >= 2) {
                        result.set(0, outlinePoint(fromShape, result.get(1)));
                        result.set(result.size() - 1, outlinePoint(toShape, result.get(result.size() - 2)));
                    }
                }
                points.clear();
                points.addAll(result);
            }
            @Override
            public List<Point> getControlPoints() {
                List<Point> copy = new ArrayList<>();
                for (Point p : points) {
                    copy.add(new Point(p));
                }
                return copy;
            }

            @Override
            public void setControlPoints(List<Point> newPoints) {
                points.clear();
                for (Point p : newPoints) {
                    points.add(new Point(p));
                }
            }

            @Override
            public Point getFirstControlPoint() {
                return points.isEmpty() ? null : new Point(points.get(0));
            }

            @Override
            public Point getLastControlPoint() {
                return points.isEmpty() ? null : new Point(points.get(points.size() - 1));
            }
        };
    }

    @Override
    public Rectangle getLabelBounds() {
        return labelBounds == null ? null : new Rectangle(labelBounds);
    }

    /** Sets the label bounds (null for the default place) and how arrows and the label are drawn. */
    void setLabel(Rectangle bounds, boolean hideArrows, boolean labelAlongLine) {
        this.labelBounds = bounds == null ? null : new Rectangle(bounds);
        this.hideArrows = hideArrows;
        this.labelAlongLine = labelAlongLine;
    }

    /** Sets the edge's type. */
    public void setType(EdgeType type) {
        typeId = type.getID();
    }

    /** Sets the router that lays out the edge's path. */
    public void setEdgeRouter(EdgeRouter router) {
        routerId = router == null ? null : router.getID();
    }

    void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    /** Sets the bounds of the edge's label, or null for the default place. */
    public void setLabelBounds(Rectangle bounds) {
        labelBounds = bounds == null ? null : new Rectangle(bounds);
    }

    /** Sets whether the arrow heads are hidden. */
    public void setHideArrows(boolean hideArrows) {
        this.hideArrows = hideArrows;
    }

    /** Sets whether the label follows the line. */
    public void setLabelAlongLine(boolean labelAlongLine) {
        this.labelAlongLine = labelAlongLine;
    }

    /** Turns the edge around: swaps its ends and reverses its path. */
    public void reverse() {
        VertexImpl start = from;
        from = to;
        to = start;
        Collections.reverse(points);
    }

    /** Returns a property of the edge kept for the given provider, or null. */
    public String getProperty(String provider, String key) {
        return properties().get(provider + "\u0000" + key);
    }

    /** Sets (or, with null, removes) a property of the edge kept for the given provider; stored on {@link #save()}. */
    public void setProperty(String provider, String key, String value) {
        if (value == null) {
            properties().remove(provider + "\u0000" + key);
        } else {
            properties().put(provider + "\u0000" + key, value);
        }
    }

    private synchronized Map<String, String> properties() {
        if (properties == null) {
            properties = new LinkedHashMap<>();
            for (Object[] r : model.connection().db().query("SELECT provider, pkey, pvalue FROM edge_property WHERE fk_edge = ?", id)) {
                properties.put(r[0] + "\u0000" + r[1], (String) r[2]);
            }
        }
        return properties;
    }

    @Override
    public EdgeRouter getEdgeRouter() {
        return Types.router(routerId);
    }

    @Override
    public boolean isHideArrows() {
        return hideArrows;
    }

    @Override
    public boolean isLabelAlongLine() {
        return labelAlongLine;
    }

    @Override
    public synchronized void save() {
        Access.requireWrite(model.canUserWrite(), "model " + model.getUUID());
        Db db = model.connection().db();
        Rectangle l = labelBounds;
        if (id == 0) {
            id = db.insert("INSERT INTO edge (uuid, fk_model, fk_from, fk_to, type_id, router_id, path, label_x, label_y, "
                    + "label_width, label_height, hide_arrows, label_along_line) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    uuid, model.getID(), from.id(), to.id(), typeId, routerId, formatPath(points),
                    l == null ? null : l.x, l == null ? null : l.y, l == null ? null : l.width, l == null ? null : l.height,
                    hideArrows, labelAlongLine);
        } else {
            db.update("UPDATE edge SET fk_from = ?, fk_to = ?, type_id = ?, router_id = ?, path = ?, label_x = ?, label_y = ?, "
                    + "label_width = ?, label_height = ?, hide_arrows = ?, label_along_line = ? WHERE id = ?",
                    from.id(), to.id(), typeId, routerId, formatPath(points), l == null ? null : l.x, l == null ? null : l.y,
                    l == null ? null : l.width, l == null ? null : l.height, hideArrows, labelAlongLine, id);
        }
        if (properties != null) {
            db.update("DELETE FROM edge_property WHERE fk_edge = ?", id);
            for (Map.Entry<String, String> e : properties.entrySet()) {
                String[] k = e.getKey().split("\u0000", 2);
                db.update("INSERT INTO edge_property (fk_edge, provider, pkey, pvalue) VALUES (?, ?, ?, ?)", id, k[0], k[1],
                        e.getValue());
            }
        }
        if (titles != null) {
            db.update("DELETE FROM edge_title WHERE fk_edge = ?", id);
            for (Map.Entry<Long, String> e : titles.entrySet()) {
                db.update("INSERT INTO edge_title (fk_edge, fk_language, title, translated) VALUES (?, ?, ?, ?)",
                        id, e.getKey(), e.getValue(), translated.contains(e.getKey()));
            }
        }
    }

    void delete() {
        if (id != 0) {
            Db db = model.connection().db();
            db.update("DELETE FROM breakdown WHERE fk_edge = ?", id);
            db.update("DELETE FROM edge_title WHERE fk_edge = ?", id);
            db.update("DELETE FROM edge_property WHERE fk_edge = ?", id);
            db.update("DELETE FROM edge WHERE id = ?", id);
            id = 0;
        }
    }
}
