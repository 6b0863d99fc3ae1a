/*
 * Embeds one Chromium browser of a shared CefApp in a Swing panel. The constructor creates a
 * client and adds the download handler and the image menu to it. Only then does it create the
 * browser for the URL and add its component. close releases the menu, the browser and the client
 * in that order.
 */
package melvavo.panels;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.callback.CefBeforeDownloadCallback;
import org.cef.callback.CefDownloadItem;
import org.cef.handler.CefDownloadHandlerAdapter;

/** Browser page: one Chromium browser of the program's CefApp, with the image menu. */
public final class BrowserPanel extends JPanel implements AutoCloseable {
  private final CefClient client;
  private final BrowserImageMenu imageMenu;
  private final CefBrowser browser;

  public BrowserPanel(CefApp app, String url) {
    super(new BorderLayout());
    client = app.createClient();
    // CEF cancels startDownload without a download handler. This one asks for the path in a save
    // dialog and continues the download there; a cancelled dialog leaves the download uncontinued.
    client.addDownloadHandler(new CefDownloadHandlerAdapter() {
      @Override
      public boolean onBeforeDownload(CefBrowser browser, CefDownloadItem item, String suggestedName,
          CefBeforeDownloadCallback callback) {
        // The handler returns immediately; the save dialog runs on the event dispatch thread, and
        // the callback is continued from there once a file is chosen.
        SwingUtilities.invokeLater(() -> {
          JFileChooser chooser = new JFileChooser();
          chooser.setSelectedFile(new File(suggestedName));
          if (chooser.showSaveDialog(BrowserPanel.this) == JFileChooser.APPROVE_OPTION) {
            // false: the chosen path is used as given, without another dialog from CEF.
            callback.Continue(chooser.getSelectedFile().getAbsolutePath(), false);
          }
        });
        return true;
      }
    });
    // The menu adds its message router before the browser exists, so the page gets it on load.
    imageMenu = new BrowserImageMenu(this, client);
    browser = client.createBrowser(url, false, false);
    add(browser.getUIComponent(), BorderLayout.CENTER);
  }

  @Override
  public void close() {
    // The image menu is closed first, while client and browser still exist, and the client is
    // disposed last.
    imageMenu.close();
    browser.close(true);
    client.dispose();
  }
}
