/*
 * Renders the bundled SVG logo into an AWT Image of a requested square size, using FlatLaf's SVG
 * icon support.
 */
package de.cydario.laf;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Image;

/**
 * Anwendungsdaten der Cydario-Oberflaeche, etwa das Logo.
 */
public final class CydarioApplication {

    private static final String LOGO_RESOURCE = "de/cydario/laf/branding/cydario-logo.svg";

    private CydarioApplication() {
    }

    /**
     * Liefert das Anwendungslogo als Bild von size x size Pixeln.
     */
    public static Image getApplicationIcon(int size) {
        // The class loader resolves the path from the classpath root, so it has no leading slash.
        return new FlatSVGIcon(LOGO_RESOURCE, size, size, CydarioApplication.class.getClassLoader()).getImage();
    }
}
