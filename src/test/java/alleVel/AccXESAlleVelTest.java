/*
 * JUnit tests that drive the applet as its host would, through a stub that feeds named parameters,
 * with init and every later UI action run on the Swing event thread. Private widgets and fields
 * are read by reflection, so the tests check the applet's real state rather than a copy. Input is
 * simulated as a user would give it: Enter in text fields, lost focus, slider moves, combo
 * selections, button clicks and mouse drags on the graph. The tests then check parsing fallbacks,
 * clamping, the curve maths, undo and redo, and the form body posted to a local HTTP server bound
 * to port 80.
 */
package alleVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import org.junit.jupiter.api.Test;

class AccXESAlleVelTest {

  /** Starts the applet as its host does: parameters from the map, code base http://localhost/. */
  private static AccXESAlleVel start(String... keysAndValues) throws Exception {
    // Arguments alternate key, value; an odd count throws at keysAndValues[i + 1], and a repeated
    // key keeps its last value.
    Map<String, String> params = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
    URL codeBase = new URL("http://localhost/");
    AccXESAlleVel applet = new AccXESAlleVel();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return codeBase; }
      public URL getCodeBase() { return codeBase; }
      // A name absent from the map returns null, which is how a test leaves a parameter unset.
      public String getParameter(String name) { return params.get(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) {}
    });
    // Running init through invokeAndWait means every component exists before the caller's first
    // assertion.
    onEdt(applet::init);
    return applet;
  }

  private static void onEdt(Runnable action) throws Exception {
    // invokeAndWait blocks until the action finishes and throws if called on the event thread
    // itself, so tests call it only from the test thread.
    SwingUtilities.invokeAndWait(action);
  }

  private static <T> T field(AccXESAlleVel applet, String name, Class<T> type) throws Exception {
    // getDeclaredField finds only fields declared in AccXESAlleVel itself, not inherited ones, and
    // throws NoSuchFieldException for a wrong name.
    Field f = AccXESAlleVel.class.getDeclaredField(name);
    f.setAccessible(true);
    return type.cast(f.get(applet));
  }

  private static void enter(JTextField field, String text) throws Exception {
    // postActionEvent notifies the field's action listeners as pressing Enter would, so the applet
    // parses the new text.
    onEdt(() -> { field.setText(text); field.postActionEvent(); });
  }

  /**
   * Listeners are called directly, with no real focus change; callers wrap this in onEdt so the
   * applet reacts on the event thread.
   */
  private static void loseFocus(JTextField field) {
    for (FocusListener listener : field.getFocusListeners())
      listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
  }

  @Test
  void initReadsParametersAndFallsBackOnBadNumbers() throws Exception {
    // Valid values are taken and bad ones fall back: gamma_m "abc" gives 1.0, inkl_y "x" gives
    // 100, and cX2 "bad" gives 0.
    AccXESAlleVel applet = start("medianame", "GLOSSY", "updatePrinterString", "Send",
        "CyanNameString", "Cyaan", "MagentaGammaString", "M-Gamma", "gamma_c", "1.5", "gamma_m", "abc",
        "inkl_m", "50", "inkl_y", "x", "cX1", "20", "cY1", "40", "cX2", "bad", "mm_mode", "647");
    AccXESAlleVel.colorData[] inks = applet.currentColorData;
    assertEquals(1.5, inks[0].gamma);
    assertEquals(1.0, inks[1].gamma);
    assertEquals(50.0, inks[1].inkLimit);
    assertEquals(100.0, inks[2].inkLimit);
    assertArrayEquals(new double[] {20, 40}, inks[0].data[1]);
    assertEquals(0.0, inks[0].data[2][0]);
    assertArrayEquals(new double[] {0, -1}, inks[3].data[0]);
    assertArrayEquals(new double[] {47, 47}, inks[3].data[3]);
    // Magenta's last point is shown scaled by its ink limit: 255 * 50 / 100 = 127.5.
    assertEquals(127.5, inks[1].displayedData[16][1], 1e-9);
    assertEquals("Cyaan", inks[0].button.getText());
    assertEquals("M-Gamma", inks[1].gammaString);
    assertEquals("Send", field(applet, "updatePrinterButton", JButton.class).getText());
    assertEquals("Query", field(applet, "mismatchComboBox", JComboBox.class).getSelectedItem());
    assertEquals("GLOSSY", field(applet, "medianame", String.class));
    assertFalse(field(applet, "undoButton", JButton.class).isEnabled());
    assertFalse(field(applet, "redoButton", JButton.class).isEnabled());
    // A Synth look and feel adds a listener to the graph while the graph is being constructed.
    LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
    // The previous look and feel is restored in finally, so later tests do not build their
    // components under Nimbus.
    UIManager.setLookAndFeel(new NimbusLookAndFeel());
    try {
      assertEquals("Cyan", start().currentColorData[0].button.getText());
    } finally {
      UIManager.setLookAndFeel(lookAndFeel);
    }
  }

  @Test
  void choosingAnInkSwitchesTheControlsAndTheActiveCurve() throws Exception {
    AccXESAlleVel applet = start("gamma_k", "2.0", "inkl_k", "40");
    onEdt(() -> applet.currentColorData[3].button.doClick());
    assertEquals("Black Gamma", field(applet, "gammaLabel", JLabel.class).getText());
    // The number is shown with a leading space, and the slider holds gamma times ten: 2.0 gives
    // 20.
    assertEquals(" 2.0", field(applet, "gammaNumber", JTextField.class).getText());
    assertEquals(20, field(applet, "gammaSlider", JSlider.class).getValue());
    assertEquals("Black Ink Limit", field(applet, "inkLimitLabel", JLabel.class).getText());
    assertEquals(" 40", field(applet, "inkLimitNumber", JTextField.class).getText());
    assertEquals(40, field(applet, "inkLimitSlider", JSlider.class).getValue());
    assertEquals(3, field(applet, "trcGraph", GraphPanel.class).getGp_activeCurve());
    // After the switch, gamma edits reach only black; cyan keeps 1.0.
    enter(field(applet, "gammaNumber", JTextField.class), "1.2");
    assertEquals(1.2, applet.currentColorData[3].gamma);
    assertEquals(1.0, applet.currentColorData[0].gamma);
  }

  @Test
  void gammaIsClampedAndBadTextGivesOne() throws Exception {
    AccXESAlleVel applet = start();
    AccXESAlleVel.colorData cyan = applet.currentColorData[0];
    JTextField number = field(applet, "gammaNumber", JTextField.class);
    JSlider slider = field(applet, "gammaSlider", JSlider.class);
    // 3.5 is clamped to 2.2 (slider 22), and raw 127 is shown as 255 * (127/255)^(1/2.2).
    enter(number, "3.5");
    assertEquals(2.2, cyan.gamma);
    assertEquals(22, slider.getValue());
    assertEquals(255 * Math.pow(127 / 255.0, 1 / 2.2), cyan.displayedData[8][1], 1e-9);
    // The first raw Y defaults to -1, which is shown at 0 rather than lost.
    assertEquals(0, cyan.displayedData[0][1]);
    enter(number, "0.1");
    assertEquals(0.5, cyan.gamma);
    // Unparsable text resets gamma to 1.0 and rewrites the field to match.
    enter(number, "abc");
    assertEquals(1.0, cyan.gamma);
    assertEquals(" 1.0", number.getText());
    onEdt(() -> slider.setValue(15));
    assertEquals(1.5, cyan.gamma);
    // Focus loss parses the text just as Enter does.
    onEdt(() -> {
      number.setText("x");
      loseFocus(number);
    });
    assertEquals(1.0, cyan.gamma);
  }

  @Test
  void inkLimitIsClampedAndBadTextGivesHundred() throws Exception {
    AccXESAlleVel applet = start();
    AccXESAlleVel.colorData cyan = applet.currentColorData[0];
    JTextField number = field(applet, "inkLimitNumber", JTextField.class);
    JSlider slider = field(applet, "inkLimitSlider", JSlider.class);
    // 0 is raised to the minimum of 1, and 150 is cut to 100.
    enter(number, "0");
    assertEquals(1.0, cyan.inkLimit);
    assertEquals(1, slider.getValue());
    enter(number, "150");
    assertEquals(100.0, cyan.inkLimit);
    onEdt(() -> slider.setValue(30));
    assertEquals(30.0, cyan.inkLimit);
    assertEquals(" 30", number.getText());
    // With a limit of 30, the last point shows 255 * 0.3 = 76.5.
    assertEquals(76.5, cyan.displayedData[16][1], 1e-9);
    enter(number, "abc");
    assertEquals(100.0, cyan.inkLimit);
    // Bad text gives 100 on focus loss even after the slider set 50, so the text, not the slider,
    // wins.
    onEdt(() -> {
      slider.setValue(50);
      number.setText("x");
      loseFocus(number);
    });
    assertEquals(100.0, cyan.inkLimit);
  }

  @Test
  void draggingAMarkerUpdatesThePointLabelAndTheRawCurve() throws Exception {
    AccXESAlleVel applet = start();
    GraphPanel graph = field(applet, "trcGraph", GraphPanel.class);
    JLabel pointLabel = field(applet, "currentPointLabel", JLabel.class);
    // Packing in a frame gives the graph a real size, and painting it sets graph.affine, which
    // maps data coordinates to pixels for the mouse events.
    onEdt(() -> {
      JFrame frame = new JFrame();
      frame.add(applet);
      frame.pack();
      BufferedImage image = new BufferedImage(graph.getWidth(), graph.getHeight(),
                                              BufferedImage.TYPE_INT_RGB);
      graph.paint(image.createGraphics());
      Point2D marker = graph.affine.transform(new Point2D.Double(127, 127), null);
      Point2D target = graph.affine.transform(new Point2D.Double(127, 64), null);
      mouse(graph, MouseEvent.MOUSE_PRESSED, marker);
      mouse(graph, MouseEvent.MOUSE_DRAGGED, target);
      frame.dispose();
    });
    // Pixel rounding lets the dropped point land on 63 or 64, so both are accepted.
    assertTrue(pointLabel.getText().matches("Input Value=127   Output Value=6[34]"),
               pointLabel.getText());
    assertEquals(64, applet.currentColorData[0].data[8][1], 1.5);
    // Only the grabbed point moves; its neighbour stays at 111.
    assertEquals(111, applet.currentColorData[0].data[7][1]);
    assertTrue(field(applet, "undoButton", JButton.class).isEnabled());
    // A drag past the bottom of the graph stops at 0.
    onEdt(() -> mouse(graph, MouseEvent.MOUSE_DRAGGED, new Point2D.Double(0, 5000)));
    assertEquals("Input Value=127   Output Value=0", pointLabel.getText());
    assertEquals(0, applet.currentColorData[0].data[8][1]);
  }

  private static void mouse(GraphPanel graph, int id, Point2D at) {
    // The event carries BUTTON1_DOWN_MASK so the graph treats the drag as a held left button;
    // coordinates are rounded to whole pixels.
    graph.dispatchEvent(new MouseEvent(graph, id, 0, MouseEvent.BUTTON1_DOWN_MASK,
                                       (int) Math.round(at.getX()), (int) Math.round(at.getY()),
                                       1, false, MouseEvent.BUTTON1));
  }

  @Test
  void mediaMismatchComboSetsTheModeCode() throws Exception {
    AccXESAlleVel applet = start();
    JComboBox<?> combo = field(applet, "mismatchComboBox", JComboBox.class);
    // "Query" maps to mode 647 and "Scaling" to 648; a change of mode is recorded for undo.
    onEdt(() -> combo.setSelectedItem("Query"));
    assertEquals("647", field(applet, "mm_mode", String.class));
    assertTrue(field(applet, "undoButton", JButton.class).isEnabled());
    onEdt(() -> combo.setSelectedItem("Scaling"));
    assertEquals("648", field(applet, "mm_mode", String.class));
  }

  @Test
  void undoAndRedoRestoreAndReapplySettings() throws Exception {
    AccXESAlleVel applet = start();
    JButton undo = field(applet, "undoButton", JButton.class);
    JButton redo = field(applet, "redoButton", JButton.class);
    JComboBox<?> combo = field(applet, "mismatchComboBox", JComboBox.class);
    enter(field(applet, "gammaNumber", JTextField.class), "2.0");
    onEdt(() -> combo.setSelectedItem("Query"));
    assertTrue(undo.isEnabled());
    assertFalse(redo.isEnabled());

    // One undo restores both the gamma and the mode and then disables undo, so the state it
    // returns to predates both edits.
    onEdt(undo::doClick);
    assertEquals(1.0, applet.currentColorData[0].gamma);
    assertEquals("648", field(applet, "mm_mode", String.class));
    assertEquals("Scaling", combo.getSelectedItem());
    assertEquals(" 1.0", field(applet, "gammaNumber", JTextField.class).getText());
    assertFalse(undo.isEnabled());
    assertTrue(redo.isEnabled());

    onEdt(redo::doClick);
    assertEquals(2.0, applet.currentColorData[0].gamma);
    assertEquals("647", field(applet, "mm_mode", String.class));
    // Redo also recomputes the shown curve: gamma 2 puts raw 127 at 255 * sqrt(127/255).
    assertEquals(255 * Math.pow(127 / 255.0, 0.5), applet.currentColorData[0].displayedData[8][1], 1e-9);
    assertTrue(undo.isEnabled());
    assertFalse(redo.isEnabled());

    onEdt(undo::doClick);
    assertEquals(1.0, applet.currentColorData[0].gamma);
  }

  @Test
  void updatePrinterPostsTheSettingsAndCarriesOnWithoutAServer() throws Exception {
    AtomicReference<String> received = new AtomicReference<>();
    HttpServer printer = HttpServer.create(new InetSocketAddress(80), 0);
    printer.createContext("/mcjava", exchange -> {
      received.set(exchange.getRequestMethod() + " "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // A length of -1 sends the 200 with no body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    printer.start();
    AccXESAlleVel applet = start("medianame", "GLOSSY");
    JButton update = field(applet, "updatePrinterButton", JButton.class);
    try {
      enter(field(applet, "gammaNumber", JTextField.class), "1.8");
      onEdt(update::doClick);
    } finally {
      // Stopping in finally frees the port even if a step fails, and it leaves the later click
      // with no server to reach.
      printer.stop(0);
    }
    String body = received.get();
    assertTrue(body.startsWith("POST medianame=GLOSSY&doctypesym=LINESTEXT&rashalftonesym=846"
        + "&gamma_c=1.8&inkl_c=100&cy0=-1&cy1=15&cy2=31&"), body);
    assertTrue(body.contains("&cy16=255&gamma_m=1.0&inkl_m=100&my0=-1&"), body);
    assertTrue(body.endsWith("&ky16=255&mm_mode=648&Update=1&pageformat=1"), body);
    // The snapshot count after the successful send serves as the baseline that a failed send must
    // not grow.
    assertEquals(10, applet.undoColorData.size());

    // Without a printer the failure is shown, and no snapshot is taken of settings never sent.
    assertEquals("Could not update printer!", clickAndCloseDialog(update));
    // An empty task flushes the event queue, so any work the failed click queued has run before
    // the count is read.
    onEdt(() -> {});
    assertEquals(10, applet.undoColorData.size());
    assertTrue(field(applet, "undoButton", JButton.class).isEnabled());
  }

  /** Clicks the button from the event queue, then closes the dialog it opens and returns its message. */
  private static Object clickAndCloseDialog(JButton button) throws Exception {
    // invokeLater is used because the modal dialog would block invokeAndWait; polling gives up
    // after about ten seconds and returns null.
    SwingUtilities.invokeLater(button::doClick);
    for (int tries = 0; tries < 100; tries++) {
      Thread.sleep(100);
      for (Window window : Window.getWindows())
        if (window instanceof JDialog && window.isShowing()) {
          // The message pane is taken as the dialog's first content component.
          JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
          onEdt(window::dispose);
          return pane.getMessage();
        }
    }
    return null;
  }

  @Test
  void colorDataAppliesAndUndoesGammaAndInkLimit() throws Exception {
    // A raw 300 is shown capped at 255.
    AccXESAlleVel.colorData ink = start("cY16", "300").currentColorData[0];
    ink.computeDisplayedDataFromRaw();
    assertEquals(255, ink.displayedData[16][1]);
    ink.gamma = 2.0;
    ink.inkLimit = 50;
    ink.data[8][1] = 127.5;
    ink.computeDisplayedDataFromRaw();
    // Raw 127.5 with gamma 2 and limit 50 shows as 255 * sqrt(0.5) * 0.5, which is 127.5 *
    // sqrt(0.5), about 90.16.
    assertEquals(127.5 * Math.sqrt(0.5), ink.displayedData[8][1], 1e-9);
    // The inverse divides by the limit and raises to gamma: 45 * 100 / 50 = 90, then 255 *
    // (90/255)^2, and the point's x becomes 64.
    assertTrue(ink.computeRawDataFromDisplayed(4, 64, 45));
    assertEquals(255 * Math.pow(100.0 * 45 / (255 * 50), 2), ink.data[4][1], 1e-9);
    assertEquals(64, ink.data[4][0]);
    // A move of less than one whole raw step is not a change.
    assertFalse(ink.computeRawDataFromDisplayed(8, 127, 90.2));
    assertTrue(ink.computeRawDataFromDisplayed(8, 127, 0));
    assertEquals(0, ink.data[8][1]);
  }
}
