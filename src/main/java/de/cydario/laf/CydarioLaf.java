package de.cydario.laf;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Cydario FlatLaf-Einstieg mit explizitem Theme-Wechsel fuer hell und dunkel.
 *
 * <p>{@link #setup()} installiert den hellen Cydario-Look-and-Feel und
 * {@link #setDarkMode(boolean)} wechselt zwischen hellem und dunklem Cydario-Look-and-Feel.
 * Beim Wechsel werden vorhandene Fenster aktualisiert und {@link CydarioStatusBar}
 * neu eingerichtet.</p>
 */
public class CydarioLaf extends FlatLightLaf {

    /**
     * Name des Cydario Look-and-Feels.
     */
    public static final String NAME = "Cydario";

    /**
     * Installiert den hellen Cydario Look-and-Feel.
     *
     * @return {@code true}, wenn die Installation erfolgreich war
     */
    public static boolean setup() {
        boolean installed = setup(new CydarioLaf());
        if (installed) {
            CydarioLayout.installDefaults();
            CydarioLayout.installWindowHook();
        }
        return installed;
    }

    /**
     * Wechselt AWT-sicher zwischen hellem und dunklem Cydario-Theme.
     *
     * <p>Falls die aktuelle Oberflaeche bereits im gewuenschten Theme installiert ist, liefert die
     * Methode ohne weitere Aenderung {@code true}.</p>
     *
     * @param darkMode {@code true} fuer {@link CydarioDarkLaf}, sonst {@link CydarioLaf}
     * @return {@code true}, wenn nach dem Wechsel das gewuenschte Theme aktiv ist
     */
    public static boolean setDarkMode(final boolean darkMode) {
        // On the event dispatch thread the switch runs directly, because invokeAndWait called from
        // that thread throws an Error instead of running the task.
        if (SwingUtilities.isEventDispatchThread()) {
            return switchTheme(darkMode);
        }

        // A Runnable cannot return a value, so the result and any RuntimeException are carried out
        // of invokeAndWait in these holders and the exception is rethrown unwrapped on the calling
        // thread.
        final AtomicBoolean result = new AtomicBoolean(false);
        final RuntimeException[] failure = new RuntimeException[1];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    try {
                        result.set(switchTheme(darkMode));
                    } catch (RuntimeException ex) {
                        failure[0] = ex;
                    }
                }
            });
        } catch (InterruptedException ex) {
            // Restores the interrupt flag cleared by the InterruptedException, so callers further
            // up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("CydarioLAF: Theme-Wechsel wurde unterbrochen.", ex);
        } catch (InvocationTargetException ex) {
            // A RuntimeException cause is rethrown as is; any other Throwable from the task
            // becomes an IllegalStateException.
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("CydarioLAF: Theme-Wechsel fehlgeschlagen.", cause);
        }

        if (failure[0] != null) {
            throw failure[0];
        }
        return result.get();
    }

    /**
     * Liefert, ob aktuell der Cydario-Dark-Look-and-Feel aktiv ist.
     *
     * @return {@code true}, wenn der projekteigene Dark-LAF angemeldet ist
     */
    public static boolean isDarkMode() {
        return UIManager.getLookAndFeel() instanceof CydarioDarkLaf;
    }

    /**
     * Schaltet zwischen hellem und dunklem Cydario-Theme um.
     *
     * @return {@code true}, wenn der Wechsel erfolgreich war
     */
    public static boolean toggleDarkMode() {
        // Under a look and feel that is neither Cydario theme, isDarkMode is false, so toggling
        // always installs the dark theme.
        return setDarkMode(!isDarkMode());
    }

    /**
     * Erstellt ein Standardmenue-Item fuer den Dark-Mode-Wechsel.
     *
     * @return CheckBox-Menueitem fuer Dark Mode
     */
    public static JCheckBoxMenuItem createDarkModeMenuItem() {
        return createDarkModeMenuItem("Dark Mode");
    }

    /**
     * Erstellt ein benanntes Menue-Item fuer den Dark-Mode-Wechsel.
     *
     * @param text Beschriftung des Menueitems
     * @return CheckBox-Menueitem fuer Dark Mode
     */
    public static JCheckBoxMenuItem createDarkModeMenuItem(String text) {
        final JCheckBoxMenuItem item = new JCheckBoxMenuItem(text, isDarkMode());
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean requested = item.isSelected();
                boolean switched = setDarkMode(requested);
                if (!switched) {
                    // The click has already flipped the check mark, so after a failed switch it is
                    // set back from the look and feel actually installed.
                    item.setSelected(isDarkMode());
                }
            }
        });
        return item;
    }

    private static boolean switchTheme(boolean darkMode) {
        // isDarkMode is also false for a third-party look and feel, so the early return needs the
        // second check; without it a light request under another look and feel would report
        // success without installing anything.
        if (darkMode == isDarkMode()
                && (UIManager.getLookAndFeel() instanceof CydarioLaf || UIManager.getLookAndFeel() instanceof CydarioDarkLaf)) {
            return true;
        }

        // A failed install returns before any window is touched.
        boolean installed = darkMode ? CydarioDarkLaf.setup() : setup();
        if (!installed) {
            return false;
        }

        // Component UIs are replaced first, and the Cydario rules run afterwards so they read
        // the colors of the newly installed theme from UIManager.
        FlatLaf.updateUI();
        for (Window window : Window.getWindows()) {
            if (window != null) {
                CydarioLayout.apply(window);
                CydarioStatusBar.refreshInstalled(window);
                // Explicit sizes may have changed in apply, so layout is recomputed before
                // repainting.
                window.invalidate();
                window.validate();
                window.repaint();
            }
        }
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void initialize() {
        CydarioFonts.install();
        super.initialize();
        CydarioIcons.installUIManagerIcons();
    }
}
