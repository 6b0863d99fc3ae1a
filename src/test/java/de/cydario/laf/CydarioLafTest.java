/*
 * Tests the light Cydario look-and-feel and its dark-mode switch, each test starting from the
 * light theme installed on the event dispatch thread. They check the default font, the message
 * icons and the tab UI delegate. They also check that switching theme recolours a status bar that
 * is already shown. A final test paints a tab pane into an image to check where the tabs cover the
 * separator line.
 */
package de.cydario.laf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CydarioLafTest {

    @BeforeEach
    void light() throws Exception {
        // This runs before every test, so a test that leaves dark mode on cannot affect the next
        // one.
        SwingUtilities.invokeAndWait(() -> assertTrue(CydarioLaf.setup()));
    }

    @Test
    void setupInstallsLightThemeWithFontsIconsAndTabChrome() throws Exception {
        assertInstanceOf(CydarioLaf.class, UIManager.getLookAndFeel());
        assertFalse(CydarioLaf.isDarkMode());
        assertEquals(CydarioFonts.SOURCE_SANS_PRO, UIManager.getFont("defaultFont").getFamily());
        // Reading the key resolves the lazy value, and the built icon is expected to be an
        // ImageIcon.
        assertInstanceOf(ImageIcon.class, UIManager.getIcon("OptionPane.errorIcon"));
        SwingUtilities.invokeAndWait(() -> assertInstanceOf(CydarioTabbedPaneUI.class, new JTabbedPane().getUI()));
    }

    @Test
    void darkModeSwitchesThemeAndRecoloursShownStatusBar() throws Exception {
        JPanel statusBar = new JPanel(new FlowLayout());
        JFrame frame = new JFrame();
        // The one-element array lets the lambda on the event thread hand the item back to the test
        // thread.
        JCheckBoxMenuItem[] item = new JCheckBoxMenuItem[1];
        SwingUtilities.invokeAndWait(() -> {
            statusBar.add(new JLabel("ready"));
            CydarioStatusBar.install(statusBar);
            frame.add(statusBar);
            frame.pack();
            // The frame stays visible so the theme switches act on a status bar that is already on
            // screen.
            frame.setVisible(true);
            item[0] = CydarioLaf.createDarkModeMenuItem();
        });
        try {
            assertTrue(CydarioLaf.setDarkMode(true));
            assertInstanceOf(CydarioDarkLaf.class, UIManager.getLookAndFeel());
            assertEquals(new Color(0x1f2123), statusBar.getBackground());

            assertTrue(CydarioLaf.toggleDarkMode());
            assertInstanceOf(CydarioLaf.class, UIManager.getLookAndFeel());
            assertEquals(Color.WHITE, statusBar.getBackground());

            // The menu item was created under the light theme and still switches to dark, so it is
            // not bound to the theme it was built under.
            SwingUtilities.invokeAndWait(item[0]::doClick);
            assertTrue(CydarioLaf.isDarkMode());
            assertEquals(new Color(0x1f2123), statusBar.getBackground());
        } finally {
            // Disposing in finally keeps a failed assertion from leaving a window open for later
            // tests.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void tabChromePaintsSeparatorBrokenBelowSelectedTab() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab("One", new JPanel());
            tabs.addTab("Two", new JPanel());
            tabs.setSelectedIndex(1);
            tabs.setSize(400, 150);
            tabs.doLayout();
            BufferedImage image = new BufferedImage(400, 150, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            tabs.paint(g);
            g.dispose();

            Rectangle one = tabs.getBoundsAt(0);
            Rectangle two = tabs.getBoundsAt(1);
            // The lower edge of the taller tab minus one is the last pixel row of the tab area,
            // where the separator line runs.
            int y = Math.max(one.y + one.height, two.y + two.height) - 1;
            int separator = UIManager.getColor("TabbedPane.tabSeparatorColor").getRGB();
            // The tabs are painted over the separator, so it shows beside them.
            assertEquals(separator, image.getRGB(390, y));
            // At x = 390, right of both short tabs in the 400-pixel pane, only the separator
            // shows; under the centre of selected tab two the tab covers it.
            assertNotEquals(separator, image.getRGB((int) two.getCenterX(), y));
        });
    }
}
