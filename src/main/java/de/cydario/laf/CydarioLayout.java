/*
 * Enforces Cydario sizing, spacing and color rules on Swing component trees in two ways:
 * installDefaults writes tab, margin and minimum-height keys into UIManager so that UIs created
 * later pick them up, and apply walks an existing tree depth-first, adjusting explicit control
 * sizes, tables, menu bars, tabbed panes, tool bars and layout gaps. Colors are read from
 * Cydario.* UIManager keys with fixed fallbacks, so both should run after the look and feel is
 * installed to get that theme's colors. installWindowHook registers a global AWT listener, at most
 * once, that runs apply on each window when it is first opened.
 */
package de.cydario.laf;

import com.formdev.flatlaf.util.UIScale;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;

/**
 * Erzwingt Cydario-Layout-Regeln auf Swing-Komponentenbaeume.
 */
public final class CydarioLayout {

    /**
     * Unscaled pixel height used both as the UIManager minimum height and as the floor in
     * normalizeDimension; unlike TABLE_ROW_HEIGHT, it is never passed through UIScale.
     */
    public static final int CONTROL_HEIGHT = 38;
    public static final int TABLE_ROW_HEIGHT = 30;
    /**
     * Lower bound for FlowLayout gaps and GridBag insets; a zero or negative gap is left as it is,
     * so only small positive spacing is raised.
     */
    public static final int GAP = 8;
    /**
     * Width of the empty border put on each side of a tab page by normalizeTabbedPageMargin.
     */
    public static final int PAGE_MARGIN = 12;

    /**
     * Read and written only inside the synchronized installWindowHook, so concurrent callers
     * cannot register two listeners.
     */
    private static boolean windowHookInstalled;

    private CydarioLayout() {
    }

    /**
     * Setzt verbindliche Cydario-Layout-Defaults.
     */
    public static void installDefaults() {
        // Each color comes from a Cydario key of the installed look and feel, with the given
        // fallback when that key is missing.
        Color tabBackground = color("Cydario.tabBar.background", new Color(0xE8EAEC));
        Color tabHover = color("Cydario.tabBar.hoverBackground", new Color(0xF4F5F6));
        Color tabSelected = color("Cydario.tabBar.selectedBackground", Color.WHITE);
        Color tabSeparator = color("Cydario.tabBar.separatorColor", new Color(0xC6CACE));

        UIManager.put("TabbedPane.tabsOpaque", Boolean.TRUE);
        UIManager.put("TabbedPane.background", tabBackground);
        UIManager.put("TabbedPane.hoverColor", tabHover);
        UIManager.put("TabbedPane.selectedBackground", tabSelected);
        UIManager.put("TabbedPane.contentAreaColor", tabSeparator);
        UIManager.put("TabbedPane.tabSeparatorColor", tabSeparator);
        UIManager.put("TabbedPane.hasFullBorder", Boolean.TRUE);
        UIManager.put("TabbedPane.contentSeparatorHeight", 1);
        UIManager.put("TabbedPane.tabType", "card");
        UIManager.put("TabbedPane.tabAreaInsets", new Insets(12, 0, 0, 0));
        UIManager.put("TabbedPane.tabInsets", new Insets(8, 14, 8, 14));
        UIManager.put("TabbedPane.contentBorderInsets", new Insets(0, 0, 0, 0));

        // The minimum control height, the same height that normalizeDimension forces onto
        // explicitly sized controls.
        UIManager.put("Component.minimumHeight", CONTROL_HEIGHT);
        UIManager.put("TextField.margin", new Insets(7, 12, 7, 12));
        UIManager.put("FormattedTextField.margin", new Insets(7, 12, 7, 12));
        UIManager.put("PasswordField.margin", new Insets(7, 12, 7, 12));
        UIManager.put("TextArea.margin", new Insets(8, 12, 8, 12));
        UIManager.put("TextPane.margin", new Insets(8, 12, 8, 12));
        UIManager.put("EditorPane.margin", new Insets(8, 12, 8, 12));
        UIManager.put("ComboBox.padding", new Insets(6, 10, 6, 10));
        UIManager.put("Button.margin", new Insets(7, 12, 7, 12));
        UIManager.put("ToggleButton.margin", new Insets(7, 12, 7, 12));
        UIManager.put("ToolBar.margin", new Insets(6, 8, 6, 8));
        UIManager.put("MenuItem.margin", new Insets(6, 10, 6, 10));
    }

    /**
     * Wendet Normalisierungen rekursiv auf einen Komponentenbaum an.
     */
    public static void apply(Component component) {
        // A null argument is ignored, so callers can pass any window or child without checking it
        // first.
        if (component == null) {
            return;
        }

        // The component's own rules run before its layout and its children; a Swing component is
        // also a Container, so it takes both branches, while plain AWT containers get only layout
        // normalization.
        if (component instanceof JComponent) {
            normalizeComponent((JComponent) component);
        }
        if (component instanceof Container) {
            Container container = (Container) component;
            normalizeLayout(container);
            for (Component child : container.getComponents()) {
                apply(child);
            }
        }
    }

    private static void normalizeComponent(JComponent component) {
        // Only sizes the application set explicitly are touched; sizes the UI computes are left to
        // the look and feel.
        if (isStandardControl(component)) {
            normalizeExplicitSizes(component);
        }
        if (component instanceof JTable) {
            normalizeTable((JTable) component);
        }
        if (component instanceof JMenuBar) {
            normalizeMenuBar((JMenuBar) component);
        }
        if (component instanceof JTabbedPane) {
            normalizeTabbedPane((JTabbedPane) component);
        }
        if (component instanceof JToolBar) {
            ((JToolBar) component).setMargin(new Insets(6, 8, 6, 8));
        }
        // Called for every JComponent; the method itself filters down to panels and split panes
        // that are direct tab pages.
        normalizeTabbedPageMargin(component);
    }

    private static void normalizeMenuBar(JMenuBar menuBar) {
        // Colors are read again on every call, so running apply after a theme switch picks up the
        // new theme's menu bar colors.
        Color lineColor = color("Cydario.menuBar.borderColor", new Color(0xC6CACE));
        Color background = color("Cydario.menuBar.background", Color.WHITE);
        menuBar.setOpaque(true);
        menuBar.setBackground(background);
        menuBar.setBorderPainted(true);
        menuBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, lineColor));
    }

    private static void normalizeTable(JTable table) {
        // The row height is scaled for HiDPI and only raised, never lowered: at a scale of 1.5 the
        // floor is 45, so a table with 25-pixel rows gets 45 while one with 50-pixel rows keeps
        // 50.
        int rowHeight = UIScale.scale(TABLE_ROW_HEIGHT);
        if (table.getRowHeight() < rowHeight) {
            table.setRowHeight(rowHeight);
        }
        table.setShowHorizontalLines(true);
        table.setShowVerticalLines(false);
        // A one-pixel vertical gap leaves room for the horizontal grid lines, and no horizontal
        // gap is needed because vertical lines are switched off.
        table.setIntercellSpacing(new Dimension(0, UIScale.scale(1)));
        // Falls back from the table grid color to the general border color, and then to a fixed
        // gray when the theme defines neither key.
        Color gridColor = UIManager.getColor("Table.gridColor");
        if (gridColor == null) {
            gridColor = UIManager.getColor("Component.borderColor");
        }
        if (gridColor == null) {
            gridColor = new Color(225, 225, 225);
        }
        table.setGridColor(gridColor);
    }

    private static boolean isStandardControl(JComponent component) {
        return component instanceof JTextField
            || component instanceof JFormattedTextField
            || component instanceof JPasswordField
            || component instanceof JComboBox
            || component instanceof JSpinner
            || component instanceof AbstractButton;
    }

    private static void normalizeExplicitSizes(JComponent component) {
        // The isXxxSet checks matter because the getters return computed sizes when nothing was
        // set, and writing those back would freeze them as fixed sizes.
        if (component.isPreferredSizeSet()) {
            component.setPreferredSize(normalizeDimension(component, component.getPreferredSize()));
        }
        if (component.isMinimumSizeSet()) {
            component.setMinimumSize(normalizeDimension(component, component.getMinimumSize()));
        }
        if (component.isMaximumSizeSet()) {
            component.setMaximumSize(normalizeDimension(component, component.getMaximumSize()));
        }
    }

    private static Dimension normalizeDimension(JComponent component, Dimension old) {
        if (old == null) {
            return null;
        }
        int width = old.width;
        int height = old.height;
        // Only positive heights below the floor are raised: a height of 24 becomes 38, while 0 and
        // 50 stay as they are.
        if (height > 0 && height < CONTROL_HEIGHT) {
            height = CONTROL_HEIGHT;
        }
        // Only buttons get a minimum width, so a 20x20 button becomes 38x38, while a text field
        // set to 20x20 becomes 20x38.
        if (component instanceof AbstractButton && width > 0 && width < CONTROL_HEIGHT) {
            width = CONTROL_HEIGHT;
        }
        return new Dimension(width, height);
    }

    /**
     * These client properties take precedence over the global UIManager keys for this pane, so a
     * pane handled here has no full border even though installDefaults turns the full border on.
     */
    private static void normalizeTabbedPane(JTabbedPane tabbedPane) {
        Color inactive = color("Cydario.tabBar.background", new Color(0xE8EAEC));
        Color workspace = color("Cydario.workspace.background", Color.WHITE);

        tabbedPane.putClientProperty("JTabbedPane.tabType", "card");
        tabbedPane.putClientProperty("JTabbedPane.showContentSeparator", Boolean.TRUE);
        tabbedPane.putClientProperty("JTabbedPane.hasFullBorder", Boolean.FALSE);
        tabbedPane.putClientProperty("JTabbedPane.showTabSeparators", Boolean.FALSE);
        tabbedPane.setOpaque(true);
        tabbedPane.setBackground(inactive);

        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            Component page = tabbedPane.getComponentAt(i);
            // Only panel and split pane pages get the workspace background; other page types keep
            // their own.
            if (page instanceof JPanel || page instanceof JSplitPane) {
                page.setBackground(workspace);
            }
        }
        // The client properties change how tabs are laid out and painted, so the pane is laid out
        // and painted again right away.
        tabbedPane.revalidate();
        tabbedPane.repaint();
    }

    private static void updateTabColors(JTabbedPane tabbedPane, int hoverIndex, Color inactive, Color hover, Color selected) {
        int selectedIndex = tabbedPane.getSelectedIndex();
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            if (i == selectedIndex) {
                tabbedPane.setBackgroundAt(i, selected);
            } else if (i == hoverIndex) {
                tabbedPane.setBackgroundAt(i, hover);
            } else {
                tabbedPane.setBackgroundAt(i, inactive);
            }
        }
    }

    private static void normalizeLayout(Container container) {
        LayoutManager layout = container.getLayout();
        // Gaps below GAP are raised and larger ones kept; for example, a FlowLayout with gaps of 5
        // ends up with gaps of 8.
        if (layout instanceof FlowLayout) {
            FlowLayout flow = (FlowLayout) layout;
            if (flow.getHgap() < GAP) {
                flow.setHgap(GAP);
            }
            if (flow.getVgap() < GAP) {
                flow.setVgap(GAP);
            }
        }
        if (layout instanceof GridBagLayout) {
            GridBagLayout grid = (GridBagLayout) layout;
            for (Component child : container.getComponents()) {
                // GridBagLayout hands out a copy of the constraints, so changes to gbc take effect
                // only through the setConstraints call below.
                GridBagConstraints gbc = grid.getConstraints(child);
                Insets old = gbc.insets;
                if (old != null) {
                    gbc.insets = new Insets(
                        normalizeGap(old.top),
                        normalizeGap(old.left),
                        normalizeGap(old.bottom),
                        normalizeGap(old.right)
                    );
                    // A label whose trimmed text ends with a colon is treated as a form caption:
                    // it is right-aligned in its cell and keeps at least GAP to the right, so
                    // "Name:" with a right inset of 0 gets 8.
                    if (child instanceof JLabel) {
                        JLabel label = (JLabel) child;
                        String text = label.getText();
                        if (text != null && text.trim().endsWith(":")) {
                            gbc.anchor = GridBagConstraints.EAST;
                            gbc.insets = new Insets(gbc.insets.top, gbc.insets.left, gbc.insets.bottom, Math.max(GAP, gbc.insets.right));
                        }
                    }
                    grid.setConstraints(child, gbc);
                }
            }
        }
    }

    /**
     * Examples: 3 becomes 8, while 0, 12 and -2 are returned unchanged.
     */
    private static int normalizeGap(int value) {
        if (value > 0 && value < GAP) {
            return GAP;
        }
        return value;
    }

    private static void normalizeTabbedPageMargin(JComponent component) {
        // Only direct children of a tabbed pane, that is the tab pages themselves, get the page
        // margin.
        if (!(component.getParent() instanceof JTabbedPane)) {
            return;
        }
        if (!(component instanceof JPanel) && !(component instanceof JSplitPane)) {
            return;
        }
        Border border = component.getBorder();
        // Only a missing border or one supplied by the look and feel is replaced, so borders the
        // application set are kept; the new EmptyBorder is not a UIResource, so a later apply
        // leaves it alone.
        if (border == null || border instanceof UIResource) {
            component.setBorder(new EmptyBorder(PAGE_MARGIN, PAGE_MARGIN, PAGE_MARGIN, PAGE_MARGIN));
        }
    }

    private static Color color(String key, Color fallback) {
        Color value = UIManager.getColor(key);
        return value != null ? value : fallback;
    }

    /**
     * Called from CydarioLaf.setup on each install, including each theme switch, so the flag keeps
     * the listener from being added again.
     */
    static synchronized void installWindowHook() {
        if (windowHookInstalled) {
            return;
        }
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            @Override
            public void eventDispatched(final AWTEvent event) {
                if (!(event instanceof WindowEvent)) {
                    return;
                }
                final WindowEvent windowEvent = (WindowEvent) event;
                // The event mask lets all window events through, so this filter narrows them to
                // the open event, which a window sends the first time it is shown.
                if (windowEvent.getID() != WindowEvent.WINDOW_OPENED) {
                    return;
                }
                final Window window = windowEvent.getWindow();
                // The rules run later on the event dispatch thread, after the current open event
                // has been handled, and not from inside the listener.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        apply(window);
                        // Sizes, insets and borders may have changed, so the window is laid out
                        // again before it is repainted.
                        window.validate();
                        window.repaint();
                    }
                });
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        windowHookInstalled = true;
    }
}
