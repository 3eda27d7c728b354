package alleVel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.EmptyStackException;
import java.util.Stack;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * AccXESAlleVel lets the user edit the tone curves, gamma and ink limit
 * of each ink and send the resulting settings to the printer.
 */
public class AccXESAlleVel extends JApplet implements GraphPanel.GPObserver
{
  /*
   * Constants
   */
  protected final int NUMXYPOINTS = 17;
  /**
   * The gamma slider works in tenths, so its range 5..22 must stay equal to MINGAMMA and MAXGAMMA
   * times ten.
   */
  protected final double MAXGAMMA = 2.2;
  protected final double DEFAULTGAMMA = 1.0;
  protected final double MINGAMMA = 0.5;
  /**
   * Ink limit is a percentage. It scales the 0..255 output, so 100 leaves the curve's top at 255.
   */
  protected final double MAXINKLIMIT = 100.0;
  protected final double DEFAULTINKLIMIT = 100.0;
  protected final double MININKLIMIT = 1.0;

  /*
   * Used for printing out output values - do not translate.
   */
  protected final String[] colorPlanes = {"Cyan", "Magenta", "Yellow", "Black"};
  /**
   * These index-aligned abbreviations prefix the parameter and message keys, such as gamma_c,
   * inkl_c, cX0 and cY0.
   */
  protected final String[] colorPlanesAbbr = {"c", "m", "y", "k"};

  protected String currentColor;

  private Color myYellow = new Color(255, 220, 0);

  // correspond to Cyan, Magenta, Yellow, and Black in that order
  protected final Paint[] curveColors = {Color.cyan, Color.magenta,
      myYellow, Color.black};
  protected final Paint[] foregroundColors = {Color.black, Color.black,
      Color.black, Color.white};

  /*
   * Strings
   * These strings are replaced with applet parameter values sent from the
   * server.
   */
  private String medianame;
  private String doctype;
  private String binarization;
  private String mismatchString;
  private String mm_mode;
  private String scaleString;
  private String queryString;
  private String scaleStringNum;
  private String queryStringNum;
  private String updatePrinterString;
  private String printerUpdateSuccessString;
  private String printerUpdateFailedString;
  private String undoString;
  private String redoString;
  private String invalString;
  private String outvalString;

  /**
   * Contains the raw and displayed data for a color plane along with
   * the gamma and ink limit settings.
   */
  protected colorData currentColorData[];
  protected class colorData
  {
    public String nameString;
    public String gammaString;
    public String inkLimitString;
    // input (0) and output (1) values, not displayed
    public double[][] data = new double[NUMXYPOINTS][2];
    // input (0) and escaled output (1) values, displayed
    public double[][] displayedData = new double[NUMXYPOINTS][2];
    public double gamma;
    public double inkLimit;
    public JRadioButton button;

    // no argument constructor
    public colorData() {}

    // Copies the values of source into this object and returns this object.
    public colorData copy(colorData source)
    {
      // The source's three strings must be non-null, because new String(null) throws.
      nameString = new String(source.nameString);
      gammaString = new String(source.gammaString);
      inkLimitString = new String(source.inkLimitString);
      gamma = source.gamma;
      inkLimit = source.inkLimit;

      // Both arrays are NUMXYPOINTS by 2 in every colorData, so the source's dimensions fit this
      // object.
      for (int i = 0; i < source.data.length; i++)
      {
        for (int j = 0; j < source.data[i].length; j++)
        {
          data[i][j] = source.data[i][j];
          displayedData[i][j] = source.displayedData[i][j];
        }
      }
      // Purposefully do NOT copy button; this only refers to the currently
      // selected color.  It should not change during an undo;
      return this;
    }

    /**
     * Does gamma calculations and inkLimit calculations on this colorData,
     * filling in the displayedData array from the data array.
     */
    public void computeDisplayedDataFromRaw()
    {
      // Ink limit expressed on the 0..255 output scale
      double maxOutput = inkLimit / 100.0 * 255.0;
      // Worked example: raw output 127.5, gamma 2.0, inkLimit 50 gives maxOutput 127.5 and
      // (0.5)^0.5 = 0.7071, so the displayed output is 90.2. Gamma is at least MINGAMMA by the time
      // this runs, so the division is safe.
      double gammaInverse = 1.0 / gamma;
      for (int i = 0; i < data.length; i++)
      {
        // Input values displayed as-is (not scaled)
        displayedData[i][0] = data[i][0];

        // Apply the gammas and inkLimit to the output
        // A negative raw value, such as the first Y's default of -1, is taken as 0, since a
        // negative base to a fractional power gives NaN.
        displayedData[i][1] =
          maxOutput * Math.pow(Math.max(0, data[i][1]) / 255.0, gammaInverse);
        if (displayedData[i][1] > 255) displayedData[i][1] = 255;
        else if (displayedData[i][1] < 0) displayedData[i][1] = 0;
      }
    }

    /**
     * Updates the raw point at index in the data array so that it would
     * produce the given displayed input and output values, undoing the
     * gamma and ink limit.
     *
     * Returns true if a change really was made, false otherwise.
     */
    public boolean computeRawDataFromDisplayed (int index, double inputValue,
                                             double outputValue)
    {
      double oldValue = data[index][1];
      data[index][0] = inputValue;
      // Inverse of computeDisplayedDataFromRaw: raw = 255 * (100 * out / (255 * inkLimit)) ^
      // gamma, written as e^(gamma * ln x). Example: out 90.2, inkLimit 50, gamma 2.0 gives x =
      // 9020 / 12750 = 0.7075, squared 0.5005, raw 127.6. An output of 0 gives ln 0 = -infinity
      // and a raw value of 0.
      data[index][1] = 255.0 *
        Math.pow(Math.E, gamma *
                 Math.log(100.0 * outputValue / (255.0 * inkLimit)));
      if (data[index][1] > 255) data[index][1] = 255;
      else if (data[index][1] < 0) data[index][1] = 0;
      // Only the integer parts are compared, so a drag that moves the raw value by less than a
      // whole step is not recorded as a change. The cast truncates toward zero.
      if ((int)oldValue == (int)data[index][1]) return false;
      else return true;
    }
  } // end of colorData subclass

  /**
   * the important color data - ink limit and gamma settings, along with raw
   * and displayed data.
   */
  protected Stack undoColorData = new Stack();
  /**
   * Both stacks hold snapshots of five entries each: the four colorData copies in colorPlanes
   * order, then mm_mode on top. Snapshots are pushed only at start-up, after each printer update
   * that got through and around undo and redo, so undo returns to the last such point rather than
   * the last single edit.
   */
  protected Stack redoColorData = new Stack();

  /*
   * Variable declarations
   */
  private ButtonGroup colorButtonGroup;

  private JPanel graphPanel;
  private GraphPanel trcGraph;
  private JLabel currentPointLabel;

  private JPanel controlPanel;

  private JPanel colorSelectionPanel;

  private JPanel gammaPanel;
  private JLabel gammaLabel;
  private JPanel gammaSliderPanel;
  private JTextField gammaNumber;
  private JSlider gammaSlider;
  private JLabel gammaScaleLabel;

  private JPanel inkLimitPanel;
  private JLabel inkLimitLabel;
  private JPanel inkLimitSliderPanel;
  private JTextField inkLimitNumber;
  private JSlider inkLimitSlider;

  private JPanel mismatchPanel;
  private JLabel mismatchLabel;
  private JComboBox mismatchComboBox;

  private JPanel updateUndoPanel;
  private JButton undoButton;
  private JButton redoButton;
  private JButton blank;
  private JButton updatePrinterButton;
  
  /*
   * Methods
   */
  public void init()
  {
    // Must run first: setGamma, setInkLimit and the button loop below write to widgets that are
    // created here.
    initComponents();
    trcGraph.setGp_curveColors (curveColors);

    /*
     * Get other applet parameters
     */
    medianame = getParameter("medianame");
    if (medianame == null)
      // default value if no parameter sent from applet.
      medianame = "PRESENTATION_360";
    doctype = getParameter("doctypesym");
    if (doctype == null)
      // default value if no parameter sent from applet.
      doctype = "LINESTEXT";
    binarization = getParameter("rashalftonesym");
    if (binarization == null)
      // default value if no parameter sent from applet.
      binarization = "846";

    mismatchString = getParameter("mismatchString");
    if (mismatchString == null) mismatchString = "Media Mismatch Mode:";
    mm_mode = getParameter("mm_mode");
    if (mm_mode == null ) mm_mode = "648"; // is scaling by default
    scaleString = getParameter("scaleString");
    if (scaleString == null) scaleString = "Scaling";
    queryString = getParameter("queryString");
    if (queryString == null) queryString = "Query";
    scaleStringNum = getParameter("scaleStringNum");
    if (scaleStringNum == null) scaleStringNum = "648";
    queryStringNum = getParameter("queryStringNum");
    if (queryStringNum == null) queryStringNum = "647";
    updatePrinterString = getParameter("updatePrinterString");
    if (updatePrinterString == null)
      updatePrinterString = "Update Printer";
    printerUpdateSuccessString = getParameter("printerUpdateSuccessString");
    if (printerUpdateSuccessString == null)
      printerUpdateSuccessString = "Printer Updated Successfully";
    printerUpdateFailedString = getParameter("printerUpdateFailedString");
    if (printerUpdateFailedString == null)
      printerUpdateFailedString = "Could not update printer!";
    undoString = getParameter("undoString");
    if (undoString == null) undoString = "Undo";
    redoString = getParameter("redoString");
    if (redoString == null) redoString = "Redo";
    invalString = getParameter("invalString");
    if (invalString == null) invalString = "Input Value";
    outvalString = getParameter("outvalString");
    if (outvalString == null) outvalString = "Output Value";

    /*
     * Create colorData for each color plane with default values
     * written in case data is missing from HTML parameters.
     */
    currentColorData = new colorData [colorPlanes.length];
    for (int i = 0; i < colorPlanes.length; i++)
    {
      // setGamma and setInkLimit act only on the plane named by currentColor and return early
      // while it is null. It must therefore name this plane before they are called.
      currentColor = colorPlanes[i];
      currentColorData[i] = new colorData();

      /*
       * Get data values from HTML parameters
       * Example: <param name="CyanGammaString" value="Cyan Gamma">
       * This sets up the Strings that describe the gamma and ink limit
       * of each ink.  Ex. "Cyan Gamma" and "Cyan Ink Limit"
       */
      currentColorData[i].nameString =
        getParameter(currentColor + "NameString");
      if (currentColorData[i].nameString == null)
        currentColorData[i].nameString = currentColor;
      currentColorData[i].gammaString =
        getParameter(currentColor + "GammaString");
      if (currentColorData[i].gammaString == null)
        // Note: these are not sent to the printer.
        // Just presented to the user.
        currentColorData[i].gammaString = currentColor + " Gamma";
      currentColorData[i].inkLimitString =
        getParameter(currentColor + "InkLimitString");
      if (currentColorData[i].inkLimitString == null)
        currentColorData[i].inkLimitString =
          currentColor + " Ink Limit";
      /*
       * Example: <param name="gamma_c" value="1.0">
       * Gamma for cyan
       */
      String gammaString = getParameter("gamma_" + colorPlanesAbbr[i]);
      // Note that this has not been internationalized.  This is not a number
      // that ever gets output to the user, so we will always parse it as
      // as Locale English values.  Any code that presents this info to the
      // user MUST format the output accordingly.
      double d = DEFAULTGAMMA;
      if (gammaString != null)
      {
        try
        {
          d = Double.parseDouble(gammaString);
        }
        catch (NumberFormatException numberformatexception)
        {
          d = DEFAULTGAMMA;
        }
      }
      // Place d into Gamma
      setGamma(d);
      /*
       * Example: <param name="inkl_c" value="100">
       * Ink Limit for cyan
       */
      String inkLimitString = getParameter("inkl_" + colorPlanesAbbr[i]);
      d = DEFAULTINKLIMIT;
      if (inkLimitString != null)
      {
        try
        {
          d = Double.parseDouble(inkLimitString);
        }
        catch (NumberFormatException numberformatexception)
        {
          d = DEFAULTINKLIMIT;
        }
      }
      // Place d into InkLimit
      setInkLimit(d);

      /*
       * Get X values
       */
      for (int j = 0; j < NUMXYPOINTS; j++)
      {
        // Default X values are 0, 15, 31, ..., 255, spaced 16 apart. A parameter that fails to
        // parse gives 0, not the default.
        String s = Integer.toString(j);
        /*
         * Example: <param name="cX0" value="-1">
         * X value 0 for cyan
         */
        String xString = getParameter(colorPlanesAbbr[i]+"X"+s);
        // Parse the X value into d
        d = 0.0;
        if (xString != null)
        {
          try
          {
            d = Double.parseDouble(xString);
          }
          catch (NumberFormatException numberformatexception)
          {
            d = 0.0;
          }
        }
        // first X value is always 0
        else if (j == 0)
          d = 0;
        // default for other X values
        else
          d = j * 16 - 1;
        // Place d into X value
        currentColorData[i].data[j][0] = d;
      }

      /*
       * Get Y values
       */
      for (int k = 0; k < NUMXYPOINTS; k++)
      {
        // With no parameter the first Y defaults to -1, unlike X, which has a j == 0 case. A
        // parameter that fails to parse gives 0.
        String s = Integer.toString(k);
        /*
         * Example: <param name="cY0" value="-1">
         * Y value 0 for cyan
         */
        String yString = getParameter(colorPlanesAbbr[i]+"Y"+s);
        // Parse the Y value into d
        d = 0.0;
        if (yString != null)
        {
          try
          {
            d = Double.parseDouble(yString);
          }
          catch (NumberFormatException numberformatexception)
          {
            d = 0.0;
          }
        }
        // default for other Y values
        else
          d = k * 16 - 1;
        // place in Y value
        currentColorData[i].data[k][1] = d;
      } // k - Y values

      // Now that the data structure is filled in, add it to the graph.
      currentColorData[i].computeDisplayedDataFromRaw();
      // Data sets must be added in colorPlanes order, because updateDataSet and setGp_activeCurve
      // address them by the same index i.
      trcGraph.addDataSet (currentColorData[i].displayedData);
      currentColorData[i].button = new JRadioButton();
      if (i == 0) currentColorData[i].button.setSelected (true);
      currentColorData[i].button.setText (currentColorData[i].nameString);
      currentColorData[i].button.setBackground ((Color)curveColors[i]);
      currentColorData[i].button.setForeground ((Color)foregroundColors[i]);
      colorButtonGroup.add (currentColorData[i].button);
      // Final copies are needed because currentColor and the loop index change on later
      // iterations, while the listener runs much later.
      final String thisColor = currentColor;
      final JRadioButton thisButton = currentColorData[i].button;
      currentColorData[i].button.addChangeListener (new ChangeListener()
      {
        public void stateChanged (ChangeEvent ce)
        {
          // ChangeListener also fires on rollover, on press and when this button is deselected.
          // Only the selected state switches the color.
          if (thisButton.isSelected())
            setCurrentColor (thisColor);
        }
      });
      colorSelectionPanel.add (currentColorData[i].button);
    } // i - color

    // Place strings read from HTML applet params.
    setStrings();

    // Size the components correctly
    setCurrentColor (colorPlanes[0]);

    // Disable undo/redo buttons until there is something to undo
    saveUndoSettings();
    // While loading, setGamma and setInkLimit saw the values change from 0 and called
    // aChangeWasMade, which enabled undo. saveUndoSettings enabled it as well. Disabling it here
    // leaves the start-up snapshot as the only, unreachable, entry.
    undoButton.setEnabled (false);
    redoButton.setEnabled (false);

    // This must be set after all of the points have been added.
    trcGraph.setObserver (this);
  } // init

  protected void setStrings()
  {
    mismatchLabel.setText (mismatchString);
    // A DefaultComboBoxModel built from an array selects its first item (queryString). If mm_mode
    // matches neither code below, that selection stays while mm_mode keeps its value.
    mismatchComboBox.setModel(new DefaultComboBoxModel(new String [] {queryString, scaleString}));
    updatePrinterButton.setText (updatePrinterString);
    undoButton.setText (undoString);
    redoButton.setText (redoString);
    trcGraph.setGp_xLabel (invalString);
    trcGraph.setGp_yLabel (outvalString);
    // Store correct media mismatch setting
    if (mm_mode.equals (scaleStringNum))
      mismatchComboBox.setSelectedItem (scaleString);
    else if (mm_mode.equals (queryStringNum))
      mismatchComboBox.setSelectedItem (queryString);
  }

  /**
   * Selects the color that was chosen from the ColorSelectionPanel
   */
  protected void setCurrentColor (String newCurrentColor)
  {
    currentColor = newCurrentColor;

    for (int i = 0; i < colorPlanes.length; i++)
    {
      if (currentColor.equals (colorPlanes[i]))
      {
        gammaLabel.setText (currentColorData[i].gammaString);
        gammaNumber.setText (" " +
                             Double.toString (currentColorData[i].gamma));
        // The slider holds gamma times ten, truncated. If the value differs, setting it fires
        // gammaSliderStateChanged for the plane just selected.
        gammaSlider.setValue ((int)(currentColorData[i].gamma * 10.0));
        inkLimitLabel.setText (currentColorData[i].inkLimitString);
        inkLimitNumber.setText (" " +
                                Integer.toString ((int)currentColorData[i].inkLimit));
        inkLimitSlider.setValue ((int)currentColorData[i].inkLimit);
        trcGraph.setGp_activeCurve (i);
      }
    }
    repaint();
  }

  /**
   * Sets currentColor's gamma to newGamma, also taking care of
   * updating colorData, the gamma number and slider, the graph
   */
  protected void setGamma (double newGamma)
  {
    if (currentColor == null) return;
    for (int i = 0; i < colorPlanes.length; i++)
    {
      if (currentColor.equals (colorPlanes[i]))
      {
        double oldGamma = currentColorData[i].gamma;
        if (newGamma > MAXGAMMA)
          currentColorData[i].gamma = MAXGAMMA;
        else if (newGamma < MINGAMMA)
          currentColorData[i].gamma = MINGAMMA;
        else
          currentColorData[i].gamma = newGamma;
        gammaNumber.setText (" " +
                             Double.toString (currentColorData[i].gamma));
        // The slider works in tenths and the cast truncates, so gamma 1.25 becomes 12. If that
        // differs from the slider's value, the slider's listener calls setGamma again with 1.2.
        gammaSlider.setValue ((int)(currentColorData[i].gamma * 10.0));
        refreshGraph (i);
        // A change is recorded only when the stored value really moves. Entering 3.0 while gamma
        // is already MAXGAMMA records nothing.
        if (currentColorData[i].gamma != oldGamma) aChangeWasMade();
      }
    }
  }

  /**
   * Sets currentColor's inkLimit to newInkLimit, also taking care of
   * updating colorData, the inkL number and slider, the graph
   */
  protected void setInkLimit (double newInkLimit)
  {
    if (currentColor == null) return;
    for (int i = 0; i < colorPlanes.length; i++)
    {
      if (currentColor.equals (colorPlanes[i]))
      {
        double oldInkLimit = currentColorData[i].inkLimit;
        if (newInkLimit > MAXINKLIMIT)
          currentColorData[i].inkLimit = MAXINKLIMIT;
        else if (newInkLimit < MININKLIMIT)
          currentColorData[i].inkLimit = MININKLIMIT;
        else
          currentColorData[i].inkLimit = newInkLimit;
        inkLimitNumber.setText (" " + Integer.toString
                                ((int)currentColorData[i].inkLimit));
        // The slider has the default JSlider range 0..100. A slider value of 0 is clamped to
        // MININKLIMIT here, and the slider is then moved to 1.
        inkLimitSlider.setValue ((int)currentColorData[i].inkLimit);
        refreshGraph (i);
        if (currentColorData[i].inkLimit != oldInkLimit) aChangeWasMade();
      }
    }
  }

  /**
   * refreshes displayedData (and so the graphs) based on new ink limit
   * and gamma settings
   * @param i Cyan, Magenta, Yellow, or Black
   */
  protected void refreshGraph (int i)
  {
    // The displayed data must be recomputed before the graph is handed it, by the same plane index
    // i.
    currentColorData[i].computeDisplayedDataFromRaw();
    trcGraph.updateDataSet (currentColorData[i].displayedData, i);
    repaint();
  }

  /**
   * Check if a change really was made after some color changed
   */
  public void notifyPointChanged
    (int currentColorIndex, int currentPointIndex, 
     double currentX, double currentY)
  {
    // Called by the graph with displayed coordinates. The label shows them truncated to int, and
    // the raw point is recomputed by undoing the gamma and ink limit.
    currentPointLabel.setText
        (invalString + "=" + (Integer.toString((int)currentX)) + "   " +
         outvalString + "=" + (Integer.toString((int)currentY)));
    if (currentColorData[currentColorIndex].computeRawDataFromDisplayed
        (currentPointIndex, currentX, currentY))
      aChangeWasMade();
  }

  /**
   * Returns true if the settings reached the printer, false if sending them failed.
   */
  protected boolean sendUpdatedDataToPrinter()
  {
    // Builds a form body joined by "&" with no URL encoding. For example:
    // medianame=PRESENTATION_360&...&gamma_c=1.0&inkl_c=100&cy1=15&...&mm_mode=648&Update=1&pageformat=1.
    String s = new String();
    // Start with medianame and append it into the String s.
    s = s + "medianame=" + medianame + "&";
    // Set doctype
    s = s + "doctypesym=" + doctype + "&";
    // Set the binarization
    s = s + "rashalftonesym=" + binarization + "&";

    for (int i = 0; i < colorPlanes.length; i++)
    {
      s = s + "gamma_" + colorPlanesAbbr[i] + "=" +
        Double.toString (currentColorData[i].gamma) + "&";
      s = s + "inkl_" + colorPlanesAbbr[i]+ "=" +
        Integer.toString ((int)currentColorData[i].inkLimit) + "&";
      for (int j = 0; j < currentColorData[i].data.length; j++)
      {
        // Raw outputs are sent, truncated to int, not the displayed ones. Note that the keys use a
        // lower-case "y", while the applet parameters use an upper-case "Y".
        s = s + colorPlanesAbbr[i]+"y"+j+ "=" +
          Integer.toString ((int)currentColorData[i].data[j][1]) + "&";
      }
    }
    s = s + "mm_mode=" + mm_mode + "&";
    s = s + "Update=1" + "&";
    s = s + "pageformat=1";
    boolean sent = sendDataToURL(s);
    // Sending counts as a change: redo is cleared and undo is enabled.
    aChangeWasMade();
    return sent;
  }

  /**
   * Disables Redo and enables Undo.  Should be called whenever a setting
   * is changed such as data, gamma, ink limit, media mismatch setting.
   */
  protected void aChangeWasMade()
  {
    // Can't redo now.  We've made a new change, disabling this.
    redoColorData.clear();
    // A new edit makes the saved redo states unreachable.
    redoButton.setEnabled(false);
    undoButton.setEnabled(true);
  }

  /**
   * Saves the state of the currentColorData.
   */
  protected void saveUndoSettings()
  {
    for (int i = 0; i < colorPlanes.length; i++)
    {
      // Copies are pushed so later edits to currentColorData cannot alter the snapshot. mm_mode
      // goes last, so restoring must pop it first and then pop the planes in reverse order.
      undoColorData.push (new colorData().copy(currentColorData[i]));
    }
    undoColorData.push (new String(mm_mode));
    undoButton.setEnabled(true);
  }
  
  /**
   * Restores the last saved state of currentColorData.
   */
  protected void restoreUndoSettings()
  {
    // Save the current settings
    saveRedoSettings();
    
    // We MUST pop() the mm_mode first, since we pushed it last
    mm_mode = (String) undoColorData.pop();
    // Restore the color plane settings
    for (int i = colorPlanes.length - 1; i >= 0; i--)
    {
      try
      {
        // The restored entry is the snapshot object itself, and its button field was never copied.
        // If the stack runs short, this plane keeps its current data.
        currentColorData[i] = ((colorData) undoColorData.pop());
      } catch (EmptyStackException e) {}
      refreshGraph(i);
    }
    setCurrentColor (currentColor);

    // Store correct media mismatch setting
    if (mm_mode.equals (scaleStringNum))
      mismatchComboBox.setSelectedItem (scaleString);
    else if (mm_mode.equals (queryStringNum))
      mismatchComboBox.setSelectedItem (queryString);

    // If this was the initial save state, then undo needs saved again.
    if (undoColorData.size() == 0)
    {
      // Popping the start-up snapshot empties the stack, so the restored state is saved again as
      // the baseline for a later undo. Undo is then disabled because that baseline equals what is
      // shown.
      saveUndoSettings();
      undoButton.setEnabled (false);
    }
  }

  /**
   * Saves the state of the currentColorData, for calling in preparation
   * for a redo.
   */
  protected void saveRedoSettings()
  {
    for (int i = 0; i < colorPlanes.length; i++)
    {
      redoColorData.push (new colorData().copy(currentColorData[i]));
    }
    redoColorData.push (new String(mm_mode));
    redoButton.setEnabled (true);
  }
  
  /**
   * Restores the last saved state of currentColorData.
   */
  protected void restoreRedoSettings()
  {
    // Undo is disabled only when the undo stack holds just the baseline, which equals the current
    // state. Pushing another snapshot then would duplicate it, so the button is simply re-enabled.
    if (undoButton.isEnabled())
      saveUndoSettings();
    else
      undoButton.setEnabled (true);

    if (redoColorData.size() != 0)
    {
      // We MUST pop() the mm_mode first, since we pushed it last
      mm_mode = (String) redoColorData.pop();
      // Restore the color plane settings
      for (int i = colorPlanes.length - 1; i >= 0; i--)
      {
        try
        {
          currentColorData[i] = ((colorData) redoColorData.pop());
        } catch (EmptyStackException e) {}
        refreshGraph (i);
      }
      setCurrentColor (currentColor);

      // Store correct media mismatch setting
      if (mm_mode.equals (scaleStringNum))
        mismatchComboBox.setSelectedItem (scaleString);
      else if (mm_mode.equals (queryStringNum))
        mismatchComboBox.setSelectedItem (queryString);

      if (redoColorData.size() == 0) redoButton.setEnabled (false);
    }        
  }
  
  /**
   * Refresh the UI
   */
  public void paint(Graphics g)
  {
    controlPanel.repaint();
    trcGraph.repaint();
  }

  /**
   * This method is called from within the init() method to
   * initialize the components of the Applet.
   */
  private void initComponents()
  {
    colorButtonGroup = new ButtonGroup();
    graphPanel = new JPanel();
    trcGraph = new GraphPanel();
    currentPointLabel = new JLabel();
    controlPanel = new JPanel();
    colorSelectionPanel = new JPanel();
    gammaPanel = new JPanel();
    gammaLabel = new JLabel();
    gammaSliderPanel = new JPanel();
    gammaNumber = new JTextField();
    gammaSlider = new JSlider();
    gammaScaleLabel = new JLabel();
    inkLimitPanel = new JPanel();
    inkLimitLabel = new JLabel();
    inkLimitSliderPanel = new JPanel();
    inkLimitNumber = new JTextField();
    inkLimitSlider = new JSlider();
    mismatchPanel = new JPanel();
    mismatchLabel = new JLabel();
    mismatchComboBox = new JComboBox();
    updateUndoPanel = new JPanel();
    undoButton = new JButton();
    redoButton = new JButton();
    blank = new JButton();
    updatePrinterButton = new JButton();

    getContentPane().setLayout(new FlowLayout());

    setBackground(Color.lightGray);
    setName("AccXESAlleVel");
    graphPanel.setBackground(Color.lightGray);
    graphPanel.setPreferredSize(new Dimension(355, 380));
    trcGraph.setBorder(new LineBorder(Color.black));
    // Both axes start at -40, below the 0..255 curve range.
    trcGraph.setGp_graphMinY(-40.0);
    trcGraph.setGp_graphMinX(-40.0);
    trcGraph.setPreferredSize(new Dimension(350, 350));
    trcGraph.setGp_showGrid(true);
    trcGraph.setGp_numTicks(16.0);
    trcGraph.setGp_autoScale(false);
    trcGraph.setGp_graphMaxY(255.0);
    trcGraph.setGp_graphMaxX(255.0);
    graphPanel.add(trcGraph);

    currentPointLabel.setHorizontalAlignment(SwingConstants.CENTER);
    currentPointLabel.setPreferredSize(new Dimension(350, 17));
    graphPanel.add(currentPointLabel);

    getContentPane().add(graphPanel);

    controlPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 27));

    controlPanel.setBackground(Color.lightGray);
    controlPanel.setPreferredSize(new Dimension(250, 440));
    colorSelectionPanel.setLayout(new GridLayout(2, 2));

    colorSelectionPanel.setBorder(new EtchedBorder());
    colorSelectionPanel.setBackground(Color.lightGray);
    controlPanel.add(colorSelectionPanel);

    gammaPanel.setLayout(new BoxLayout(gammaPanel, BoxLayout.Y_AXIS));

    gammaPanel.setBackground(Color.lightGray);
    gammaLabel.setBackground(Color.lightGray);
    gammaLabel.setHorizontalAlignment(SwingConstants.CENTER);
    gammaLabel.setAlignmentX(0.6F);
    gammaLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    gammaPanel.add(gammaLabel);

    gammaSliderPanel.setLayout(new BoxLayout(gammaSliderPanel, BoxLayout.X_AXIS));

    gammaSliderPanel.setBackground(Color.lightGray);
    gammaNumber.setText("1.0");
    gammaNumber.setPreferredSize(new Dimension(40, 21));
    gammaNumber.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
    gammaNumber.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        gammaNumberActionPerformed(evt);
      }
    });
    gammaNumber.addFocusListener(new FocusAdapter()
    {
      public void focusLost(FocusEvent evt)
      {
        gammaNumberFocusLost(evt);
      }
    });

    gammaSliderPanel.add(gammaNumber);
    gammaSlider.setSnapToTicks(true);
    gammaSlider.setMinorTickSpacing(1);
    gammaSlider.setPaintTicks(true);
    // Together with setMaximum(22) below, this is MINGAMMA and MAXGAMMA in tenths.
    gammaSlider.setMinimum(5);
    gammaSlider.setMajorTickSpacing(5);
    gammaSlider.setMaximum(22);
    gammaSlider.setBackground(Color.lightGray);
    gammaSlider.setValue(10);
    gammaSlider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent evt)
      {
        gammaSliderStateChanged(evt);
      }
    });

    gammaSliderPanel.add(gammaSlider);
    gammaPanel.add(gammaSliderPanel);
    gammaScaleLabel.setText("   0.5             1.0            1.5             2.0   ");
    gammaScaleLabel.setBackground(Color.lightGray);
    gammaScaleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    gammaScaleLabel.setAlignmentX(0.6F);
    gammaScaleLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    gammaPanel.add(gammaScaleLabel);

    controlPanel.add(gammaPanel);
    inkLimitPanel.setLayout(new BoxLayout(inkLimitPanel, BoxLayout.Y_AXIS));

    inkLimitPanel.setBackground(Color.lightGray);
    inkLimitLabel.setBackground(Color.lightGray);
    inkLimitLabel.setHorizontalAlignment(SwingConstants.CENTER);
    inkLimitLabel.setAlignmentX(0.6F);
    inkLimitLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    inkLimitPanel.add(inkLimitLabel);

    inkLimitSliderPanel.setLayout(new BoxLayout(inkLimitSliderPanel, BoxLayout.X_AXIS));

    inkLimitSliderPanel.setBackground(Color.lightGray);
    inkLimitNumber.setText("100");
    inkLimitNumber.setAlignmentY(1.0F);
    inkLimitNumber.setPreferredSize(new Dimension(40, 21));
    inkLimitNumber.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
    inkLimitNumber.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        inkLimitNumberActionPerformed(evt);
      }
    });
    inkLimitNumber.addFocusListener(new FocusAdapter()
    {
      public void focusLost(FocusEvent evt)
      {
        inkLimitNumberFocusLost(evt);
      }
    });

    inkLimitSliderPanel.add(inkLimitNumber);
    inkLimitSlider.setPaintLabels(true);
    inkLimitSlider.setPaintTicks(true);
    inkLimitSlider.setMajorTickSpacing(10);
    inkLimitSlider.setBackground(Color.lightGray);
    inkLimitSlider.setValue(100);
    inkLimitSlider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent evt)
      {
        inkLimitSliderStateChanged(evt);
      }
    });

    inkLimitSliderPanel.add(inkLimitSlider);
    inkLimitPanel.add(inkLimitSliderPanel);

    controlPanel.add(inkLimitPanel);
    mismatchPanel.setBackground(Color.lightGray);
    mismatchLabel.setBackground(Color.lightGray);
    mismatchLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    mismatchPanel.add(mismatchLabel);

    mismatchComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        mismatchComboBoxActionPerformed(evt);
      }
    });

    mismatchPanel.add(mismatchComboBox);
    controlPanel.add(mismatchPanel);

    updateUndoPanel.setLayout(new GridLayout(2, 2, 10, 10));

    updateUndoPanel.setBackground(Color.lightGray);
    undoButton.setMargin(new Insets(2, 2, 2, 2));
    undoButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        undoButtonActionPerformed(evt);
      }
    });

    updateUndoPanel.add(undoButton);
    redoButton.setMargin(new Insets(2, 2, 2, 2));
    redoButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        redoButtonActionPerformed(evt);
      }
    });

    updateUndoPanel.add(redoButton);
    blank.setBackground(Color.lightGray);
    blank.setBorderPainted(false);
    blank.setEnabled(false);
    blank.setRequestFocusEnabled(false);
    updateUndoPanel.add(blank);

    updatePrinterButton.setMargin(new Insets(2, 2, 2, 2));
    updatePrinterButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        updatePrinterButtonActionPerformed(evt);
      }
    });

    updateUndoPanel.add(updatePrinterButton);
    controlPanel.add(updateUndoPanel);
    getContentPane().add(controlPanel);
  }

  private void inkLimitNumberFocusLost(java.awt.event.FocusEvent evt)
  {
    double d;
    try
    {
      d = Double.parseDouble (inkLimitNumber.getText());
    }
    catch (NumberFormatException numberformatexception)
    {
      // Unparseable text falls back to 100 (the maximum), and setInkLimit then rewrites the field.
      // The leading space added when the field is filled does not matter, because parseDouble
      // trims whitespace.
      d = DEFAULTINKLIMIT;
    }
    setInkLimit (d);
  }

  private void gammaNumberFocusLost(java.awt.event.FocusEvent evt)
  {
    double d;
    try
    {
      d = Double.parseDouble (gammaNumber.getText());
    }
    catch (NumberFormatException numberformatexception)
    {
      // Unparseable text falls back to gamma 1.0, and setGamma then rewrites the field.
      d = DEFAULTGAMMA;
    }
    setGamma (d);
  }

  private void redoButtonActionPerformed(java.awt.event.ActionEvent evt)
  {
    // Redo() takes the last Undo() action and reverses it.
    if (evt.getActionCommand().equals (redoString))
      restoreRedoSettings();
  }

  protected void undoButtonActionPerformed(java.awt.event.ActionEvent evt)
  {
    // A button's action command defaults to its text, which setStrings sets to this same string.
    if (evt.getActionCommand().equals(undoString))
      restoreUndoSettings();
  }

  protected void mismatchComboBoxActionPerformed(java.awt.event.ActionEvent evt)
  {
    // mm_mode holds the numeric code strings, while the combo shows the localized labels. The old
    // value is kept so that only a real switch is recorded.
    String old_mm_mode = new String (mm_mode);
    // Store media mismatch setting
    if (mismatchComboBox.getSelectedItem().equals (scaleString))
      mm_mode = scaleStringNum;
    else if (mismatchComboBox.getSelectedItem().equals (queryString))
      mm_mode = queryStringNum;
    if (!old_mm_mode.equals (mm_mode)) aChangeWasMade();
  }

  protected void updatePrinterButtonActionPerformed(java.awt.event.ActionEvent evt)
  {
    if (evt.getActionCommand().equals(updatePrinterString))
    {
      // The snapshot is taken after a successful send, so undo returns to the state last sent to
      // the printer.
      if (sendUpdatedDataToPrinter())
        saveUndoSettings();
    }
  }

  protected void gammaSliderStateChanged(javax.swing.event.ChangeEvent evt)
  {
    // The slider value is in tenths: 12 gives gamma 1.2.
    setGamma (gammaSlider.getValue() / 10.0);
  }

  protected void gammaNumberActionPerformed(java.awt.event.ActionEvent evt)
  {
    // This is used to detect the Enter key.
    double d;
    try
    {
      d = Double.parseDouble (gammaNumber.getText());
    }
    catch (NumberFormatException numberformatexception)
    {
      d = DEFAULTGAMMA;
    }
    setGamma (d);
  }

  protected void inkLimitNumberActionPerformed(java.awt.event.ActionEvent evt)
  {
    // This is used to detect the Enter key.
    double d;
    try
    {
      d = Double.parseDouble (inkLimitNumber.getText());
    }
    catch (NumberFormatException numberformatexception)
    {
      d = DEFAULTINKLIMIT;
    }
    setInkLimit (d);
  }

  protected void inkLimitSliderStateChanged(javax.swing.event.ChangeEvent evt)
  {
    setInkLimit (inkLimitSlider.getValue());
  }

  private boolean sendDataToURL(String message)
  {
    try
    {
      // This is our URL pointing to the applet's code base
      URL url = new URL(getCodeBase().toString());
      // Now we want the host name of this URL 
      String host = url.getHost();
      // Now we want the protocol for this URL object
      // ex. PROTOCOL: http
      String protocol = url.getProtocol();
      // Now creat a new URL object out of the host and protocol
      URL hostURL = new URL(protocol + "://" + host);
      // access the servlet on the same host
      URL servletURL = new URL(hostURL + "/mcjava");
      // Only the protocol and host of the code base are kept, so any port or path in the code base
      // is dropped and the protocol's default port is used.
      System.out.println("full url = "+servletURL.toString());
      // Open up a common Input/Output stream for the given URL object
      URLConnection urlconnection = servletURL.openConnection();
      // Set this to true so I can get data from the server
      urlconnection.setDoInput(true);
      // Set this to true so I can send data to the server.
      urlconnection.setDoOutput(true);
      // Make sure we don't cache this stream
      urlconnection.setUseCaches(false);
      // Open an output stream to connect the servlet 
      OutputStream outputstream = urlconnection.getOutputStream();
      // Wrap the output stream in a writer
      OutputStreamWriter outputstreamwriter = new OutputStreamWriter(outputstream);
      // Dump the message to the console just to double check that it is correct.
      System.out.println(message);
      // Send the message to the servlet
      outputstreamwriter.write(message);
      // The request body must be finished before getInputStream is called to read the reply.
      outputstreamwriter.flush();
      outputstreamwriter.close();
      // Now get an Input Stream from the servlet
      InputStream inputstream = urlconnection.getInputStream();
      // Convert the servlet results into a reader object
      InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
      // Breakup the resulting return message into lines by buffering the return message
      BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
      // Holds each line of the returned message
      String line = null;
      // Show each line returned by the servlet
      while((line = bufferedreader.readLine()) != null)
      {
        // if for some reason this catches a null, ignore it and error
        System.out.println ("line: " + line);
        // Each reply line gets its own information dialog.
        if(line != null)
          JOptionPane.showMessageDialog(null,line,null, JOptionPane.INFORMATION_MESSAGE);
        else
          // error
          JOptionPane.showMessageDialog(null,printerUpdateFailedString,null, JOptionPane.ERROR_MESSAGE);
      }//end while to store the message returned by servlet.
      // Closing the reply lets the connection be released or reused.
      bufferedreader.close();
      return true;
    }//end try
    catch(MalformedURLException malformedurlexception)
    {
      // Both failures are printed to the console, then shown to the user below.
      System.out.println("URL execption");
    }//end URL execption catcher
    catch(IOException ioexception)
    {
      System.out.println("IO openConnection execption");
    }//end IO execption catcher
    JOptionPane.showMessageDialog(null,printerUpdateFailedString,null, JOptionPane.ERROR_MESSAGE);
    return false;
  }//end sendDataToURL method for connecting the servlet
}//end AccXESAlleVel class
