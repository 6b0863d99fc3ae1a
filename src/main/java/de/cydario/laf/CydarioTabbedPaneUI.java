/*
 * Swing tab pane delegate on top of FlatLaf's tabbed pane UI that changes tab chrome and the
 * background of tab contents. Installing it colors each tab's component tree with a UIManager
 * background, white if unset. A container listener repeats that pass whenever a component is added
 * to the pane, and uninstalling removes the listener before the superclass tears down. For
 * top-placed tabs, the line under the tab row leaves a gap below the selected tab. The selected
 * tab is filled with a shape that has rounded top corners and reaches a few pixels past its bottom
 * edge, and a card border override outlines only that tab's left, top and right edges.
 */
package de.cydario.laf;

import com.formdev.flatlaf.ui.FlatTabbedPaneUI;
import com.formdev.flatlaf.util.UIScale;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.geom.Path2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * Cydario tab chrome: rounded selected tabs and content panes in bright
 * white.
 */
public class CydarioTabbedPaneUI extends FlatTabbedPaneUI {
  /**
   * Kept so uninstallUI can remove this exact listener; it is null whenever the UI is not
   * installed.
   */
  private ContainerListener contentBackgroundListener;

  /**
   * Each component gets its own instance because the listener field and the inherited tabPane
   * belong to a single pane.
   */
  public static ComponentUI createUI(JComponent c) {
    return new CydarioTabbedPaneUI();
  }

  @Override
  public void installUI(JComponent c) {
    super.installUI(c);
    // This runs after super.installUI because that call assigns tabPane, which
    // applyContentBackground reads.
    applyContentBackground();
    // Fires only for components added directly to the tab pane, such as new tab contents, and then
    // recolors every tab, not just the new one. Components added deeper inside a tab do not
    // trigger it.
    contentBackgroundListener = new ContainerAdapter() {
      @Override
      public void componentAdded(ContainerEvent e) {
        applyContentBackground();
      }
    };
    tabPane.addContainerListener(contentBackgroundListener);
  }

  @Override
  public void uninstallUI(JComponent c) {
    // The listener is removed before super.uninstallUI because the superclass clears tabPane
    // there.
    if (contentBackgroundListener != null && tabPane != null) {
      tabPane.removeContainerListener(contentBackgroundListener);
    }
    contentBackgroundListener = null;
    super.uninstallUI(c);
  }

  private void applyContentBackground() {
    // The color is read on each pass, so a changed UIManager value takes effect on the next added
    // tab.
    Color background = UIManager.getColor("Cydario.tabContentBackground");
    if (background == null) {
      background = Color.WHITE;
    }
    for (int i = 0; i < tabPane.getTabCount(); i++) {
      applyTabContentBackground(tabPane.getComponentAt(i), background);
    }
  }

  /**
   * Only panels, split panes, tool bars and viewports are recolored; other components keep their
   * color, but their children are still visited. Nested tab panes and everything inside them are
   * skipped.
   */
  private void applyTabContentBackground(Component component, Color background) {
    if (component instanceof JPanel || component instanceof JSplitPane
        || component instanceof JToolBar || component instanceof JViewport) {
      component.setBackground(background);
    }
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) {
        if (!(child instanceof JTabbedPane)) {
          applyTabContentBackground(child, background);
        }
      }
    }
  }

  @Override
  protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
    // Only top placement is handled here; for other placements nothing is drawn and the superclass
    // is not called.
    if (tabPlacement != TOP) return;

    // Takes the bottom edge of the lowest tab across all runs. For a tab at y = 2 with height 30,
    // separatorY becomes 32, then 31 after the decrement, the last pixel row of the tab.
    int separatorY = 0;
    for (int i = 0; i < tabPane.getTabCount(); i++) {
      Rectangle bounds = tabPane.getBoundsAt(i);
      if (bounds != null) {
        separatorY = Math.max(separatorY, bounds.y + bounds.height);
      }
    }
    // With no tabs, or only zero-height bounds, no line is drawn.
    if (separatorY <= 0) return;
    separatorY--;

    Graphics2D g2 = (Graphics2D) g.create();
    try {
      Color border = tabSeparatorColor != null ? tabSeparatorColor : new Color(0xD2D2D2);
      g2.setColor(border);
      g2.setStroke(new BasicStroke(UIScale.scale(1f)));
      // With no selection (index -1), the line runs the full width.
      Rectangle selected = selectedIndex >= 0 ? tabPane.getBoundsAt(selectedIndex) : null;
      if (selected == null) {
        g2.drawLine(0, separatorY, tabPane.getWidth(), separatorY);
        return;
      }
      // The gap is clamped to the pane. For a selected tab at x = 100, width 80, in a 500-wide
      // pane, lines run from 0 to 100 and from 180 to 500, leaving the tab open onto the content.
      int gapStart = Math.max(0, selected.x);
      int gapEnd = Math.min(tabPane.getWidth(), selected.x + selected.width);
      if (gapStart > 0) {
        g2.drawLine(0, separatorY, gapStart, separatorY);
      }
      if (gapEnd < tabPane.getWidth()) {
        g2.drawLine(gapEnd, separatorY, tabPane.getWidth(), separatorY);
      }
    } finally {
      g2.dispose();
    }
  }

  @Override
  protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
      boolean isSelected) {
    // Unselected tabs keep FlatLaf's own background painting.
    if (!isSelected) {
      super.paintTabBackground(g, tabPlacement, tabIndex, x, y, w, h, isSelected);
      return;
    }

    Color background = selectedBackground;
    if (background == null) background = Color.WHITE;

    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // At 100% scaling the arc is 10 and r = 5. Each quadTo uses the corner point as its control
      // point, which rounds the top corners. The path starts and ends 3 scaled pixels below the
      // tab's bottom, so the fill overlaps the row just under the tab.
      float arc = UIScale.scale(10f);
      float r = arc / 2f;
      Path2D.Float path = new Path2D.Float();
      path.moveTo(x, y + h + UIScale.scale(3));
      path.lineTo(x, y + r);
      path.quadTo(x, y, x + r, y);
      path.lineTo(x + w - r, y);
      path.quadTo(x + w, y, x + w, y + r);
      path.lineTo(x + w, y + h + UIScale.scale(3));
      path.closePath();
      g2.setColor(background);
      g2.fill(path);
    } finally {
      g2.dispose();
    }
  }

  @Override
  protected void paintCardTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h) {
    // Only the selected tab gets an outline; every other tab gets no border from this method.
    if (tabIndex != tabPane.getSelectedIndex()) return;

    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      float scale = UIScale.scale(1f);
      float arc = UIScale.scale(10f);
      float r = arc / 2f;
      Color border = tabSeparatorColor != null ? tabSeparatorColor : new Color(0xC8C8C8);
      g2.setColor(border);
      g2.setStroke(new BasicStroke(scale));

      // The half-pixel offsets put the 1-pixel stroke on pixel centers, so antialiasing keeps it
      // sharp. The path is left open, so the bottom is not drawn, and the sides run 2 scaled
      // pixels past the tab's bottom.
      float left = x + 0.5f;
      float top = y + 0.5f;
      float right = x + w - 0.5f;
      Path2D.Float path = new Path2D.Float();
      path.moveTo(left, y + h + UIScale.scale(2));
      path.lineTo(left, top + r);
      path.quadTo(left, top, left + r, top);
      path.lineTo(right - r, top);
      path.quadTo(right, top, right, top + r);
      path.lineTo(right, y + h + UIScale.scale(2));
      g2.draw(path);
    } finally {
      g2.dispose();
    }
  }
}
