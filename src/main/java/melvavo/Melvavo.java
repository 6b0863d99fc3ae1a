/*
 * Starts the program. It installs the Cydario look-and-feel, builds the JCEF application on the
 * calling thread, then assembles and shows the main window on the event dispatch thread. The
 * window holds a sidebar whose single entry selects the browser tab, a tab pane with the browser
 * panel, a status bar showing the URL, and a View menu with the dark-mode item. Closing the window
 * closes the browser panel and disposes the CefApp, and the app handler ends the process once CEF
 * reports termination.
 */
package melvavo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.cef.CefApp;
import org.cef.CefApp.CefAppState;

import de.cydario.laf.CydarioLaf;
import de.cydario.laf.CydarioSidebar;
import de.cydario.laf.CydarioStatusBar;
import me.friwi.jcefmaven.CefAppBuilder;
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;
import melvavo.panels.BrowserPanel;

/** Start of the program: one window with the sidebar, the browser page and the status bar. */
public final class Melvavo {
  private Melvavo() {}

  /** Opens the main window on the URL given as the first argument. */
  public static void main(String[] args) throws Exception {
    String url = args.length > 0 ? args[0] : "about:blank";
    // The look-and-feel is set before any Swing component exists, so every component created later
    // gets its UI delegates.
    CydarioLaf.setup();
    CefApp app = createCefApp();
    SwingUtilities.invokeLater(() -> open(app, url));
  }

  /** Builds the program's CefApp from the JCEF natives on the classpath; the process ends with it. */
  private static CefApp createCefApp() throws Exception {
    CefAppBuilder builder = new CefAppBuilder();
    // Windowed rendering: the browser draws into a native component instead of off-screen.
    builder.getCefSettings().windowless_rendering_enabled = false;
    builder.setAppHandler(new MavenCefAppHandlerAdapter() {
      @Override
      public void stateHasChanged(CefAppState state) {
        // CEF reports TERMINATED after the CefApp has been disposed, so the JVM exits only after
        // CEF has shut down.
        if (state == CefAppState.TERMINATED) System.exit(0);
      }
    });
    return builder.build();
  }

  private static void open(CefApp app, String url) {
    BrowserPanel browserPanel = new BrowserPanel(app, url);
    JTabbedPane tabs = new JTabbedPane();
    tabs.addTab("Browser", browserPanel);

    CydarioSidebar sidebar = new CydarioSidebar("Melvavo");
    sidebar.addNavigationItem("browser", "Browser", "public", e -> tabs.setSelectedComponent(browserPanel));
    sidebar.setSelectedItem("browser");

    JPanel statusBar = new JPanel(new FlowLayout());
    statusBar.add(new JLabel(url));
    CydarioStatusBar.install(statusBar);

    JMenu view = new JMenu("View");
    view.add(CydarioLaf.createDarkModeMenuItem());
    JMenuBar menuBar = new JMenuBar();
    menuBar.add(view);

    JFrame frame = new JFrame("Melvavo");
    frame.setJMenuBar(menuBar);
    frame.add(sidebar, BorderLayout.WEST);
    frame.add(tabs, BorderLayout.CENTER);
    frame.add(statusBar, BorderLayout.SOUTH);
    // DISPOSE_ON_CLOSE rather than EXIT_ON_CLOSE leaves the exit to the app handler, after CEF has
    // shut down.
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // The panel is closed before the app is disposed, because its client and browser were
        // created from that CefApp.
        browserPanel.close();
        app.dispose();
      }
    });
    frame.setSize(1200, 800);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }
}
