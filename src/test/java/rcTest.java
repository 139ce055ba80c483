/*
 * Tests the rc applet by hosting it the way a browser would: a Frame, a stub that serves
 * parameters, then init and start. After that the tests feed it mouse and action events. Each test
 * calls open, drives the applet, and then reads its fields. The @After method stops the applet and
 * disposes the frame after every test. An animation thread advances time and capacitor voltage in
 * the background, so timing checks poll with waitFor instead of reading once.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** Hosts the real applet as its container does (Frame, AppletStub, init, start) and drives it with AWT events. */
public class rcTest {

  Frame frame;
  rc applet;

  /**
   * Arguments are name/value pairs. An odd count throws at params[i + 1], and a repeated name
   * keeps its last value. The stub answers null for unknown names, the document base, the code
   * base and the context.
   */
  void open(String... params) {
    Map<String, String> values = new HashMap<>();
    for (int i = 0; i < params.length; i += 2) {
      values.put(params[i], params[i + 1]);
    }
    applet = new rc();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public String getParameter(String name) { return values.get(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    frame = new Frame("rc");
    // With a null layout the frame leaves the applet's bounds alone, so the applet keeps the 600
    // by 400 area that setBounds gives it.
    frame.setLayout(null);
    applet.setBounds(0, 0, 600, 400);
    frame.add(applet);
    frame.setSize(600, 400);
    frame.setVisible(true);
    // init runs before start and after the frame is visible, matching the order a host container
    // uses.
    applet.init();
    applet.start();
  }

  @After
  public void close() {
    applet.stop();
    frame.dispose();
  }

  /** Sends a mouse event at image coordinates (x, y). */
  void mouse(int id, int x, int y, int modifiers, int clickCount) {
    // Callers give image coordinates, and yOffset shifts them down past the strip above the image.
    // Only a modifier mask of exactly BUTTON3_DOWN_MASK reports button 3; every other mask reports
    // NOBUTTON.
    applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), modifiers,
        x, y + applet.yOffset, clickCount, false,
        modifiers == InputEvent.BUTTON3_DOWN_MASK ? MouseEvent.BUTTON3 : MouseEvent.NOBUTTON));
  }

  void click(int x, int y, int modifiers, int clickCount) {
    mouse(MouseEvent.MOUSE_PRESSED, x, y, modifiers, clickCount);
    mouse(MouseEvent.MOUSE_RELEASED, x, y, modifiers, clickCount);
  }

  void clickSwitch(int clickCount) {
    // Aims 2 px left of switchX and 2 px below switchY.
    click(applet.switchX - 2, applet.switchY + 2, 0, clickCount);
  }

  void rightClick() {
    click(300, 100, InputEvent.BUTTON3_DOWN_MASK, 1);
  }

  Button resetButton() {
    // Assumes the applet's first child is a container whose first child is the reset button. Any
    // other layout throws ClassCastException.
    return (Button) ((Container) applet.getComponent(0)).getComponent(0);
  }

  void pressReset() {
    Button button = resetButton();
    // Dispatches ACTION_PERFORMED straight to the button with its label as the command, without
    // simulating a press.
    button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Checks the condition before the deadline, so a condition that already holds returns at once.
    // Otherwise it polls every 20 ms and fails with "timed out" after 20 seconds.
    for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
    }
  }

  @Test
  public void opensIdle() {
    open();
    assertNotNull(applet.bgImage);
    assertNotNull(applet.fgImage);
    assertEquals("[ time(s), voltage(V), current(uA) ]", applet.infoLabel.getText());
    assertEquals(0, applet.time, 0);
    assertNull(applet.animThread);
  }

  @Test
  public void resetParameterRenamesTheButton() throws Exception {
    open("Reset", "Anew");
    assertEquals("Anew", resetButton().getLabel());
    clickSwitch(1);
    waitFor(() -> applet.time > 0);
    pressReset();
    assertEquals(0, applet.time, 0);
    assertNull(applet.animThread);
  }

  @Test
  public void switchClickCharges() throws Exception {
    open();
    clickSwitch(1);
    assertTrue(applet.switchOn);
    assertNotNull(applet.animThread);
    waitFor(() -> applet.time > 0 && applet.capV > 0);
    // The first positive readings are kept, and the test waits for both to grow past them, which
    // shows charging continues.
    double time = applet.time, capV = applet.capV;
    waitFor(() -> applet.time > time && applet.capV > capV);
  }

  @Test
  public void secondSwitchClickDischarges() throws Exception {
    open();
    clickSwitch(1);
    waitFor(() -> applet.capV > 0.05);
    clickSwitch(1);
    assertFalse(applet.switchOn);
    // Once the switch opens, current turns negative and capV must then fall.
    waitFor(() -> applet.current < 0);
    double capV = applet.capV;
    waitFor(() -> applet.capV < capV);
  }

  @Test
  public void rightClickPausesAndResumes() throws Exception {
    open();
    clickSwitch(1);
    waitFor(() -> applet.time > 0);
    rightClick();
    assertFalse(applet.running);
    // The 200 ms pause lets any step already in progress finish, so the next 300 ms should show no
    // change at all.
    Thread.sleep(200);
    double time = applet.time;
    Thread.sleep(300);
    assertEquals(time, applet.time, 0);
    rightClick();
    waitFor(() -> applet.time > time);
  }

  @Test
  public void doubleClickOnSwitchRestartsTime() throws Exception {
    open();
    clickSwitch(1);
    waitFor(() -> applet.time > 0.5);
    clickSwitch(2);
    assertTrue(applet.switchOn);
    // The double click restarts the clock, so time drops back below the 0.5 s already reached.
    assertTrue(applet.time < 0.5);
  }

  @Test
  public void dragOnSourceBarSetsVoltage() {
    open();
    int y = applet.bottomY - 50;
    mouse(MouseEvent.MOUSE_PRESSED, applet.sourceX + 2, applet.bottomY - 10, 0, 1);
    mouse(MouseEvent.MOUSE_DRAGGED, applet.sourceX + 2, y, InputEvent.BUTTON1_DOWN_MASK, 1);
    mouse(MouseEvent.MOUSE_RELEASED, applet.sourceX + 2, y, 0, 1);
    // Voltage is the pixel height above bottomY divided by voltScale. Here the drag ends 50 px up,
    // giving 50 / voltScale.
    assertEquals((applet.bottomY - y) / applet.voltScale, applet.sourceV, 1e-9);
  }

  @Test
  public void mouseOverGraphReadsPointer() {
    open();
    // The test expects 40 px right of originX to read as 10.0 s and 30 px above zeroY to read as
    // 30 / graphVoltScale volts.
    mouse(MouseEvent.MOUSE_MOVED, applet.originX + 40, applet.zeroY - 30, 0, 0);
    assertTrue(applet.infoLabel.getText(),
        applet.infoLabel.getText().startsWith("[10.0s , " + applet.formatValue(30 / applet.graphVoltScale, 1) + "V"));
    clickSwitch(1);
    mouse(MouseEvent.MOUSE_MOVED, applet.originX + 40, applet.zeroY - 30, 0, 0);
    // While the switch is on, hovering shows the header instead of a reading.
    assertEquals("[ time, Vc, Ic ]", applet.infoLabel.getText());
  }

  @Test
  public void dragInGraphReadsDifferences() {
    open();
    mouse(MouseEvent.MOUSE_PRESSED, 100, 50, 0, 1);
    // Dragging from (100, 50) to (140, 20) spans 40 px across and 30 px up. The test expects the
    // same text as the hover reading.
    mouse(MouseEvent.MOUSE_DRAGGED, 140, 20, InputEvent.BUTTON1_DOWN_MASK, 1);
    assertTrue(applet.infoLabel.getText(),
        applet.infoLabel.getText().startsWith("[10.0s , " + applet.formatValue(30 / applet.graphVoltScale, 1) + "V"));
  }

  @Test
  public void resetButtonStops() throws Exception {
    open();
    clickSwitch(1);
    waitFor(() -> applet.time > 0 && applet.capV > 0);
    Thread thread = applet.animThread;
    pressReset();
    assertEquals(0, applet.time, 0);
    assertEquals(0, applet.capV, 0);
    // The thread is given up to 20 seconds to end after reset.
    thread.join(20000);
    assertFalse(thread.isAlive());
  }

  @Test
  public void setupSetsCircuitOrLeavesItOnBadInput() {
    open();
    // The inputs are scaled: "47" becomes 47e3 ohms and "220" becomes 220e-6 farads.
    applet.setup("47", "220", "5");
    assertEquals(47e3, applet.resistor, 1e-9);
    assertEquals(220e-6, applet.capacitor, 1e-15);
    assertEquals(5, applet.sourceV, 0);
    assertEquals(0, applet.time, 0);
    // An empty capacitor string throws, and the checks below confirm the earlier values are left
    // unchanged.
    assertThrows(NumberFormatException.class, () -> applet.setup("10", "", "1"));
    assertEquals(47e3, applet.resistor, 1e-9);
    assertEquals(220e-6, applet.capacitor, 1e-15);
    assertEquals(5, applet.sourceV, 0);
  }

  @Test
  public void rules() {
    open();
    // One Euler step: R 100k, C 100 uF, V 10, capV 0 gives 100 uA and +0.05 V in 0.05 s.
    applet.switchOn = true;
    applet.advance(0.05);
    assertEquals(100e-6, applet.current, 1e-12);
    assertEquals(0.05, applet.capV, 1e-12);
    // A negative current keeps the dot offset in [0, dashWidth).
    applet.switchOn = false;
    applet.capV = 5;
    applet.dashOffset = 0;
    applet.advance(0);
    assertEquals(15, applet.dashOffset, 1e-9);
    // Rounds to the given number of decimals, half up: 1.26 at one place gives "1.3".
    assertEquals("1.3", applet.formatValue(1.26, 1));
    assertEquals("1.26", applet.formatValue(1.256, 2));
    // A press on the button strip is ignored.
    assertFalse(applet.mouseDown(new Event(applet, Event.MOUSE_DOWN, null), 300, applet.yOffset - 5));
    assertEquals(0, applet.prevY);
  }
}
