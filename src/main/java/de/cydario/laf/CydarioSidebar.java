/*
 * Builds a navigation column with a brand header at the top (application icon, a fixed company
 * caption and the application name) and a vertical stack of toggle buttons below it. All buttons
 * share one ButtonGroup, so selecting one deselects the others, and they are kept by id in
 * insertion order so setSelectedItem can find them. Each button's colors are recomputed from its
 * model state whenever that model changes. The colors are read from Cydario.sidebar.* UIManager
 * keys once, when the sidebar is constructed, and are not read again after a theme switch.
 */
package de.cydario.laf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Baut eine Cydario-Seitenleiste mit Logo und Navigation.
 */
public class CydarioSidebar extends JPanel {

    /**
     * Fallbacks for when the installed look and feel defines no Cydario.sidebar color keys.
     */
    private static final Color DEFAULT_BACKGROUND = new Color(0x171A1D);
    private static final Color DEFAULT_BACKGROUND_HOVER = new Color(0x23282C);
    private static final Color DEFAULT_FOREGROUND = new Color(0xF5F5F5);
    private static final Color DEFAULT_SECONDARY = new Color(0xBFC4C7);
    private static final Color DEFAULT_SELECTION = new Color(0x54BD3B);
    private static final Color DEFAULT_SEPARATOR = new Color(0x343A3E);
    private static final String BRAND_LOGO_RESOURCE = "de/cydario/laf/branding/cydario-logo.svg";

    private final ButtonGroup buttonGroup = new ButtonGroup();
    /**
     * Maps each id to its button in insertion order; adding a second button with an existing id
     * replaces the entry, so setSelectedItem reaches only the newer button, while both stay in the
     * panel and the group.
     */
    private final Map<String, JToggleButton> buttons = new LinkedHashMap<String, JToggleButton>();
    private final JPanel navigationPanel = new JPanel();

    /**
     * Field initializers run before the constructor body, so these colors are already set when the
     * constructor and createBrandPanel use them.
     */
    private final Color sidebarBackground = color("Cydario.sidebar.background", DEFAULT_BACKGROUND);
    private final Color sidebarHover = color("Cydario.sidebar.hoverBackground", DEFAULT_BACKGROUND_HOVER);
    private final Color sidebarForeground = color("Cydario.sidebar.foreground", DEFAULT_FOREGROUND);
    private final Color sidebarSecondary = color("Cydario.sidebar.secondaryForeground", DEFAULT_SECONDARY);
    private final Color sidebarSelection = color("Cydario.sidebar.selectionBackground", DEFAULT_SELECTION);
    private final Color sidebarSeparator = color("Cydario.sidebar.separatorColor", DEFAULT_SEPARATOR);

    public CydarioSidebar(String applicationName) {
        setLayout(new BorderLayout());
        setOpaque(true);
        setBackground(sidebarBackground);
        // A preferred height of 0 leaves the height to the parent layout; the width comes from a
        // UIManager number, with 214 as the fallback.
        setPreferredSize(new Dimension(integer("Cydario.sidebar.width", 214), 0));
        setMinimumSize(new Dimension(180, 0));

        add(createBrandPanel(applicationName), BorderLayout.NORTH);

        navigationPanel.setOpaque(true);
        navigationPanel.setBackground(sidebarBackground);
        navigationPanel.setLayout(new BoxLayout(navigationPanel, BoxLayout.Y_AXIS));
        navigationPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 8, 0));
        add(navigationPanel, BorderLayout.CENTER);
    }

    private JPanel createBrandPanel(String applicationName) {
        JPanel brand = new JPanel();
        brand.setOpaque(true);
        brand.setBackground(sidebarBackground);
        brand.setLayout(new BoxLayout(brand, BoxLayout.Y_AXIS));
        brand.setBorder(BorderFactory.createEmptyBorder(18, 14, 22, 14));

        JComponent logo = createLogoBadge();
        logo.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel company = new JLabel("Musterfirma AG");
        company.setForeground(sidebarForeground);
        company.setAlignmentX(Component.CENTER_ALIGNMENT);
        company.setFont(CydarioFonts.ruda(Font.BOLD, 19f));

        // A null application name gives an empty label, so the header keeps the same structure.
        JLabel app = new JLabel(applicationName == null ? "" : applicationName);
        app.setForeground(sidebarSecondary);
        app.setAlignmentX(Component.CENTER_ALIGNMENT);
        app.setFont(CydarioFonts.sourceSansPro(Font.PLAIN, 13f));

        brand.add(logo);
        brand.add(Box.createVerticalStrut(14));
        brand.add(company);
        brand.add(Box.createVerticalStrut(4));
        brand.add(app);
        brand.add(Box.createVerticalStrut(2));
        return brand;
    }


    private JComponent createLogoBadge() {
        JLabel logo = new JLabel();
        logo.setOpaque(false);
        logo.setHorizontalAlignment(SwingConstants.CENTER);
        logo.setVerticalAlignment(SwingConstants.CENTER);
        logo.setAlignmentX(Component.CENTER_ALIGNMENT);
        // The same 118-pixel square is used for preferred, minimum and maximum size so that
        // BoxLayout neither stretches nor shrinks it; if no icon image is available, the label
        // stays empty but keeps its space.
        Dimension size = new Dimension(118, 118);
        logo.setPreferredSize(size);
        logo.setMinimumSize(size);
        logo.setMaximumSize(size);
        Image image = CydarioApplication.getApplicationIcon(118);
        if (image != null) {
            logo.setIcon(new ImageIcon(image));
        }
        return logo;
    }

    /**
     * Fuegt einen Navigationseintrag hinzu.
     */
    public JToggleButton addNavigationItem(String id, String text, String materialIcon, ActionListener actionListener) {
        final JToggleButton button = new JToggleButton(text);
        button.setName(id);
        button.setOpaque(true);
        // The button must be opaque and fill its content area, or the background colors set by
        // updateButtonColors would not be painted.
        button.setContentAreaFilled(true);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        // Buttons are not focusable, so clicking an entry does not move keyboard focus into the
        // sidebar.
        button.setFocusable(false);
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setIconTextGap(14);
        button.setForeground(sidebarForeground);
        button.setBackground(sidebarBackground);
        button.setFont(CydarioFonts.sourceSansPro(Font.PLAIN, 16f));
        button.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 16));
        // An unbounded maximum width lets the vertical BoxLayout stretch each entry across the
        // whole sidebar, while the height stays fixed at 54.
        button.setMaximumSize(new Dimension(Integer.MAX_VALUE, 54));
        button.setPreferredSize(new Dimension(214, 54));
        button.setMinimumSize(new Dimension(160, 54));

        // A null or empty icon name gives a text-only entry.
        if (materialIcon != null && materialIcon.length() > 0) {
            button.setIcon(CydarioIcons.whiteIcon(materialIcon, 22));
        }

        if (actionListener != null) {
            button.addActionListener(actionListener);
        }

        // Model changes include rollover, press and selection, including the deselection the group
        // makes when another button is chosen, so the colors always follow the button's current
        // state.
        button.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateButtonColors(button);
            }
        });

        buttonGroup.add(button);
        buttons.put(id, button);
        navigationPanel.add(button);
        // Sets the initial colors, because no model change has happened yet.
        updateButtonColors(button);
        revalidate();
        repaint();
        return button;
    }

    public void addNavigationSeparator() {
        // A one-pixel line that the vertical BoxLayout stretches to full width, with 10 pixels of
        // space above and below.
        JPanel separator = new JPanel(new FlowLayout());
        separator.setOpaque(true);
        separator.setBackground(sidebarSeparator);
        separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        separator.setPreferredSize(new Dimension(1, 1));
        navigationPanel.add(Box.createVerticalStrut(10));
        navigationPanel.add(separator);
        navigationPanel.add(Box.createVerticalStrut(10));
    }

    /**
     * Unknown ids are ignored; selecting through the model makes the group deselect the previously
     * selected entry, and no action listener is notified.
     */
    public void setSelectedItem(String id) {
        JToggleButton button = buttons.get(id);
        if (button != null) {
            button.setSelected(true);
            updateButtonColors(button);
        }
    }

    private void updateButtonColors(JToggleButton button) {
        // Selection takes precedence over rollover; a selected entry always gets white text,
        // whatever the theme's foreground is.
        if (button.isSelected()) {
            button.setBackground(sidebarSelection);
            button.setForeground(Color.WHITE);
        } else if (button.getModel().isRollover()) {
            button.setBackground(sidebarHover);
            button.setForeground(sidebarForeground);
        } else {
            button.setBackground(sidebarBackground);
            button.setForeground(sidebarForeground);
        }
    }

    private static Color color(String key, Color fallback) {
        Color value = UIManager.getColor(key);
        return value != null ? value : fallback;
    }

    /**
     * Any Number is accepted and truncated by intValue; a missing key or a non-numeric value gives
     * the fallback.
     */
    private static int integer(String key, int fallback) {
        Object value = UIManager.get(key);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }
}
