/*
 * A dark look-and-feel built on FlatDarkLaf. setup installs it and, only when that succeeds,
 * applies the CydarioLayout defaults and window hook. initialize sets the preferred font first and
 * installs the dialog icons last.
 */
package de.cydario.laf;

import com.formdev.flatlaf.FlatDarkLaf;

/**
 * Dunkler Cydario Look-and-Feel auf Basis von FlatDarkLaf.
 *
 * <p>Die Cydario-Farben des dunklen Themes stehen in {@code CydarioDarkLaf.properties}.</p>
 */
public class CydarioDarkLaf extends FlatDarkLaf {

    /**
     * Name des dunklen Cydario Look-and-Feels.
     */
    public static final String NAME = "Cydario Dark";

    /**
     * Installiert den dunklen Cydario Look-and-Feel.
     *
     * @return {@code true}, wenn die Installation erfolgreich war
     */
    public static boolean setup() {
        boolean installed = setup(new CydarioDarkLaf());
        if (installed) {
            CydarioLayout.installDefaults();
            CydarioLayout.installWindowHook();
        }
        return installed;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void initialize() {
        // This runs before super.initialize so that FlatLaf reads the preferred family while it
        // builds its defaults.
        CydarioFonts.install();
        super.initialize();
        CydarioIcons.installUIManagerIcons();
    }
}
