/*
 * Turns Material Design icon names into Swing icons through jiconfont, after registering that icon
 * font once in the static initializer. It also puts four coloured 32-pixel option pane message
 * icons into UIManager as lazy values.
 */
package de.cydario.laf;

import java.awt.Color;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import jiconfont.icons.google_material_design_icons.GoogleMaterialDesignIcons;
import jiconfont.swing.IconFontSwing;

/**
 * Material-Icons der Cydario-Oberflaeche.
 */
public final class CydarioIcons {

    static {
        IconFontSwing.register(GoogleMaterialDesignIcons.getIconFont());
    }

    private CydarioIcons() {
    }

    /**
     * Liefert ein weisses Material-Icon, zum Beispiel "home" oder "folder_open".
     */
    public static Icon whiteIcon(String materialIcon, int size) {
        return icon(materialIcon, size, Color.WHITE);
    }

    /**
     * Setzt die Meldungs-Icons der Dialoge auf Material-Icons. Sie werden erst beim ersten Abruf
     * gebaut, weil jiconfont dafuer ein JLabel des fertig installierten Look-and-Feels braucht.
     */
    public static void installUIManagerIcons() {
        UIManager.put("OptionPane.errorIcon", lazyIcon("error", new Color(0xD93A3A)));
        UIManager.put("OptionPane.informationIcon", lazyIcon("info", new Color(0x2F80C8)));
        UIManager.put("OptionPane.warningIcon", lazyIcon("warning", new Color(0xE5A321)));
        UIManager.put("OptionPane.questionIcon", lazyIcon("help", new Color(0x2F80C8)));
    }

    private static UIDefaults.LazyValue lazyIcon(String materialIcon, Color color) {
        // UIDefaults runs this lambda on the first lookup of the key and replaces the lazy value
        // with the built icon.
        return defaults -> icon(materialIcon, 32, color);
    }

    private static Icon icon(String materialIcon, int size, Color color) {
        // The name is upper-cased in the root locale to match the enum constant, so "folder_open"
        // becomes FOLDER_OPEN. A name with no such constant makes valueOf throw
        // IllegalArgumentException.
        return IconFontSwing.buildIcon(GoogleMaterialDesignIcons.valueOf(materialIcon.toUpperCase(Locale.ROOT)), size, color);
    }
}
