/*
 * Registers the two bundled TrueType fonts with the local graphics environment once, in the static
 * initializer, so their family names then resolve like installed fonts. install hands one of them
 * to FlatLaf as the preferred family, and the two factories build fonts of either family in any
 * style and size. A missing or unreadable file is only reported on standard error, and startup
 * continues.
 */
package de.cydario.laf;

import com.formdev.flatlaf.FlatLaf;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cydario-Schriften: Source Sans Pro als Standardschrift und Ruda fuer die Marke.
 *
 * <p>Beide Familien liegen als TTF im Jar (SIL Open Font License) und werden beim ersten Zugriff
 * angemeldet. Es gibt je nur einen Schnitt; andere Stile leitet Java davon ab.</p>
 */
public final class CydarioFonts {

    public static final String SOURCE_SANS_PRO = "Source Sans Pro";
    public static final String RUDA = "Ruda";

    static {
        register("fonts/SourceSansPro_400Regular.ttf");
        register("fonts/Ruda_700Bold.ttf");
    }

    private CydarioFonts() {
    }

    /**
     * Macht Source Sans Pro zur Standardschrift des Look-and-Feels, der danach initialisiert wird.
     */
    public static void install() {
        FlatLaf.setPreferredFontFamily(SOURCE_SANS_PRO);
    }

    public static Font sourceSansPro(int style, float size) {
        // The font is created at size 1 and then derived to the float size, which keeps fractional
        // sizes such as 12.5f that the int constructor cannot take.
        return new Font(SOURCE_SANS_PRO, style, 1).deriveFont(size);
    }

    public static Font ruda(int style, float size) {
        return new Font(RUDA, style, 1).deriveFont(size);
    }

    private static void register(String resource) {
        // The relative name resolves against this class's package, so the files must lie under
        // de/cydario/laf/fonts on the classpath.
        try (InputStream in = CydarioFonts.class.getResourceAsStream(resource)) {
            if (in == null) {
                // A null stream is turned into an IOException so that the single catch block
                // reports it like a read failure.
                throw new IOException("missing resource " + resource);
            }
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(Font.createFont(Font.TRUETYPE_FONT, in));
        } catch (IOException | FontFormatException ex) {
            // Without the font, Java falls back to its logical Dialog font.
            System.err.println("CydarioLAF: Schrift " + resource + " nicht geladen: " + ex);
        }
    }
}
