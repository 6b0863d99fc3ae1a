/*
 * Styles a Swing status bar panel from UIManager colors, using hard-coded fallbacks where a key is
 * missing, restyles its existing JLabel children and puts a small round indicator at index 0.
 * install can run more than once on the same panel. The dot is kept as a client property and
 * recolored rather than added again. A second client property marks the panel so refreshInstalled
 * can walk a component tree and re-run install on each marked panel, picking up whatever UIManager
 * values are current.
 */
package de.cydario.laf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Decorates a status bar panel with the current Cydario palette and a
 * connection dot.
 */
public final class CydarioStatusBar {
  private static final String INSTALLED = "Cydario.statusBar.installed";
  private static final String STATUS_DOT = "Cydario.statusBar.dot";

  private CydarioStatusBar() {}

  /**
   * A null panel is ignored. Each UIManager key that resolves to no color falls back to the
   * default given beside it.
   */
  public static void install(JPanel statusBar) {
    if (statusBar == null) return;

    Color background = color("Cydario.statusBar.background", Color.WHITE);
    Color foreground = color("Cydario.statusBar.foreground", new Color(0x666666));
    Color border = color("Cydario.statusBar.borderColor", new Color(0xDCDCD7));
    Color connected = color("Cydario.statusBar.connectedColor", new Color(0x5CBC40));

    statusBar.setOpaque(true);
    statusBar.setBackground(background);
    statusBar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, border));
    // Alignment and gaps are applied only when the panel uses a FlowLayout; any other layout is
    // left untouched.
    if (statusBar.getLayout() instanceof FlowLayout layout) {
      layout.setAlignment(FlowLayout.LEFT);
      layout.setHgap(8);
      layout.setVgap(4);
    }

    // Only labels already present are restyled; labels added later stay unstyled until install
    // runs again. The dot itself is not a JLabel, so it is skipped.
    for (Component component : statusBar.getComponents()) {
      if (component instanceof JLabel label) {
        label.setForeground(foreground);
        label.setFont(CydarioFonts.sourceSansPro(Font.PLAIN, 12f));
      }
    }

    // Reusing the stored dot keeps repeated installs from stacking extra indicators at index 0.
    Object existingDot = statusBar.getClientProperty(STATUS_DOT);
    if (existingDot instanceof StatusDot dot) {
      dot.setColor(connected);
    } else {
      StatusDot dot = new StatusDot(connected);
      statusBar.add(dot, 0);
      statusBar.putClientProperty(STATUS_DOT, dot);
    }

    statusBar.putClientProperty(INSTALLED, Boolean.TRUE);
    // Once set, getPreferredSize returns this stored size, so a later install reuses the earlier
    // width and only re-applies the 28-pixel height.
    Dimension preferred = statusBar.getPreferredSize();
    statusBar.setPreferredSize(new Dimension(preferred != null ? preferred.width : 0, 28));
    statusBar.revalidate();
    statusBar.repaint();
  }

  /**
   * Recurses depth first and still descends into a marked panel after reinstalling it, so marked
   * panels nested inside it are refreshed too.
   */
  static void refreshInstalled(Component component) {
    if (component == null) return;
    if (component instanceof JPanel panel && Boolean.TRUE.equals(panel.getClientProperty(INSTALLED))) {
      install(panel);
    }
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) {
        refreshInstalled(child);
      }
    }
  }

  private static Color color(String key, Color fallback) {
    Color value = UIManager.getColor(key);
    return value != null ? value : fallback;
  }

  /**
   * The box is fixed at 10 by 18, and the 8-pixel circle is centered in it: for width 10 and
   * height 18, x = 1 and y = 5.
   */
  private static final class StatusDot extends JComponent {
    private Color color;

    StatusDot(Color color) {
      this.color = color;
      setOpaque(false);
      setPreferredSize(new Dimension(10, 18));
      setMinimumSize(new Dimension(10, 18));
      setMaximumSize(new Dimension(10, 18));
    }

    /**
     * The repaint makes a recolor of an existing dot visible without waiting for another layout
     * pass.
     */
    void setColor(Color color) {
      this.color = color;
      repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      // Painting on a copy keeps the antialiasing hint off the caller's Graphics, and the finally
      // block disposes the copy even if painting throws.
      Graphics2D g2 = (Graphics2D) graphics.create();
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        int d = 8;
        int x = (getWidth() - d) / 2;
        int y = (getHeight() - d) / 2;
        g2.fillOval(x, y, d, d);
      } finally {
        g2.dispose();
      }
    }
  }
}
