package alleVel;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
