/*
 * End-to-end test of the program's image context menu. A local HTTP server serves a page and three
 * generated PNG images. The test starts the program through main, waits for the window and for the
 * first image on screen, then right-clicks images with a Robot. Copy must put the pixels on the
 * clipboard, and Save as must write the file chosen in the dialog. Copying a cross-origin image
 * must show an error dialog, and copy must be disabled for an image without contents. All waiting
 * polls probes that return null until their condition holds.
 */
package melvavo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import de.cydario.laf.CydarioSidebar;
import melvavo.panels.BrowserPanel;
import melvavo.utils.I18n;

/** The program as a user starts it, on a page served from 127.0.0.1, with the real JCEF browser. */
class MelvavoTest {
  // CSS positions of the images on the page.
  private static final Point RED = new Point(60, 40);
  /**
   * Each point lies inside its image; BLUE at (250, 40), for example, falls in blue.png at left
   * 200, which is 100 by 60.
   */
  private static final Point BLUE = new Point(250, 40);
  /**
   * Same column as RED, inside the green image from localhost at top 140, which is 80 by 40.
   */
  private static final Point FOREIGN = new Point(60, 160);
  /**
   * Inside the slow image, which takes 100 by 60 from its attributes but never gets pixels.
   */
  private static final Point LOADING = new Point(250, 160);

  /**
   * Image bytes served by path, also reused by the tests as the expected file contents.
   */
  private static final Map<String, byte[]> FILES = Map.of(
      "/red.png", png(120, 80, Color.RED),
      "/blue.png", png(100, 60, Color.BLUE),
      "/green.png", png(80, 40, Color.GREEN));
  private static String url;
  private static JFrame frame;
  private static Component browser;
  private static Robot robot;

  @BeforeAll
  static void start() throws Exception {
    String arch = System.getProperty("os.arch");
    // assumeTrue skips the class on other architectures instead of failing it.
    assumeTrue(arch.equals("amd64") || arch.equals("x86_64"),
        "JCEF natives are served for Linux x86-64 only; the browser cannot start on " + arch);
    // Port 0 lets the system pick a free port, which is read back on the next line.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    int port = server.getAddress().getPort();
    // The image from localhost is another origin than the page on 127.0.0.1, so it taints the canvas.
    String page = """
        <html><body style="margin:0">
        <img src="red.png" style="position:absolute;left:0;top:0">
        <img src="blue.png" style="position:absolute;left:200;top:0">
        <img src="http://localhost:%d/green.png" style="position:absolute;left:0;top:140">
        <img src="slow.png" width="100" height="60" style="position:absolute;left:200;top:140">
        </body></html>""".formatted(port);
    // slow.png is never answered while the tests run, so that image has no contents.
    server.setExecutor(Executors.newCachedThreadPool());
    // With the cached thread pool each exchange runs on its own thread, so this sleeping handler
    // does not hold up the page and image requests. Only an interrupt ends the wait, and the
    // exchange is then closed without a response.
    server.createContext("/slow.png", exchange -> {
      try {
        Thread.sleep(600_000);
      } catch (InterruptedException exception) {
        exchange.close();
      }
    });
    server.createContext("/", exchange -> {
      // The root path returns the page; every other path is looked up in FILES, and a path not
      // found there gets a 404.
      byte[] body = exchange.getRequestURI().getPath().equals("/")
          ? page.getBytes(StandardCharsets.UTF_8) : FILES.get(exchange.getRequestURI().getPath());
      // A length of -1 tells HttpServer that no body follows.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    url = "http://127.0.0.1:" + port + "/";

    // main returns once the window is queued on the event thread, so the frame is found afterwards
    // by polling for a showing window with this title.
    Melvavo.main(new String[] {url});
    frame = await(() -> {
      for (Frame candidate : Frame.getFrames()) {
        if (candidate.isShowing() && candidate.getTitle().equals("Melvavo")) return (JFrame) candidate;
      }
      return null;
    });
    // The browser's UI component is the panel's first child, added in its constructor.
    BrowserPanel panel = (BrowserPanel) find(frame, JTabbedPane.class).getComponentAt(0);
    browser = panel.getComponent(0);
    robot = new Robot();
    // Waiting until the red image appears at its screen point ensures the page has loaded and
    // painted before any test clicks.
    await(() -> robot.getPixelColor(screen(RED).x, screen(RED).y).equals(Color.RED) ? true : null);
  }

  @AfterEach
  void closePopups() throws Exception {
    // Clears any popup left open, so the next rightClick finds only its own menu.
    SwingUtilities.invokeAndWait(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
  }

  @Test
  void startOpensMainWindowWithSidebarBrowserStatusBarAndDarkModeItem() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      assertTrue(find(frame, CydarioSidebar.class).isShowing());
      assertTrue(browser.isShowing());
      // The status bar label is found by its text, which is the URL passed to main.
      assertEquals(url, find(frame.getContentPane(), JLabel.class, url).getText());
      assertInstanceOf(JCheckBoxMenuItem.class, frame.getJMenuBar().getMenu(0).getItem(0));
    });
  }

  @Test
  void copyImagePutsItsPixelsOnTheClipboard() throws Exception {
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    // Setting text first means an image flavor on the clipboard can only come from the copy.
    clipboard.setContents(new StringSelection("before"), null);
    JPopupMenu popup = rightClick(RED);
    assertEquals(I18n.text("Image.saveAs"), item(popup, 0).getText());
    assertEquals(I18n.text("Image.copy"), item(popup, 1).getText());
    SwingUtilities.invokeAndWait(item(popup, 1)::doClick);

    BufferedImage image = await(() -> clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)
        ? (BufferedImage) clipboard.getData(DataFlavor.imageFlavor) : null);
    // Width, height and a sample pixel match red.png, which is 120 by 80.
    assertEquals(120, image.getWidth());
    assertEquals(80, image.getHeight());
    assertEquals(Color.RED.getRGB(), image.getRGB(10, 10));
  }

  @Test
  void saveImageAsWritesTheChosenFile(@TempDir Path folder) throws Exception {
    Path target = folder.resolve("saved.png");
    JPopupMenu popup = rightClick(BLUE);
    SwingUtilities.invokeAndWait(item(popup, 0)::doClick);

    // The save dialog is found by scanning showing JDialogs for a JFileChooser.
    JFileChooser chooser = await(() -> showing(JFileChooser.class));
    SwingUtilities.invokeAndWait(() -> {
      chooser.setSelectedFile(target.toFile());
      chooser.approveSelection();
    });
    // The file is read only once it has the full expected size, since it may still be written
    // while the test polls.
    assertArrayEquals(FILES.get("/blue.png"),
        await(() -> Files.exists(target) && Files.size(target) == FILES.get("/blue.png").length ? Files.readAllBytes(target) : null));
  }

  @Test
  void copyThatThePageCannotServeShowsTheErrorDialog() throws Exception {
    JPopupMenu popup = rightClick(FOREIGN);
    SwingUtilities.invokeAndWait(item(popup, 1)::doClick);

    JOptionPane message = await(() -> showing(JOptionPane.class));
    assertEquals(I18n.text("Image.copyError"), message.getMessage());
    assertEquals(JOptionPane.ERROR_MESSAGE, message.getMessageType());
    // Disposing the dialog's window keeps the modal dialog from blocking later tests.
    SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
  }

  @Test
  void copyIsDisabledWhileTheImageHasNoContents() throws Exception {
    JPopupMenu popup = rightClick(LOADING);
    // Save as stays enabled while copy is disabled, because the slow image has no decoded
    // contents.
    assertTrue(item(popup, 0).isEnabled());
    assertFalse(item(popup, 1).isEnabled());
  }

  /** Right-clicks a point of the page; a click that the browser has not taken is repeated. */
  private static JPopupMenu rightClick(Point css) throws Exception {
    Point point = screen(css);
    // Up to five attempts, each waiting 5 seconds for a showing popup as the first element of the
    // menu selection path.
    for (int attempt = 0; attempt < 5; attempt++) {
      robot.mouseMove(point.x, point.y);
      // The pause lets the browser register the mouse move before the press.
      robot.delay(200);
      robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
      JPopupMenu popup = poll(5_000, () -> {
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        return path.length > 0 && path[0] instanceof JPopupMenu shown && shown.isShowing() ? shown : null;
      });
      if (popup != null) return popup;
    }
    throw new AssertionError("no popup menu at " + css);
  }

  private static Point screen(Point css) {
    // Only the component's screen offset is added, with no scale factor, so one CSS pixel is taken
    // as one screen pixel.
    Point origin = browser.getLocationOnScreen();
    return new Point(origin.x + css.x, origin.y + css.y);
  }

  private static JMenuItem item(JPopupMenu popup, int index) {
    // Items are read by position: 0 is Save as and 1 is Copy, as the copy test checks by text.
    return (JMenuItem) popup.getComponent(index);
  }

  private static <T extends Component> T showing(Class<T> type) {
    for (Window window : Window.getWindows()) {
      if (window instanceof JDialog dialog && dialog.isShowing()) {
        T found = find(dialog.getContentPane(), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static <T extends Component> T find(Container container, Class<T> type) {
    return find(container, type, null);
  }

  private static <T extends Component> T find(Container container, Class<T> type, String text) {
    for (Component child : container.getComponents()) {
      // The text filter casts to JLabel, so a text is only passed together with type JLabel.
      if (type.isInstance(child) && (text == null || text.equals(((JLabel) child).getText()))) return type.cast(child);
      if (child instanceof Container nested) {
        T found = find(nested, type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static <T> T await(Callable<T> probe) throws Exception {
    // Every awaited condition gets 30 seconds, and a null result after that fails the test.
    T value = poll(30_000, probe);
    if (value == null) throw new AssertionError("timed out");
    return value;
  }

  private static <T> T poll(long millis, Callable<T> probe) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // The probe is called every 100 ms until it returns a non-null value or the time runs out;
    // poll then returns null.
    while (System.currentTimeMillis() < end) {
      T value = probe.call();
      if (value != null) return value;
      Thread.sleep(100);
    }
    return null;
  }

  private static byte[] png(int width, int height, Color color) {
    // TYPE_INT_RGB has no alpha, so each pixel holds exactly the opaque colour set.
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) image.setRGB(x, y, color.getRGB());
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", out);
    } catch (IOException exception) {
      // The checked exception is wrapped because png runs inside a static field initializer.
      throw new IllegalStateException(exception);
    }
    return out.toByteArray();
  }
}
