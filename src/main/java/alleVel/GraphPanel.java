/*
 * Plots one or more series of (x, y) points as coloured dots in a Swing panel and lets the user
 * drag points of the active series up and down. addDataSet stores each series as an array of
 * Marker objects and widens shared data bounds. On the first paint and after each resize,
 * paintComponent calls calculateAffine to map graph coordinates to pixels and drawAxis to render
 * axes, ticks and labels into a cached image, then draws the markers through the same transform.
 * Mouse handlers invert that transform to hit-test and move markers, and report each change to a
 * GPObserver. Display options are bound GP_ properties served by a separate PropertyChangeSupport.
 */
package alleVel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class GraphPanel extends JPanel {
	/**
	 * Each element is a Marker[] for one series, in the order added. Its index is the set index
	 * used by gp_activeCurve, the colour lookup and GPObserver callbacks.
	 */
	private Vector dataSet = new Vector();
	/**
	 * The data bounds start at 0 and only ever widen, so the autoscaled range always contains the
	 * origin. updateDataSet and dragging do not change them.
	 */
	private double dataMinX = 0;
	private double dataMinY = 0;
	private double dataMaxX = 0;
	private double dataMaxY = 0;
	/**
	 * Index of the series and point being dragged, both -1 when nothing is selected. A mouse press
	 * that hits a marker sets them and a release clears them.
	 */
	private int selectedSet = -1;
	private int selectedPoint = -1;
	/**
	 * Effective graph bounds in data units, recomputed by calculateAffine from either the data
	 * bounds or the gp_graph fields.
	 */
	private double graphMaxX;
	private double graphMaxY;
	private double graphMinX;
	private double graphMinY;
	private double xScale;
	private double yScale;
	/**
	 * Maps graph coordinates to pixels: x grows rightwards from graphMinX, and y is flipped so
	 * that graphMaxY lands on pixel row 0. It is null until the first paint.
	 */
	protected AffineTransform affine;
	/**
	 * Tick half-lengths, dot sizes and line width are kept in graph units, so after scaling by
	 * affine they come out a fixed number of pixels.
	 */
	private double xTickSize;
	private double yTickSize;
	private double xdotSize;
	private double ydotSize;
	private double lineWidth;
	/**
	 * Holds the axes, ticks, grid and labels rendered once per refresh; paintComponent reuses it
	 * on every paint until refreshAffine is set again.
	 */
	protected BufferedImage axisImage;
	/**
	 * True means the next paint recomputes affine and axisImage. It starts true, and only the
	 * resize handler sets it again.
	 */
	private boolean refreshAffine = true;
	
	/**
	 * Series i is painted with entry i modulo the array length, so colours repeat when there are
	 * more series than entries.
	 */
	protected Paint [] gp_curveColors = { Color.red, Color.blue, Color.green };
	/**
	 * Property names used for the events fired through propertySupport; listeners registered via
	 * addPropertyChangeListener see these names.
	 */
	private static final String PROP_CURVE_COLORS = "GP_CurveColors";
	protected boolean gp_onlyShowUpperRightQuadrant = true;
	private static final String PROP_ONLY_SHOW_URQ =
										"GP_OnlyShowUpperRightQuadrant";
	protected boolean gp_onlyShowIntegerNumbers = true;
	private static final String PROP_ONLY_SHOW_INTS =
										"GP_OnlyShowIntegerNumbers";
	protected boolean gp_showAxis = true;
	private static final String PROP_SHOW_AXIS = "GP_ShowAxis";
	protected boolean gp_showGrid = false;
	private static final String PROP_SHOW_GRID = "GP_ShowGrid";
	protected boolean gp_connectDots = true;
	private static final String PROP_CONNECT_DOTS = "GP_ConnectDots";
	protected boolean gp_autoScale = true;
	private static final String PROP_AUTO_SCALE = "GP_AutoScale";
	protected double gp_graphMaxX = 100;
	private static final String PROP_GRAPH_MAX_X = "GP_GraphMaxX";
	protected double gp_graphMinX = -100;
	private static final String PROP_GRAPH_MIN_X = "GP_GraphMinX";
	protected double gp_graphMaxY = 100;
	private static final String PROP_GRAPH_MAX_Y = "GP_GraphMaxY";
	protected double gp_graphMinY = -100;
	private static final String PROP_GRAPH_MIN_Y = "GP_GraphMinY";
	protected int gp_activeCurve = 0;
	private static final String PROP_ACTIVE_CURVE = "GP_ActiveCurve";
	protected double gp_numTicks = 10;
	private static final String PROP_NUM_TICKS = "GP_NumTicks";
	protected Paint gp_axisColor = Color.black;
	private static final String PROP_AXIS_COLOR = "GP_AxisColor";
	protected Paint gp_gridColor = Color.lightGray;
	private static final String PROP_GRID_COLOR = "GP_GridColor";
	protected String gp_yLabel = new String("Y Label");
	private static final String PROP_Y_LABEL = "GP_YLabel";
	protected String gp_xLabel = new String("X Label");
	private static final String PROP_X_LABEL = "GP_XLabel";
	/**
	 * A separate support object, so these events bypass JComponent's own listener list. It is
	 * still null while JComponent's constructor runs, which addPropertyChangeListener checks for.
	 */
	private PropertyChangeSupport
				propertySupport = new PropertyChangeSupport ( this );
	
	/**
	 * Orientation codes for drawStringOnGraph: VERTICAL text is rotated to read upwards, and
	 * HORIZONTAL text is drawn unrotated.
	 */
	private final static int VERTICAL = 0;
	private final static int HORIZONTAL = 1;
	protected GPObserver theObserver;
	
	/**
	 * Receives the set index, the point index and the current graph coordinates of a marker, both
	 * when a press hits it and on each drag step that moves it.
	 */
	public interface GPObserver {
		public void notifyPointChanged(int setIndex, int pointIndex, double newX, double newY);
	}
	
	/**
	 * One data point held in graph coordinates. contains tests against the ellipse kept from the
	 * last draw, so a point's clickable area is the size it was last drawn at.
	 */
	private class Marker {
		Point2D.Double center;
		Ellipse2D.Double circle;
		private double xdiameter = 5;
		private double ydiameter = 5;
		
		public Marker(Point2D.Double center) {
			setCenter(center);
		}
		public Marker(double x, double y) {
			setCenter(new Point2D.Double(x, y));
		}
		/**
		 * xdiameter and ydiameter are the width and height of the ellipse, which is centred on
		 * center.
		 */
		public void draw(Graphics2D g, double xdiameter, double ydiameter) {
			this.xdiameter = xdiameter;
			this.ydiameter = ydiameter;
			circle = new Ellipse2D.Double(center.x - this.xdiameter/2,
								center.y - this.ydiameter/2, this.xdiameter, this.ydiameter);
			g.fill(circle);
		}
		public Point2D.Double getCenter() { return center; }
		/**
		 * Stores the given object itself, so the caller's point and the marker share state.
		 */
		public void setCenter(Point2D.Double center) { this.center = center; }
		public void setX(double x) { center.x = x; }
		public void setY(double y) { center.y = y; }
		public double getX() { return center.x; }
		public double getY() { return center.y; }
		
		public boolean contains(double x, double y) { return circle.contains(x, y); }
		public boolean contains(Point2D.Double point) { return circle.contains(point); }
	}
	
	/**
	 * May be null; every callback site checks for null before notifying.
	 */
	public void setObserver(GPObserver theObserver) {
		this.theObserver = theObserver;
	}
	
	/** Creates new form GraphPanel */
	public GraphPanel() {
		initComponents();
	}
	
	/**
	 * Rows are read as x then y. The method returns false and adds no markers as soon as a row
	 * does not hold exactly two values. Each row widens the shared data bounds before the next row
	 * is checked.
	 */
	public boolean addDataSet(double [][] ds) {
		Marker[] markers = new Marker[ds.length];
		for (int i = 0; i < ds.length; i++) {
			if (ds[i].length != 2) {
				System.out.println("Illegal data set");
				return false;
			}
			if (ds[i][0] < dataMinX)
				dataMinX = ds[i][0];
			if (ds[i][0] > dataMaxX)
				dataMaxX = ds[i][0];
			if (ds[i][1] < dataMinY)
				dataMinY = ds[i][1];
			if (ds[i][1] > dataMaxY)
				dataMaxY = ds[i][1];
			// The check reads the accumulated bounds, so once any series has a negative value the
			// flag is cleared directly on the field, without a property event. drawAxis then also
			// draws the negative half-axes. Nothing here sets the flag back to true.
			if (dataMinX < 0 || dataMinY < 0)
				gp_onlyShowUpperRightQuadrant = false;
			markers[i] = new Marker(ds[i][0], ds[i][1]);
		}
		dataSet.add(markers);
		return true;
	}
	
	/**
	 * Moves the markers of an existing set in place; an index at or beyond the number of sets is
	 * ignored. ds must have at least as many rows as the set has markers, and any extra rows are
	 * ignored. The data bounds, the cached axis and the screen are not updated here, so
	 * autoscaling keeps using the old bounds.
	 */
	public void updateDataSet(double [][] ds, int setIndex) {
		if (dataSet.size() <= setIndex)
			return;
		Marker[] markers = (Marker[])dataSet.elementAt(setIndex);
		for (int i = 0; i < markers.length; i++) {
			markers[i].setX(ds[i][0]);
			markers[i].setY(ds[i][1]);
		}
	}

    public boolean getGp_onlyShowUpperRightQuadrant() {
        return gp_onlyShowUpperRightQuadrant;
    }

    /**
     * Like every setter here, this stores the value and fires a GP_ event, but neither repaints
     * nor sets refreshAffine. Options read in paintComponent (active curve, curve colours,
     * connected dots) show on the next repaint. Options read by calculateAffine or drawAxis wait
     * until the panel is resized.
     */
    public void setGp_onlyShowUpperRightQuadrant(boolean gp_onlyShowUpperRightQuadrant) {
        boolean oldGp_onlyShowUpperRightQuadrant = this.gp_onlyShowUpperRightQuadrant;
		this.gp_onlyShowUpperRightQuadrant = gp_onlyShowUpperRightQuadrant;
        propertySupport.firePropertyChange (PROP_ONLY_SHOW_URQ, oldGp_onlyShowUpperRightQuadrant, this.gp_onlyShowUpperRightQuadrant);
    }

    public boolean getGp_onlyShowIntegerNumbers() {
        return gp_onlyShowIntegerNumbers;
    }

    public void setGp_onlyShowIntegerNumbers(boolean gp_onlyShowIntegerNumbers) {
        boolean oldGp_onlyShowIntegerNumbers = this.gp_onlyShowIntegerNumbers;
		this.gp_onlyShowIntegerNumbers = gp_onlyShowIntegerNumbers;
        propertySupport.firePropertyChange (PROP_ONLY_SHOW_INTS, oldGp_onlyShowIntegerNumbers, this.gp_onlyShowIntegerNumbers);
    }

    public boolean getGp_showAxis() {
        return gp_showAxis;
    }

    public void setGp_showAxis(boolean gp_showAxis) {
        boolean oldGp_showAxis = this.gp_showAxis;
		this.gp_showAxis = gp_showAxis;
        propertySupport.firePropertyChange (PROP_SHOW_AXIS, oldGp_showAxis, this.gp_showAxis);
    }

    public boolean getGp_autoScale() {
        return gp_autoScale;
    }

    public void setGp_autoScale(boolean gp_autoScale) {
        boolean oldGp_autoScale = this.gp_autoScale;
		this.gp_autoScale = gp_autoScale;
        propertySupport.firePropertyChange (PROP_AUTO_SCALE, oldGp_autoScale, this.gp_autoScale);
    }

    public double getGp_graphMaxX() {
        return gp_graphMaxX;
    }

    public void setGp_graphMaxX(double gp_graphMaxX) {
        double oldGp_graphMaxX = this.gp_graphMaxX;
		this.gp_graphMaxX = gp_graphMaxX;
        propertySupport.firePropertyChange (PROP_GRAPH_MAX_X, oldGp_graphMaxX, this.gp_graphMaxX);
    }

    public double getGp_graphMinX() {
        return gp_graphMinX;
    }

    public void setGp_graphMinX(double gp_graphMinX) {
        double oldGp_graphMinX = this.gp_graphMinX;
		this.gp_graphMinX = gp_graphMinX;
        propertySupport.firePropertyChange (PROP_GRAPH_MIN_X, oldGp_graphMinX, this.gp_graphMinX);
    }

    public double getGp_graphMaxY() {
        return gp_graphMaxY;
    }

    public void setGp_graphMaxY(double gp_graphMaxY) {
        double oldGp_graphMaxY = this.gp_graphMaxY;
		this.gp_graphMaxY = gp_graphMaxY;
        propertySupport.firePropertyChange (PROP_GRAPH_MAX_Y, oldGp_graphMaxY, this.gp_graphMaxY);
    }

    public double getGp_graphMinY() {
        return gp_graphMinY;
    }

    public void setGp_graphMinY(double gp_graphMinY) {
        double oldGp_graphMinY = this.gp_graphMinY;
		this.gp_graphMinY = gp_graphMinY;
        propertySupport.firePropertyChange (PROP_GRAPH_MIN_Y, oldGp_graphMinY, this.gp_graphMinY);
    }

    public int getGp_activeCurve() {
        return gp_activeCurve;
    }

    public void setGp_activeCurve(int gp_activeCurve) {
        int oldGp_activeCurve = this.gp_activeCurve;
		this.gp_activeCurve = gp_activeCurve;
        propertySupport.firePropertyChange (PROP_ACTIVE_CURVE, oldGp_activeCurve, this.gp_activeCurve);
    }

    public double getGp_numTicks() {
        return gp_numTicks;
    }

    public void setGp_numTicks(double gp_numTicks) {
        double oldGp_numTicks = this.gp_numTicks;
		this.gp_numTicks = gp_numTicks;
        propertySupport.firePropertyChange (PROP_NUM_TICKS, oldGp_numTicks, this.gp_numTicks);
    }

    public boolean getGp_connectDots() {
        return gp_connectDots;
    }

    public void setGp_connectDots(boolean gp_connectDots) {
        boolean oldGp_connectDots = this.gp_connectDots;
		this.gp_connectDots = gp_connectDots;
        propertySupport.firePropertyChange (PROP_CONNECT_DOTS, oldGp_connectDots, this.gp_connectDots);
    }

    public boolean getGp_showGrid() {
        return gp_showGrid;
    }

    public void setGp_showGrid(boolean gp_showGrid) {
        boolean oldGp_showGrid = this.gp_showGrid;
		this.gp_showGrid = gp_showGrid;
        propertySupport.firePropertyChange (PROP_SHOW_GRID, oldGp_showGrid, this.gp_showGrid);
    }

    /**
     * Returns a new array holding the same Paint objects, so callers cannot swap colours without
     * going through the setter.
     */
    public Paint[] getGp_curveColors() {
        Paint[] temp = new Paint[gp_curveColors.length];
		for (int i = 0; i < gp_curveColors.length; i++)
			temp[i] = gp_curveColors[i];
		return temp;
    }

    /**
     * Copies the given array. The new array is never the same object as the old one, so an event
     * fires on every call, even when the colours match.
     */
    public void setGp_curveColors(Paint[] gp_curveColors) {
        Paint[] oldGp_curveColors = this.gp_curveColors;
		this.gp_curveColors = new Paint[gp_curveColors.length];
		for (int i = 0; i < gp_curveColors.length; i++)
			this.gp_curveColors[i] = gp_curveColors[i];
        propertySupport.firePropertyChange (PROP_CURVE_COLORS, oldGp_curveColors, this.gp_curveColors);
    }

    public Paint getGp_axisColor() {
        return gp_axisColor;
    }

    public void setGp_axisColor(Paint gp_axisColor) {
        Paint oldGp_axisColor = this.gp_axisColor;
		this.gp_axisColor = gp_axisColor;
        propertySupport.firePropertyChange (PROP_AXIS_COLOR, oldGp_axisColor, this.gp_axisColor);
    }

    public Paint getGp_gridColor() {
        return gp_gridColor;
    }

    public void setGp_gridColor(Paint gp_gridColor) {
        Paint oldGp_gridColor = this.gp_gridColor;
		this.gp_gridColor = gp_gridColor;
        propertySupport.firePropertyChange (PROP_GRID_COLOR, oldGp_gridColor, this.gp_gridColor);
    }

    public String getGp_yLabel() {
        // Both label getters and setters copy the strings; a null argument to either setter throws
        // from the String constructor.
        return new String(gp_yLabel);
    }

    public void setGp_yLabel(String yLabel) {
        String oldGp_yLabel = this.gp_yLabel;
		this.gp_yLabel = new String(yLabel);
        propertySupport.firePropertyChange (PROP_Y_LABEL, oldGp_yLabel, this.gp_yLabel);
    }

    public String getGp_xLabel() {
        return new String(gp_xLabel);
    }

    public void setGp_xLabel(String gp_xLabel) {
        String oldGp_xLabel = this.gp_xLabel;
		this.gp_xLabel = new String(gp_xLabel);
        propertySupport.firePropertyChange (PROP_X_LABEL, oldGp_xLabel, this.gp_xLabel);
    }

    /**
     * Listeners added here get only the GP_ properties fired by this class, not the bound
     * properties JComponent fires itself. The exception is a listener that a look and feel adds
     * while JComponent's constructor installs the UI, before propertySupport is set: it goes to
     * JComponent, and is removed from there too.
     */
    @Override
    public void addPropertyChangeListener (PropertyChangeListener listener) {
        if (propertySupport == null)
            super.addPropertyChangeListener (listener);
        else
            propertySupport.addPropertyChangeListener (listener);
    }

    @Override
    public void removePropertyChangeListener (PropertyChangeListener listener) {
        // Removing from both places covers a listener that was registered before propertySupport
        // existed.
        super.removePropertyChangeListener (listener);
        propertySupport.removePropertyChangeListener (listener);
    }
	
	@Override
	public void paintComponent(Graphics g) {
        // The content area excludes the border insets; the axis image is sized to that area and
        // drawn at the inset offset.
        super.paintComponent (g);
		Graphics2D g2 = (Graphics2D) g;
		AffineTransform oldTransform = g2.getTransform();

        Insets insets = getInsets ();
        int width = getWidth () - insets.left - insets.right;
        int height = getHeight () - insets.top - insets.bottom;
		
		// calculateAffine must run before drawAxis, because drawAxis reads the affine, tick sizes
		// and dot sizes that it sets.
		if (refreshAffine) {
			calculateAffine();
			axisImage = drawAxis(width, height);
			refreshAffine = false;
		}

		g2.drawImage(axisImage, null, insets.left, insets.top);
		
		// From here on, drawing is in graph coordinates: marker centres and line ends are data
		// values, and the stroke width is in graph units.
		g2.transform(affine);
		g2.setStroke(new BasicStroke((float)lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// Draw all non-active data sets small
		for (int i = 0; i < dataSet.size(); i++) {
			if (i == gp_activeCurve)
				continue;
			g2.setPaint(gp_curveColors[i % gp_curveColors.length]);
            Marker[] markers = (Marker[])dataSet.elementAt(i);
            for (int j = 0; j < markers.length; j++) {
                // These are a quarter of the full dot, 9/4 pixels across, and are drawn before the
                // active series so that it sits on top. Only the active series is hit-tested.
                markers[j].draw(g2, xdotSize/4, ydotSize/4);
				// With gp_connectDots set, each marker is joined to the previous one in array
				// order, not in order of x.
				if (j > 0 && gp_connectDots)
					g2.draw(new Line2D.Double(markers[j-1].getCenter(),
											markers[j].getCenter()));
            }
        }
		// Draw active data set large
		if (gp_activeCurve >= 0 && gp_activeCurve < dataSet.size()) {
			int s = gp_activeCurve;
			g2.setPaint(gp_curveColors[s % gp_curveColors.length]);
			Marker[] markers = (Marker[])dataSet.elementAt(s);
			for (int j = 0; j < markers.length; j++) {
				// Full 9-pixel dots. They are drawn last so they cover other series at the same
				// place, and their ellipses are what gpMousePressed tests against.
				markers[j].draw(g2, xdotSize, ydotSize);
				if (j > 0 && gp_connectDots)
					g2.draw(new Line2D.Double(markers[j-1].getCenter(),
											markers[j].getCenter()));
			}
		}
        // Restoring the transform leaves the Graphics as super.paintComponent set it, for the
        // border and children painted after this method.
        g2.setTransform (oldTransform);
    }
	
	/**
	 * Reads the panel size and options, then sets graphMin/Max, xScale, yScale, affine, the tick
	 * and dot sizes and lineWidth; drawAxis and all mouse handling depend on these values.
	 */
	protected void calculateAffine() {
        Insets insets = getInsets ();
        int width = getWidth () - insets.left - insets.right;
        int height = getHeight () - insets.top - insets.bottom;
		
		if (gp_autoScale) {
			// Autoscale adds 20% beyond the data bounds. Because those bounds include 0, a set
			// whose x spans 0 to 50 gives graphMinX 0 and graphMaxX 60.
			graphMaxX = dataMaxX * 1.2;
			graphMaxY = dataMaxY * 1.2;
			graphMinX = dataMinX * 1.2;
			graphMinY = dataMinY * 1.2;
		} else {
			// Manual bounds given in reverse order are swapped in the gp_ fields themselves,
			// without a property event.
			if (gp_graphMaxX < gp_graphMinX) {
				double temp = gp_graphMinX;
				gp_graphMinX = gp_graphMaxX;
				gp_graphMaxX = temp;
			}
			if (gp_graphMaxY < gp_graphMinY) {
				double temp = gp_graphMinY;
				gp_graphMinY = gp_graphMaxY;
				gp_graphMaxY = temp;
			}
			graphMaxX = gp_graphMaxX;
			graphMaxY = gp_graphMaxY;
			graphMinX = gp_graphMinX;
			graphMinY = gp_graphMinY;
		}
		// Pixels per graph unit: a 400-pixel width with bounds -100 to 100 gives an xScale of 2.
		xScale = width/(graphMaxX - graphMinX);
		yScale = height/(graphMaxY - graphMinY);
        // Set up the transform to fit the axis into the axis space
        affine = AffineTransform.getScaleInstance (xScale, yScale);
		// Composed right to left, a point (x, y) becomes ((x - graphMinX) * xScale, (graphMaxY -
		// y) * yScale). With bounds -100 to 100 on both axes and a 400 by 300 area, (0, 50) maps
		// to pixel (200, 75).
		AffineTransform transform = new AffineTransform(1.f, 0.f, 0.f, -1.f, 0,
										graphMaxY - graphMinY);
		affine.concatenate(transform);
		transform = AffineTransform.getTranslateInstance(-graphMinX, -graphMinY);
		affine.concatenate(transform);

		// Determine the unscaled tick size
		xTickSize = 5.0/yScale;
		// X-axis ticks are vertical, so their half-length is divided by the y scale, and y-axis
		// ticks by the x scale; both end up 5 pixels on each side of the axis. Dots are 9 pixels
		// across in each direction. Dividing the line width by the larger scale makes lines one
		// pixel wide along the axis that stretches most and thinner along the other.
		yTickSize = 5.0/xScale;
		xdotSize = 9.0/xScale;
		ydotSize = 9.0/yScale;
		
		// Set the line width
		lineWidth = 1.0/(Math.max(xScale, yScale));
	}
	
	/**
	 * Renders on white into a new image of the content size. Lines are drawn through affine, while
	 * text goes through drawStringOnGraph, which switches back to the image's own pixel transform;
	 * that is why oldTransform is passed along.
	 */
	private BufferedImage drawAxis(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
		Graphics2D g2 = image.createGraphics();
		AffineTransform oldTransform = g2.getTransform();
		// Clear the image area
		g2.setPaint(Color.white);
		g2.fill (new Rectangle2D.Double(0, 0, width, height));
		// Set the transform
		g2.setTransform(affine);
		g2.setStroke(new BasicStroke((float)lineWidth, BasicStroke.CAP_ROUND,
									BasicStroke.JOIN_ROUND));
		if (gp_showAxis) {
			// In quadrant mode only 0 to max counts toward the tick step. With a graphMaxX of 120
			// and 10 ticks, the step is 10, rather than the 20 that -120 to 120 would give.
			double xTickVal = gp_onlyShowUpperRightQuadrant ? computeTickValue(0, graphMaxX) : computeTickValue(graphMinX, graphMaxX);
			double yTickVal = gp_onlyShowUpperRightQuadrant ? computeTickValue(0, graphMaxY) : computeTickValue(graphMinY, graphMaxY);
			// Ticks start at 0 and step outwards, so one always falls on the origin. Each tick is
			// either a full grid line or a short tick mark, followed by a label in the axis
			// colour.
			for (double i = 0; i < graphMaxX; i += xTickVal) {
				g2.setPaint(gp_gridColor);
				if (gp_showGrid) {
					if (gp_onlyShowUpperRightQuadrant)
						g2.draw(new Line2D.Double(i, 0, i, graphMaxY));
					else
						g2.draw(new Line2D.Double(i, graphMinY, i, graphMaxY));
				} else
					g2.draw(new Line2D.Double(i, -xTickSize, i, xTickSize));
				g2.setPaint(gp_axisColor);
				// The trailing space leaves a gap between label and axis, because the label text
				// ends exactly at the tick point.
				drawStringOnGraph(doubleToString(i) + " ",
						new Point2D.Double(i, 0), VERTICAL, -.3, oldTransform, g2);
			}
			// Negative ticks are drawn only when quadrant mode is off, stepping down from 0 while
			// above graphMinX, so 0 gets a second tick and label.
			if (! gp_onlyShowUpperRightQuadrant) {
				for (double i = 0; i > graphMinX; i -= xTickVal) {
					g2.setPaint(gp_gridColor);
					if (gp_showGrid)
						g2.draw(new Line2D.Double(i, graphMinY, i, graphMaxY));
					else
						g2.draw(new Line2D.Double(i, -xTickSize, i, xTickSize));
					g2.setPaint(gp_axisColor);
					drawStringOnGraph(doubleToString(i) + " ",
						new Point2D.Double(i, 0), VERTICAL, -.3, oldTransform, g2);
				}
			}
			// Y ticks mirror the x ticks, but their labels are drawn unrotated, to the left of the
			// y axis.
			for (double i = 0; i < graphMaxY; i += yTickVal) {
				g2.setPaint(gp_gridColor);
				if (gp_showGrid) {
					if (gp_onlyShowUpperRightQuadrant)
						g2.draw(new Line2D.Double(0, i, graphMaxX, i));
					else
						g2.draw(new Line2D.Double(graphMinX, i, graphMaxX, i));
				} else
					g2.draw(new Line2D.Double(-yTickSize, i, yTickSize, i));
				g2.setPaint(gp_axisColor);
				drawStringOnGraph(doubleToString(i) + " ",
						new Point2D.Double(0, i), HORIZONTAL, -.7, oldTransform, g2);
			}
			if (! gp_onlyShowUpperRightQuadrant) {
				for (double i = 0; i > graphMinY; i -= yTickVal) {
					g2.setPaint(gp_gridColor);
					if (gp_showGrid)
						g2.draw(new Line2D.Double(graphMinX, i, graphMaxX, i));
					else
						g2.draw(new Line2D.Double(-yTickSize, i, yTickSize, i));
					g2.setPaint(gp_axisColor);
					drawStringOnGraph(doubleToString(i) + " ",
						new Point2D.Double(0, i), HORIZONTAL, -.7, oldTransform, g2);
				}
			}
			// Draw the axes
			g2.setPaint(gp_axisColor);
			// In quadrant mode the axes start at the origin; otherwise they span the full graph
			// bounds.
			if (gp_onlyShowUpperRightQuadrant)
				g2.draw(new Line2D.Double(0, 0, graphMaxX, 0));
			else
				g2.draw(new Line2D.Double(graphMinX, 0, graphMaxX, 0));
			if (gp_onlyShowUpperRightQuadrant)
				g2.draw(new Line2D.Double(0, 0, 0, graphMaxY));
			else
				g2.draw(new Line2D.Double(0, graphMinY, 0, graphMaxY));

			// Draw the x axis label at 50% of width, offset below the centerline
			g2.setPaint(gp_axisColor);
			// The label text ends at graphMaxX/2, half of the positive range, and its baseline
			// sits 2.5 text heights below the axis, since drawStringOnGraph adds one to the
			// offset.
			drawStringOnGraph(gp_xLabel, new Point2D.Double(graphMaxX/2, 0),
				HORIZONTAL, 1.5, oldTransform, g2);
			// Draw the y axis label at 50% of height, offset left of the center-line
			drawStringOnGraph(gp_yLabel, new Point2D.Double(0, graphMaxY/2),
				VERTICAL, 2, oldTransform, g2);
		} else {
			// Draw a dot at the origin
			g2.setPaint(Color.black);
			// The ellipse's corner, not its centre, is at the origin, and it is outlined rather
			// than filled.
			g2.draw(new Ellipse2D.Double(0, 0, xdotSize, ydotSize));
		}
		
		g2.setTransform(oldTransform);
		g2.dispose();
		return image;
	}
	
	/**
	 * Draws text in pixel space so that the font is not scaled or flipped by affine. It maps the
	 * anchor through affine, switches to oldTransform, places the text, then restores the caller's
	 * transform.
	 */
	private void drawStringOnGraph(String text,
				Point2D.Double positionPoint, int orientation, double offSet,
				AffineTransform oldTransform, Graphics2D g2) {
		Font font = getFont();
		AffineTransform callerTransform = g2.getTransform();
		g2.setTransform(oldTransform);
		Point2D.Double point = new Point2D.Double();
		affine.transform(positionPoint, point);

		Rectangle2D bds = font.getStringBounds(text,
										g2.getFontRenderContext());
		// Vertical text is rotated a quarter turn about the anchor so it reads upwards, then moved
		// back by its own width so it ends at the anchor. A negative offset moves it right, so
		// -0.3 roughly centres tick labels on their tick.
		if (orientation == VERTICAL) {
			g2.rotate(-Math.PI/2, point.x, point.y);
			g2.translate(-bds.getWidth(), -offSet*bds.getHeight());
			g2.drawString(text, (float)point.x, (float)point.y);
		} else {
			// Horizontal text also ends at the anchor, with its baseline offset+1 text heights
			// below it. For y tick labels, -0.7 puts the baseline 0.3 heights down, about centred
			// on the tick.
			g2.translate(-bds.getWidth(), (offSet+1)*bds.getHeight());
			g2.drawString(text, (float)point.x, (float)point.y);
		}
		
		g2.setTransform(callerTransform);
	}
	
	/**
	 * Picks a tick step near range/gp_numTicks, rounded to 1, 1.6, 2 or 5 times a power of ten;
	 * the order of min and max does not matter. For 0 to 240 with 10 ticks, the range per tick is
	 * 24, the exponent is 1 and the mantissa 2.4; 2.0 is closest, giving a step of 20. Every
	 * distance is below the starting minDeviation of 10, so an entry is always chosen.
	 */
	private double computeTickValue(double min, double max) {
		double [] mantissa = { 1.0, 1.6, 2.0, 5.0 };
		double minDeviation = 10;
		int best = 0;
		
		double range = (max >= min) ? (max - min) : (min - max);
		range /= gp_numTicks;
		double exponent;
		// This puts range/factor in [1, 10); for 0.024 it gives exponent -2 and mantissa 2.4.
		exponent = Math.floor(Math.log10(range));
		double factor = Math.pow(10., exponent);
		double scaleMantissa = range/factor;

		// On a tie the earlier entry stays, because only a strictly smaller distance replaces
		// best.
		for (int i = 0; i < mantissa.length; i++) {
			double distance = (scaleMantissa > mantissa[i]) ?
										(scaleMantissa - mantissa[i]) :
										(mantissa[i] - scaleMantissa);
			if (distance < minDeviation) {
				minDeviation = distance;
				best = i;
			}
		}
		return mantissa[best] * factor;
	}
	
	/**
	 * With gp_onlyShowIntegerNumbers set, the value is cast to int, which truncates toward zero:
	 * 2.7 gives "2" and -2.7 gives "-2". Otherwise the value is rounded to three significant
	 * digits.
	 */
	public String doubleToString(double value) {
		if (gp_onlyShowIntegerNumbers)
			return Integer.toString((int) value);

		int significantDigits = 3;
		double plainUpperBound = 1000;
		double plainLowerBound = .001;
		
		StringBuffer strB = new StringBuffer();
		double exponent;
		double absNum = Math.abs(value);
		
		exponent = Math.floor(Math.log10(absNum));
		double exponentPow = Math.pow(10., exponent);
		
		if (value < 0)
			strB.append('-');

		// Only zero reaches this branch: log10(0) is negative infinity.
		if (exponent == Double.NEGATIVE_INFINITY)
			strB.append("0");
		// If number is too large or small, print in scientific notation
		else if (!(absNum < plainUpperBound && absNum > plainLowerBound)) {
			// Scientific form is used for values of 1000 and above or 0.001 and below. For 12345
			// the mantissa 1.2345 is rounded at two decimals to 1.23, cut to four characters and
			// followed by "E4", giving "1.23E4".
			String s = Double.toString((Math.rint(absNum/exponentPow *
						Math.pow(10, significantDigits - 1)) /
						Math.pow(10, significantDigits - 1)));
			strB.append(s.substring(0, Math.min(significantDigits + 1, s.length())));
			strB.append('E').append( (int) exponent);
		}
		// Otherwise, simply print it out
		else {
			// The plain form rounds to three significant digits and scales back: 12.345 becomes
			// 123.45, rounds to 123, and comes back as 12.3.
			String s = Double.toString((Math.rint(absNum/exponentPow *
						Math.pow(10, significantDigits - 1)) *
						exponentPow /
						Math.pow(10, significantDigits - 1)));
			// start is the index of the first non-zero digit, and decimalIndex is the position of
			// the point, or the string length if there is none. For "12.3" they are 0 and 2, so
			// stop is 4 and the result is "12.3".
			int decimalIndex = s.length();
			int start = -1;
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == '.')
					decimalIndex = i;
				else if (s.charAt(i) != '0' && start == -1)
					start = i;
			}
			if (decimalIndex != s.length() &&
							decimalIndex <= start + significantDigits) {
				int stop;
				// The point is kept only when it falls among the significant digits, so 100 gives
				// "100" and not "100.".
				if (start < decimalIndex && decimalIndex < start + significantDigits)
					stop = Math.min(start + significantDigits + 1, s.length());
				else
					stop = Math.min(start + significantDigits, s.length());
				strB.append(s.substring(0, stop));
			} else {
				// Pad with zeros
				strB.append(s.substring(start, decimalIndex));
				// Digits past the third significant one are overwritten with zeros.
				for (int i = significantDigits; i < strB.length(); i++)
					strB.setCharAt(i, '0');
			}
		}
		return strB.toString();
	}
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		// Only a resize rebuilds the axis image; the ancestor, move, show, hide, focus and
		// hierarchy listeners just repaint with the cached image. Mouse press, drag and release
		// drive point editing.
		setBorder(new LineBorder(Color.black, 2));
		setBackground(Color.white);
		addAncestorListener(new AncestorListener() {
			public void ancestorMoved(AncestorEvent evt) {
				ancestorForcePaint(evt);
			}
			public void ancestorAdded(AncestorEvent evt) {
				ancestorForcePaint(evt);
			}
			public void ancestorRemoved(AncestorEvent evt) {
				ancestorForcePaint(evt);
			}
		}
		);

		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) {
				gpComponentResized(evt);
			}
			public void componentMoved(ComponentEvent evt) {
				componentForcePaint(evt);
			}
			public void componentShown(ComponentEvent evt) {
				componentForcePaint(evt);
			}
			public void componentHidden(ComponentEvent evt) {
				componentForcePaint(evt);
			}
		}
		);

		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent evt) {
				focusForcePaint(evt);
			}
			public void focusLost(FocusEvent evt) {
				focusForcePaint(evt);
			}
		}
		);

		addHierarchyBoundsListener(new HierarchyBoundsListener() {
			public void ancestorMoved(HierarchyEvent evt) {
				hierarchyForcePaint(evt);
			}
			public void ancestorResized(HierarchyEvent evt) {
				hierarchyForcePaint(evt);
			}
		}
		);

		addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				gpMouseReleased(evt);
			}
			public void mousePressed(MouseEvent evt) {
				gpMousePressed(evt);
			}
		}
		);

		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent evt) {
				gpMouseDragged(evt);
			}
		}
		);

	}

	private void componentForcePaint(ComponentEvent evt) {
		repaint();
	}

	private void hierarchyForcePaint(HierarchyEvent evt) {
		repaint();
	}

	private void ancestorForcePaint(AncestorEvent evt) {
		repaint();
	}

	private void focusForcePaint(FocusEvent evt) {
		repaint();
	}

	/**
	 * Sets refreshAffine so the next paint recomputes the transform and axis image for the new
	 * size.
	 */
	private void gpComponentResized(ComponentEvent evt) {
		refreshAffine = true;
		repaint();
	}

	/**
	 * Clears the selection, so later drags change nothing until a press hits a marker again.
	 */
	private void gpMouseReleased(MouseEvent evt) {
		selectedSet = selectedPoint = -1;
		repaint();
	}

	/**
	 * Converts the pixel position back to graph coordinates and tests it against the active series
	 * only; if the transform cannot be inverted, the point keeps its pixel values. The loop does
	 * not stop at the first hit, so with overlapping markers the last one in the array ends up
	 * selected, and the observer is told about each hit.
	 */
	private void gpMousePressed(MouseEvent evt) {
		Point2D.Double point = new Point2D.Double(evt.getX(), evt.getY());
		try {
			affine.inverseTransform(point, point);
		} catch (NoninvertibleTransformException e) { }
		int i = gp_activeCurve;
		// Nothing to select when the active curve has no data set
		if (i < 0 || i >= dataSet.size())
			return;
		Marker[] markers = (Marker[])dataSet.elementAt(i);
		for (int j = 0; j < markers.length; j++) {
			if (markers[j].contains(point)) {
				selectedSet = i;
				selectedPoint = j;
				if (theObserver != null)
					theObserver.notifyPointChanged(selectedSet, selectedPoint,
											markers[selectedPoint].getX(),
											markers[selectedPoint].getY());
			}
		}
	}

	/**
	 * Moves only the y of the selected marker and never its x, clamped to [0, graphMaxY] in
	 * quadrant mode and to [graphMinY, graphMaxY] otherwise. With graphMaxY at 120, dragging to
	 * 150 stores 120. The data bounds stay as they were, so later autoscaling ignores dragged
	 * values.
	 */
	private void gpMouseDragged(MouseEvent evt) {
		Point2D.Double point = new Point2D.Double(evt.getX(), evt.getY());
		try {
			affine.inverseTransform(point, point);
		} catch (NoninvertibleTransformException e) { }
		double y = point.y;
		if (gp_onlyShowUpperRightQuadrant) {
			if (y < 0) y = 0;
			else if (y > graphMaxY) y = graphMaxY;
		} else {
			if (y < graphMinY) y = graphMinY;
			else if (y > graphMaxY) y = graphMaxY;
		}
		// Nothing moves unless a press selected a marker first.
		if (selectedSet != -1 && selectedPoint != -1) {
			Marker[] markers = (Marker[])dataSet.elementAt(selectedSet);
			markers[selectedPoint].setY(y);
			if (theObserver != null)
				theObserver.notifyPointChanged(selectedSet, selectedPoint,
										markers[selectedPoint].getX(),
										markers[selectedPoint].getY());
			repaint();
		}
	}
	
}
