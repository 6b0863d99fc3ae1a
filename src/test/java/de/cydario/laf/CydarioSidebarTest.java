/*
 * Tests the sidebar and the status bar under the light theme, on the event dispatch thread. The
 * sidebar test reads the component tree by position: component 0 is the brand area and component 1
 * is the navigation with buttons and separators. It checks item order, white icons, selection
 * backgrounds, click listeners, logo size and brand fonts. The status bar test checks that
 * installing twice adds the status dot only once and restyles existing labels.
 */
package de.cydario.laf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CydarioSidebarTest {
    /**
     * These are the expected backgrounds of the selected navigation button and of an unselected
     * one.
     */
    private static final Color SELECTION = new Color(0x54BD3B);
    private static final Color BACKGROUND = new Color(0x171A1D);

    @BeforeAll
    static void setup() throws Exception {
        SwingUtilities.invokeAndWait(CydarioLaf::setup);
    }

    @Test
    void sidebarShowsBrandAndNavigationWithSelection() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            CydarioSidebar sidebar = new CydarioSidebar("Melvavo");
            AtomicInteger clicks = new AtomicInteger();
            JToggleButton home = sidebar.addNavigationItem("home", "Start", "home", e -> clicks.incrementAndGet());
            sidebar.addNavigationSeparator();
            // The item is added with no listener, which the sidebar accepts.
            JToggleButton files = sidebar.addNavigationItem("files", "Files", "folder_open", null);

            Container navigation = (Container) sidebar.getComponent(1);
            List<Component> items = new ArrayList<>();
            for (Component component : navigation.getComponents()) {
                // Filtering keeps only buttons and separator panels and skips any other components
                // the navigation holds.
                if (component instanceof JToggleButton || component instanceof JPanel) {
                    items.add(component);
                }
            }
            assertEquals(3, items.size());
            assertEquals(home, items.get(0));
            // The separator is expected to be a panel one pixel high.
            assertEquals(1, items.get(1).getPreferredSize().height);
            assertEquals(files, items.get(2));
            assertTrue(hasWhitePixel(home.getIcon()));
            assertTrue(hasWhitePixel(files.getIcon()));

            sidebar.setSelectedItem("files");
            assertEquals(SELECTION, files.getBackground());
            // One click selects home, runs its listener once and swaps the two buttons'
            // backgrounds.
            home.doClick();
            assertEquals(1, clicks.get());
            assertEquals(SELECTION, home.getBackground());
            assertEquals(BACKGROUND, files.getBackground());
            // An unknown id leaves the current selection unchanged.
            sidebar.setSelectedItem("unknown");
            assertTrue(home.isSelected());

            Container brand = (Container) sidebar.getComponent(0);
            Image logo = ((ImageIcon) ((JLabel) brand.getComponent(0)).getIcon()).getImage();
            assertEquals(118, logo.getWidth(null));
            assertEquals(118, logo.getHeight(null));
            // The brand area is read at fixed indices 0, 2 and 4: the logo, the company name in
            // bold Ruda, and the name in Source Sans Pro.
            Font company = brand.getComponent(2).getFont();
            assertEquals(CydarioFonts.RUDA, company.getFamily());
            assertTrue(company.isBold());
            assertEquals(CydarioFonts.SOURCE_SANS_PRO, brand.getComponent(4).getFont().getFamily());
        });
    }

    private static boolean hasWhitePixel(Icon icon) {
        // An ARGB image starts fully transparent, so only pixels the icon paints can become opaque
        // white.
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The icon is painted with a null component, so it must not depend on one.
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        for (int rgb : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())) {
            // 0xFFFFFFFF is opaque white in ARGB.
            if (rgb == 0xFFFFFFFF) {
                return true;
            }
        }
        return false;
    }

    @Test
    void statusBarInstalledTwiceKeepsOneDotAndStylesLabels() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JPanel statusBar = new JPanel(new FlowLayout());
            JLabel label = new JLabel("ready");
            statusBar.add(label);
            CydarioStatusBar.install(statusBar);
            CydarioStatusBar.install(statusBar);

            // After two installs the panel holds exactly the dot and the original label, with the
            // dot first.
            assertEquals(2, statusBar.getComponentCount());
            assertFalse(statusBar.getComponent(0) instanceof JLabel);
            assertInstanceOf(JLabel.class, statusBar.getComponent(1));
            assertEquals(CydarioFonts.SOURCE_SANS_PRO, label.getFont().getFamily());
            assertEquals(12f, label.getFont().getSize2D());
            // Labels already in the bar are restyled to 12-point Source Sans Pro with the 0x666666
            // foreground.
            assertEquals(new Color(0x666666), label.getForeground());
            // install is expected to give the bar a preferred height of 28.
            assertEquals(28, statusBar.getPreferredSize().height);
        });
    }
}
