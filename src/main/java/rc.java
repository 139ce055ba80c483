/*
 * Simulates a resistor–capacitor circuit in an applet and plots capacitor voltage and current
 * against time. A switch joins the capacitor through the resistor either to a voltage source,
 * which charges it, or back on itself, which discharges it. init and setup set the component
 * values and call reset, which draws the static circuit and axes into bgImage. A click on the
 * switch starts a thread whose run loop calls advance about every 50 ms. advance steps the circuit
 * and calls drawFrame, which adds one plot point to bgImage, copies it into fgImage and draws the
 * switch, readouts, voltage bars and moving current dots over it; paint and update only copy
 * fgImage to the screen. The mouse handlers share the running, pressed and rightClick flags to
 * pause, flip the switch, drag the source voltage or measure on the graph.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;

public class rc extends Applet
    implements Runnable {

  //       Applet parameters (button and label texts):
  // <PARAM NAME="Reset" VALUE="Reset">
  // <PARAM NAME="Start" VALUE="Start">
  // <PARAM NAME="Stop" VALUE="Stop">
  // <PARAM NAME="Time" VALUE="Time">

  int yOffset = 40;
  
  Label infoLabel;
  double time = 0, timeOffset = 0;

  Dimension area;
  Button startButton;
  Image bgImage, fgImage;
  Graphics bgGraphics, fgGraphics;
  Color bgColor = Color.lightGray;
  String paramValue;
  /**
   * Entry 0 is the reset button text that action matches against, and entry 3 is put in front of
   * the time readout; applet parameters of the same names replace them.
   */
  String labels[] = { "Reset", "Start", "Stop", "Time" };
  int drawX, drawY;
  double resistor, capacitor;
  boolean running = false;
  Thread animThread;
  long startTime = 0;
  long lastTime;
  long delay = 50;
  long delta;
  double current, currentNorm;
  double voltsPerAmp;
  boolean rightClick = false;
  int prevX, prevY;
  boolean changeV = false;
  boolean pressed = false;
  int labelWidth = 0;
  FontMetrics fm;
  int charHeight;
  int switchY, bottomY, zeroY, originX, rightX;
  int resistorX, capacitorX, sourceX, switchX, switchW = 20, currentX;
  int handleSize = 3, handleSize2 = 2 * handleSize;
  /**
   * timeScale is pixels per simulated second on the time axis; voltScale and graphVoltScale are
   * pixels per volt for the bars and for the graph.
   */
  double sourceV, capV, resV, voltScale, graphVoltScale, timeScale = 4;
  int capWidth = 10;
  int count, dashWidth = 20, dashStartX;
  int gridStep;
  boolean switchOn = false;
  double dashOffset;
  /**
   * Turns amperes into microamps for the readouts; drawFrame also uses it as the pixel scale of
   * the current trace.
   */
  double currentScale = 1e6;  // uA

  public void init() {
    for (int i = 0; i < labels.length; i++) {
      if ((paramValue = getParameter(labels[i])) != null) {
        labels[i] = paramValue;
      }
    }
    setBackground(bgColor);
    Container rcPanel = new Panel();
    rcPanel.add(new Button(labels[0]));
    rcPanel.add(infoLabel = new Label("[ time(s), voltage(V), current(uA) ]"));
    add("North", rcPanel);
    // area becomes the drawing region below the panel, and all images and layout are sized from
    // it.
    area = size();
    area.height -= yOffset;
    // The defaults of 100 kΩ and 100 µF give a time constant RC of 10 s, which is one labelled
    // tick (40 px) on the time axis.
    resistor = 100e3;
    capacitor = 100e-6;
    sourceV = 10;
    reset(true);
  }

  // r in kohm, c in uF, v in volts
  public void setup(String r, String c, String v) {
    // c and v are parsed into locals, and r is parsed before any field is assigned, so a
    // NumberFormatException leaves all three fields unchanged; for example ("47","220","5") gives
    // 47000 Ω, 220e-6 F and 5 V.
    double cValue = Double.valueOf(c).doubleValue(), vValue = Double.valueOf(v).doubleValue();
    resistor = Double.valueOf(r).doubleValue();
    resistor *= 1000.;
    capacitor = cValue;
    capacitor *= 1e-6;
    sourceV = vValue;
    reset(true);
  }

  public boolean action(Event evt, Object arg) {
    if ((evt.target instanceof Button) &&
        ((String) arg).equals(labels[0])) {
          reset(true);
        }
    // Returns true for every event, so no event passes on to the container.
    return true;
  }

  public void reset(boolean resetTime) {
    current = 0;
    time = 0;
    // drawBackground wipes the plotted trace and sets capV and resV back to 0, so it must run
    // before repaint.
    drawBackground();
    running = false;
    // Clearing animThread makes run's loop end at its next identity check.
    stop();
    repaint();
  }

  public void start() {
    // The applet host calls start as well; a thread is made only when mouseDown has set running
    // and none exists yet.
    if (running && (animThread == null)) {
      animThread = new Thread(this);
      animThread.start();
    }
    lastTime = startTime = System.currentTimeMillis();
    time = 0;
    // Initial charging current: 10 V / 100 kΩ = 1e-4 A, shown as 100 uA.
    current = sourceV / resistor;
  }

  public void stop() {
    animThread = null;
    running = false;
  }

  public void run() {
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

    // Loops only while this thread is still the current animThread, so setting animThread to null
    // in stop ends it.
    while (Thread.currentThread() == animThread) {
      delta = System.currentTimeMillis() - lastTime;
      // After this line lastTime equals the current time, so the next delta covers exactly one
      // pass.
      lastTime += delta;
      if (running) {
        advance(delta / 1000.);
      }
      // Moving the deadline forward by delay from the previous deadline, not from now, keeps a
      // steady 50 ms rate; Math.max stops a late pass from asking for a negative sleep.
      startTime += delay;
      try {
        Thread.sleep(Math.max(0, startTime - System.currentTimeMillis()));
      }
      catch (InterruptedException e) {
        break;
      }
    }
  }

  /**
   * One forward-Euler step: current comes from the present capV, then capV moves by I·dt/C. With
   * 10 V, 100 kΩ, 100 µF and capV 0, a 0.05 s step gives 100 uA and raises capV by 0.05 V.
   */
  synchronized void advance(double dt) {
    voltsPerAmp = dt / capacitor;
    if (switchOn) {
      current = (sourceV - capV) / resistor;
    } else {
      current = -capV / resistor;
    }
    resV = current * resistor;
    // When dt is 0, voltsPerAmp is 0, so mouseDrag can call advance(0) to recompute current and
    // redraw without moving time or capV.
    capV += current * voltsPerAmp;
    time += dt;
    // Dot speed follows current: 100 uA moves the dots 10 px per step.
    dashOffset += current * 100000.;
    dashOffset = dashOffset % dashWidth;
    // Java's % keeps the sign of the dividend, so -7 % 20 is -7; adding dashWidth gives 13 and
    // keeps the offset in [0, dashWidth).
    if (dashOffset < 0) {
      dashOffset += dashWidth;
    }
    drawFrame();
    repaint();
  }

  public boolean mouseDown(Event event, int x, int y) {
    // Presses over the button panel are declined so the panel's components can handle them.
    if ((y -= yOffset) < 0) {
      return false;
    }
    pressed = true;
    if (event.modifiers == Event.META_MASK) {
      rightClick = true;
    }
    // Hit box around the switch's pivot and its arm, in coordinates below the panel.
    if (x < switchX + handleSize && x > switchX - switchW &&
        y > switchY - handleSize && y < switchY + switchW) {
          // A double click sets the clock back to zero and leaves the switch as it is.
          if (event.clickCount == 2) {
            time = timeOffset = 0;
           } else {
             switchOn = !switchOn;
           }
          if (animThread == null) {
            running = true;
            start();
          }
        } else if (y > switchY && x > sourceX &&
            x < sourceX + originX && y <= bottomY) {
       changeV = true;
            }
    // Together with the flip in mouseUp this pauses the animation while a normal button is held
    // and resumes it on release; the first click sets running true, so after this flip it is false
    // until release.
    if (animThread != null) {
      running = !running;
    }
    // Stored in panel-shifted coordinates, as the measuring lines in mouseDrag need.
    prevX = x;
    prevY = y;
    return true;
  }

  public boolean mouseMove(Event evt, int x, int y) {
    y -= yOffset;
    if (!running && x > originX && x < rightX &&
        y > 0 && y < 2 * zeroY) {
       infoLabel.setText(new StringBuffer().append("[").
          append(formatValue((x - originX) / timeScale, 1)).append("s , ").
               append(formatValue((zeroY - y) / graphVoltScale, 1)).append("V , ").
                 append(formatValue(current * currentScale, 1)).append("uA ]").toString());
       } else {
         infoLabel.setText("[ time, Vc, Ic ]");
       }
    return true;
  }

  public synchronized boolean mouseDrag(Event evt, int x, int y) {
    if ((y -= yOffset) < 0) {
      return false;
    }
    if (changeV && y < bottomY && y > zeroY) {
      // The bar area maps to volts by voltScale, so dragging to the top of the bar area gives
      // about 10 V.
      sourceV = (bottomY - y) / voltScale;
      advance(0);
    } else if (x > originX && x < rightX && y > 0 && y < zeroY) {
      drawFrame();
      fgGraphics.setColor(Color.cyan);
      // Draws an L from the press point, across then down, to the pointer; its legs give the time
      // and voltage differences shown in the label.
      fgGraphics.drawLine(prevX, prevY, x, prevY);
      fgGraphics.drawLine(x, prevY, x, y);
      int dx = x - prevX;
      int dy = prevY - y;
      infoLabel.setText(new StringBuffer().append("[").
          append(formatValue(dx / timeScale, 1)).append("s , ").
               append(formatValue(dy / graphVoltScale, 1)).append("V , ").
                 append(formatValue(current * currentScale, 1)).append("uA ]").toString());
      repaint();
    }
    return true;
  }

  public boolean mouseUp(Event evt, int x, int y) {
    // A release pairs with the press that mouseDown took, wherever the pointer ends up.
    if (!pressed) {
      return false;
    }
    pressed = false;
    // A meta (right) click skips the second flip, so it leaves running toggled and pauses or
    // resumes for good.
    if (rightClick) {
      rightClick = false;
    } else if (animThread != null) {
      running = !running;
    }
    changeV = false;
    return true;
  }

  void drawBackground() {
    int offs = 20;
    // Splits the width into six columns; a 400 px applet gives (400 − 40) / 6 = 60 px each.
    gridStep = (area.width - 2 * offs) / 6;
    int cornerX, bottomX, wireY;
    bottomY = area.height - offs;
    switchY = area.height / 2;

    // The images, font metrics and voltScale are made only on the first call; later resets reuse
    // them.
    if (fgGraphics == null) {
      bgImage = createImage(area.width, area.height);
      bgGraphics = bgImage.getGraphics();
      fgImage = createImage(area.width, area.height);
      fgGraphics = fgImage.getGraphics();
      fm = bgGraphics.getFontMetrics();
      charHeight = fm.getHeight();
      voltScale = (bottomY - switchY - 1) / 10.;
    }

    bgGraphics.setColor(bgColor);
    bgGraphics.fillRect(0, 0, area.width, area.height);
    bgGraphics.setColor(Color.black);

    zeroY = switchY - 2 * charHeight;
    originX = offs;
    rightX = area.width - offs;
    bgGraphics.drawLine(originX, 0, originX, zeroY);
    bgGraphics.drawLine(originX, zeroY, rightX, zeroY);
    drawY = zeroY + charHeight;

    // time axis: labelled tick every 10 s, small tick in between
    for (int x = originX, i = 0; x < rightX; i += 10) {
      bgGraphics.drawLine(x, zeroY, x, zeroY - 6);
      bgGraphics.drawString(String.valueOf(i), x, drawY);
      // Each pass moves 2 · 5 · timeScale = 40 px per 10 s, matching timeScale's 4 px per second.
      bgGraphics.drawLine(x = x + (int) (5. * timeScale), zeroY, x, zeroY - 3);
      x = x + (int) (5. * timeScale);
    }

    // graphVoltScale maps 10 V to the full graph height above zeroY.
    double v = (int) (graphVoltScale = zeroY / 10.);
    while (v < zeroY) {
      bgGraphics.drawLine(originX, drawY = zeroY - (int) v, originX + 5, drawY);
      v += graphVoltScale;
    }

    bgGraphics.drawLine(bottomX = offs, bottomY, bottomX, switchY);
    switchX = offs + 2 * gridStep;
    bgGraphics.drawLine(bottomX, switchY, bottomX = switchX - switchW, switchY);
    bgGraphics.drawOval(bottomX - handleSize, switchY - handleSize,
        handleSize2, handleSize2);
    bgGraphics.fillOval(bottomX = switchX - handleSize, switchY - handleSize,
        handleSize2, handleSize2);
    bgGraphics.drawLine(bottomX, switchY, cornerX = area.width - offs, switchY);
    bgGraphics.drawLine(cornerX, switchY, cornerX, wireY = area.height - offs);
    resistorX = bottomX = cornerX - gridStep;
    bgGraphics.drawLine(cornerX, wireY, bottomX, wireY);
    bgGraphics.drawString(new StringBuffer().append("R=").
        append(formatValue(resistor / 1000., 1)).append("k").
                          toString(), resistorX, bottomY + charHeight);
    int offset = 3;
    int offset2 = 2 * offset;
    // resistor zigzag
    for (int i = 0; i < 5; i++) {
      int peakX, peakY, valleyX, valleyY;
      bgGraphics.drawLine(bottomX, wireY, peakX = bottomX - offset,
                          peakY = wireY - offset2);
      bgGraphics.drawLine(peakX, peakY, valleyX = peakX - offset2,
                          valleyY = peakY + 2 * offset2);
      bgGraphics.drawLine(valleyX, valleyY, bottomX = valleyX - offset,
                          wireY = valleyY - offset2);
    }

    bgGraphics.drawLine(bottomX, wireY, bottomX = resistorX - 2 * gridStep,
                        wireY);
    capacitorX = bottomX;
    bgGraphics.drawString(new StringBuffer().append("C=").
        append(formatValue(capacitor * 1000000., 1)).append("u").
                          toString(), capacitorX + 5, bottomY + charHeight);
    // capacitor plates
    bgGraphics.drawLine(bottomX, wireY - 10, bottomX, wireY + 10);
    bgGraphics.drawLine(bottomX -= capWidth, wireY - 10, bottomX, wireY + 10);
    sourceX = offs + gridStep;
    bgGraphics.drawLine(bottomX, wireY, sourceX, wireY);
    currentX = (capacitorX + resistorX) / 2;

    // source (battery) plates
    bgGraphics.drawLine(sourceX, wireY - 5, sourceX, wireY + 5);
    bgGraphics.drawLine(bottomX = sourceX - 10, wireY - 10, bottomX, wireY + 10);
    bgGraphics.drawLine(bottomX, wireY, offs, wireY);
    bgGraphics.drawLine(bottomX = offs + 2 * gridStep, wireY,
                        switchX, switchY + switchW);
    bgGraphics.drawOval(bottomX - handleSize, switchY + switchW - handleSize,
        handleSize2, handleSize2);
    dashStartX = capacitorX - capWidth;
    // Moves each bar's left edge 5 px right of the component it sits under.
    sourceX += 5;
    capacitorX += 5;
    resistorX += 5;
    resV = capV = 0;
    // Number of dots, spaced dashWidth apart, that fit around the circuit loop's perimeter less
    // the capacitor gap.
    count = (2 * (rightX - originX + bottomY - switchY) - capWidth) /
            dashWidth;
    drawFrame();
  }

  String formatDefault(double x) {
    // Truncates toward zero, not rounding: 2.349 gives 2.34.
    String s = String.valueOf((float) ((int) (x * 100) / 100.));
    if (s.indexOf(".") == -1) {
      s = new StringBuffer().append(s).append(".0").toString();
    }
    return s;
  }

  void drawFrame() {
    bgGraphics.setColor(Color.red);
    // A zero-length line sets one pixel; the points build up in bgImage until the next
    // drawBackground clears it.
    bgGraphics.drawLine(drawX = originX + (int) (time * timeScale),
                        drawY = zeroY - (int) (capV * graphVoltScale), drawX, drawY);
    bgGraphics.setColor(Color.blue);
    // Current is plotted at one pixel per microamp, so 100 uA lies 100 px above the time axis.
    bgGraphics.drawLine(drawX, drawY = zeroY - (int) (current * currentScale),
                        drawX, drawY);
    fgGraphics.drawImage(bgImage, 0, 0, this);
    fgGraphics.setColor(Color.red);
    if (switchOn) {
      fgGraphics.fillRect(switchX - switchW, switchY - handleSize,
                          switchW, handleSize2);
    } else {
      fgGraphics.fillRect(switchX - handleSize, switchY,
                          handleSize2, switchW);
    }
    if (time == 0) {
      fgGraphics.drawString("Click red switch to start", switchX + 2, switchY + charHeight);
    }
    fgGraphics.setColor(Color.black);
    fgGraphics.drawString(new StringBuffer().append(labels[3]).
        append(formatValue(time, 1)).append(" s").toString(),
                          area.width / 2, charHeight);
    fgGraphics.drawString(new StringBuffer().append("I=").
        append(formatValue(current * currentScale, 1)).append("uA").toString(),
                          currentX, switchY + charHeight);

    drawVoltageBar(sourceX, sourceV, 2);
    drawVoltageBar(capacitorX, capV, 2);
    drawVoltageBar(resistorX, resV, 2);

    drawX = dashStartX - (int) dashOffset - handleSize;
    drawY = bottomY - handleSize;
    // With no thread the frame ends here, so the dots are drawn only during animation.
    if (animThread == null) {
      return;
    }
    fgGraphics.setColor(Color.yellow);
    int xmin = originX - handleSize + 2 * gridStep;
    int ymin = switchY - handleSize;
    int xmax = rightX - handleSize;
    int ymax = bottomY - handleSize;
    // When closed, the loop reaches left to the source column; when open, it turns at the switch
    // column through the discharge wire.
    if (switchOn) {
      xmin -= 2 * gridStep;
    }
    // The state is which side of the loop the dot walks: bottom leftward, up, top rightward, down,
    // then bottom leftward to the capacitor.
    int state = 0;
    for (int i = 0; i < count; i++) {
      fgGraphics.fillOval(drawX, drawY, handleSize2, handleSize2);
      switch (state) {
        case 0: if ((drawX -= dashWidth) < xmin) {
          state++;
          // Carries the overshoot round the corner: drawX = xmin − 7 becomes drawY = ymax − 7 at
          // drawX = xmin.
          drawY = (ymax - xmin) + drawX;
          drawX = xmin;
        }
          break;
        case 1: if ((drawY -= dashWidth) < ymin) {
          state++;
          drawX = xmin + (ymin - drawY);
          drawY = ymin;
        }
          break;
        case 2: if ((drawX += dashWidth) > xmax) {
          state++;
          drawY = ymin + drawX - xmax;
          drawX = xmax;
        }
          break;
        case 3: if ((drawY += dashWidth) > ymax) {
          state++;
          drawX = xmax - drawY + ymax;
          drawY = ymax;
        }
          break;
        case 4: if ((drawX -= dashWidth) < capacitorX) {
          // Setting i to count ends the loop once a dot passes the capacitor.
          i = count;
        }
          break;
      }
    }
  }

  void drawVoltageBar(int x, double v, int digits) {
    fgGraphics.setColor(Color.black);
    String s;
    // The label is drawn with its right edge at x, just left of its bar.
    fgGraphics.drawString(s = new StringBuffer().append("V=").
                          append(formatValue(v, digits)).toString(),
                          x - fm.stringWidth(s), bottomY - switchW);
    // Negative voltages are drawn as a green bar of their magnitude; positive ones are cyan.
    if (v < 0) {
      v *= -1.;
      fgGraphics.setColor(Color.green);
    } else {
      fgGraphics.setColor(Color.cyan);
    }
    drawY = (int) (voltScale * v);
    fgGraphics.fillRect(x, bottomY - drawY, switchW, drawY);
  }

  String formatValue(double v, int digits) {
    String s;
    if (digits == 1) {
      // Rounds to one decimal: 2.345 gives 2.3 and −0.06 gives −0.1; any digits value other than 1
      // rounds to two decimals.
      s = String.valueOf((float) (Math.round(v * 10) / 10.));
      if (s.indexOf(".") == -1) {
        s = new StringBuffer().append(s).append(".0").toString();
      }
    } else {
      s = String.valueOf((float) (Math.round(v * 100) / 100.));
      if (s.indexOf(".") == -1) {
        s = new StringBuffer().append(s).append(".00").toString();
      }
    }
    return s;
  }
  
  public void paint(Graphics g) {
	    update(g);
  }
  
  /**
   * Overriding update skips AWT's default clear before painting, since fgImage covers the whole
   * drawing area.
   */
  public void update(Graphics g) {
	    g.drawImage(fgImage, 0, yOffset, this);
  }
}
