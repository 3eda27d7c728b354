package alleVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class GraphPanelTest {

  /** A panel 104 pixels square inside its 2-pixel border, showing 0..100 on both axes. */
  private static GraphPanel fixedPanel() {
    GraphPanel panel = new GraphPanel();
    panel.setGp_autoScale(false);
    panel.setGp_graphMinX(0);
    panel.setGp_graphMaxX(100);
    panel.setGp_graphMinY(0);
    panel.setGp_graphMaxY(100);
    panel.setSize(104, 104);
    return panel;
  }

  /** Paints the panel into an image, offset as a parent's paint offsets its child. */
  private static BufferedImage paintAt(GraphPanel panel, int dx, int dy) {
    BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.translate(dx, dy);
    panel.paint(g);
    g.dispose();
    return image;
  }

  @Test
  void markersFollowTheTransformThePanelIsPaintedWith() {
    GraphPanel panel = fixedPanel();
    panel.addDataSet(new double[][] {{50, 50}});
    BufferedImage image = paintAt(panel, 30, 40);
    // Data (50, 50) lies 50 pixels right of and 50 above the axes' origin at the panel's (0, 100).
    assertEquals(Color.red.getRGB(), image.getRGB(30 + 50, 40 + 50));
  }

  @Test
  void badDataSetIsRefusedAndUpdatesToMissingSetsAreIgnored() {
    GraphPanel panel = fixedPanel();
    assertFalse(panel.addDataSet(new double[][] {{10, 10}, {20}}));
    panel.updateDataSet(new double[][] {{80, 80}}, 0);
    assertTrue(panel.addDataSet(new double[][] {{50, 50}}));
    panel.updateDataSet(new double[][] {{80, 80}}, 1);
    // The good set took index 0, so it is the active, red one, and the updates missed it.
    assertEquals(Color.red.getRGB(), paintAt(panel, 0, 0).getRGB(50, 50));
  }

  @Test
  void doubleToStringTruncatesOrKeepsThreeSignificantDigits() {
    GraphPanel panel = new GraphPanel();
    assertEquals("2", panel.doubleToString(2.9));
    assertEquals("-2", panel.doubleToString(-2.9));
    panel.setGp_onlyShowIntegerNumbers(false);
    assertEquals("12.3", panel.doubleToString(12.345));
    assertEquals("0.0123", panel.doubleToString(0.0123));
    assertEquals("-0.5", panel.doubleToString(-0.5));
    assertEquals("1.23E4", panel.doubleToString(12345));
    assertEquals("1.0E-4", panel.doubleToString(0.0001));
    assertEquals("0", panel.doubleToString(0));
    assertEquals("1000", panel.doubleToString(999.6));
  }
}
