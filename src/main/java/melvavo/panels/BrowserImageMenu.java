/*
 * Replaces the embedded browser's context menu for images with a Swing popup offering save and
 * copy. Save passes the image URL to the browser's download. Copy runs script in the clicked frame
 * that redraws the image on a canvas and sends base64 PNG back as a CEF message router query
 * prefixed with a random token. The handler accepts only a query whose token and browser match the
 * pending copy. On the Swing thread it then stops a 15-second timeout and decodes the data in a
 * worker before putting the image on the system clipboard. Only one copy can be pending, and close
 * sets a flag that queued callbacks check before doing anything.
 */
package melvavo.panels;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefContextMenuHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.json.JSONObject;

import melvavo.utils.I18n;

/** Top-level browser image menu for saving and copying the underlying media. */
final class BrowserImageMenu extends CefContextMenuHandlerAdapter implements AutoCloseable {
  private final JPanel owner;
  private final CefClient client;
  private final CefMessageRouter router;
  /**
   * Set by close and checked by every callback, including tasks already queued on the Swing thread
   * or running in a worker.
   */
  private volatile boolean closed;
  /**
   * Holds the token of the copy in progress, or null when none is in progress. While it is set,
   * the copy item is disabled and copyImage refuses to start another copy.
   */
  private volatile String pendingCopy;
  /**
   * Identifier of the browser that ran the copy script; queries from any other browser are
   * ignored.
   */
  private volatile int pendingBrowser;
  private JPopupMenu popup;
  private Timer copyTimeout;

  BrowserImageMenu(JPanel owner, CefClient client) {
    this.owner = owner;
    this.client = client;
    // The query name is the window function the copy script calls as window.veloboxImageQuery.
    router = CefMessageRouter.create(new CefMessageRouter.CefMessageRouterConfig(
        "veloboxImageQuery", "veloboxImageCancel"));
    router.addHandler(new CefMessageRouterHandlerAdapter() {
      @Override
      public boolean onQuery(CefBrowser browser, CefFrame frame, long queryId, String request,
          boolean persistent, CefQueryCallback callback) {
        String token = pendingCopy;
        // Requests have the form token:data; for token "abc" and request "abc:iVBOR", the data
        // starts at index 4. Returning false leaves any non-matching query unhandled by this
        // handler.
        if (closed || token == null || browser.getIdentifier() != pendingBrowser
            || !request.startsWith(token + ":")) return false;
        String data = request.substring(token.length() + 1);
        // The query is answered at once, and the image is handled afterwards on the Swing thread.
        callback.success("");
        SwingUtilities.invokeLater(() -> {
          // The check is repeated because close or the timeout may have cleared or replaced the
          // token while this task waited in the queue.
          if (closed || !token.equals(pendingCopy)) return;
          pendingCopy = null;
          if (copyTimeout != null) copyTimeout.stop();
          receiveImage(data);
        });
        return true;
      }
    }, true);
    client.addMessageRouter(router);
    client.addContextMenuHandler(this);
  }

  @Override
  public void onBeforeContextMenu(CefBrowser browser, CefFrame frame, CefContextMenuParams params,
      CefMenuModel model) {
    // Menus that are not for an image, or that have a blank source, are left unchanged.
    if (params.getMediaType() != CefContextMenuParams.MediaType.CM_MEDIATYPE_IMAGE) return;
    String source = params.getSourceUrl();
    if (source == null || source.isBlank()) return;

    int x = params.getXCoord();
    int y = params.getYCoord();
    // Only the frame's identifier is kept; copyImage looks the frame up again when the item is
    // chosen and checks that it is still valid.
    String frameId = frame.getIdentifier();
    boolean loaded = params.hasImageContents();
    // The native model is emptied so that only the Swing popup appears for images.
    model.clear();
    SwingUtilities.invokeLater(() -> {
      // The browser can be closed while the popup event is queued.
      if (closed || !browser.getUIComponent().isShowing()) return;
      if (popup != null) popup.setVisible(false);
      // Copy is offered only when CEF reports loaded image contents and no earlier copy is still
      // pending.
      popup = createMenu(() -> browser.startDownload(source), () -> copyImage(browser, frameId, source),
          loaded && pendingCopy == null);
      popup.show(browser.getUIComponent(), x, y);
    });
  }

  static JPopupMenu createMenu(Runnable save, Runnable copy, boolean canCopy) {
    JPopupMenu menu = new JPopupMenu();
    // A heavyweight popup is needed to draw above the native browser component; a lightweight one
    // would be painted behind it.
    menu.setLightWeightPopupEnabled(false);
    JMenuItem saveItem = new JMenuItem(I18n.text("Image.saveAs"));
    saveItem.addActionListener(e -> save.run());
    menu.add(saveItem);
    JMenuItem copyItem = new JMenuItem(I18n.text("Image.copy"));
    copyItem.setEnabled(canCopy);
    copyItem.addActionListener(e -> copy.run());
    menu.add(copyItem);
    return menu;
  }

  private void copyImage(CefBrowser browser, String frameId, String source) {
    if (closed || pendingCopy != null) return;
    // If the frame has gone, for example after navigation, or is no longer valid, an error dialog
    // is shown and no copy starts.
    CefFrame frame = browser.getFrameByIdentifier(frameId);
    if (frame == null || !frame.isValid()) {
      showCopyError();
      return;
    }

    String token = UUID.randomUUID().toString();
    pendingBrowser = browser.getIdentifier();
    pendingCopy = token;
    // If no reply arrives within 15 seconds, the token is cleared, so a late reply is ignored and
    // a new copy can start. The token comparison keeps this from affecting a newer copy.
    copyTimeout = new Timer(15_000, e -> {
      if (token.equals(pendingCopy)) {
        pendingCopy = null;
        showCopyError();
      }
    });
    copyTimeout.setRepeats(false);
    copyTimeout.start();

    // Finds the page's image (or loads a fresh one), redraws it on a canvas and
    // sends it back as base64 PNG, prefixed with the token.
    String script = """
        (async () => {
            const source = %s;
            const send = value => window.veloboxImageQuery({request: %s + ':' + value});
            try {
                let image = Array.from(document.images).find(img => img.currentSrc === source || img.src === source);
                if (!image) { image = new Image(); image.src = source; }
                await image.decode();
                const canvas = document.createElement('canvas');
                canvas.width = image.naturalWidth; canvas.height = image.naturalHeight;
                canvas.getContext('2d').drawImage(image, 0, 0);
                send(canvas.toDataURL('image/png').split(',')[1]);
            } catch (error) { send('error'); }
        })();
        """.formatted(JSONObject.quote(source), JSONObject.quote(token));
    // If the script cannot be started, the pending state is undone at once instead of waiting for
    // the timeout.
    try {
      frame.executeJavaScript(script, frame.getURL(), 0);
    } catch (RuntimeException exception) {
      pendingCopy = null;
      copyTimeout.stop();
      showCopyError();
    } finally {
      // The frame from getFrameByIdentifier is disposed on every path, after getURL has been used
      // as the script's URL.
      frame.dispose();
    }
  }

  private void receiveImage(String data) {
    // "error" is the script's failure marker. The cap is on the base64 text length: 64 * 1024 *
    // 1024 = 67,108,864 characters.
    if (data.equals("error") || data.length() > 64 * 1024 * 1024) {
      showCopyError();
      return;
    }
    new SwingWorker<Image, Void>() {
      @Override
      protected Image doInBackground() throws Exception {
        // Decoding runs off the Swing thread. Bad base64 throws, and ImageIO.read returns null for
        // bytes it cannot read as an image.
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
      }

      @Override
      protected void done() {
        // Results that arrive after close are dropped.
        if (closed) return;
        try {
          // get rethrows any failure from doInBackground wrapped in an ExecutionException, so a
          // null image, bad data and clipboard errors all end in the same dialog.
          Image image = get();
          if (image == null) throw new IllegalArgumentException("Invalid image");
          Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imageTransfer(image), null);
        } catch (Exception exception) {
          showCopyError();
        }
      }
    }.execute();
  }

  /**
   * Offers the image only as DataFlavor.imageFlavor and rejects any other flavor with
   * UnsupportedFlavorException.
   */
  static Transferable imageTransfer(Image image) {
    return new Transferable() {
      @Override
      public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{DataFlavor.imageFlavor}; }

      @Override
      public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.imageFlavor.equals(flavor); }

      @Override
      public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
        return image;
      }
    };
  }

  /**
   * No dialog appears after close, so late timer or worker results stay silent.
   */
  private void showCopyError() {
    if (!closed) JOptionPane.showMessageDialog(owner, I18n.text("Image.copyError"),
        I18n.text("Image.copy"), JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void close() {
    // The flag is set first, so any callback that runs after this point exits early.
    closed = true;
    pendingCopy = null;
    if (copyTimeout != null) copyTimeout.stop();
    if (popup != null) popup.setVisible(false);
    client.removeMessageRouter(router);
    client.removeContextMenuHandler();
    router.dispose();
  }
}
