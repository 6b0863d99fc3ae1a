/*
 * Tests CydarioLayout in two ways. apply walks a tab pane holding a GridBag form and a flow panel,
 * and the test checks the rewritten control sizes, table row height, caption constraints, flow
 * gaps and page borders. Separately, a window shown after setup must be normalized without any
 * explicit call. The expected values come from the layout constants and from literal numbers.
 */
package de.cydario.laf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.formdev.flatlaf.util.UIScale;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CydarioLayoutTest {

    @BeforeAll
    static void setup() throws Exception {
        // Setup runs once for the whole class, since no test here changes the theme.
        SwingUtilities.invokeAndWait(CydarioLaf::setup);
    }

    @Test
    void applyNormalizesSizesTablesCaptionsGapsAndTabPages() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JPanel form = new JPanel(new GridBagLayout());
            JLabel caption = new JLabel("Name:");
            GridBagConstraints captionConstraints = new GridBagConstraints();
            // The caption starts with small top and right insets and the default anchor; apply is
            // expected to turn these into insets of 8, 0, 0, 8 and anchor EAST.
            captionConstraints.insets = new Insets(3, 0, 0, 2);
            form.add(caption, captionConstraints);
            JTextField field = new JTextField();
            // The field keeps its width of 100 while its height becomes CONTROL_HEIGHT; the button
            // below becomes a square of that size.
            field.setPreferredSize(new Dimension(100, 24));
            form.add(field, new GridBagConstraints());

            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
            JButton button = new JButton("x");
            button.setPreferredSize(new Dimension(20, 24));
            buttons.add(button);
            JTable table = new JTable(2, 2);
            // The row height is expected as TABLE_ROW_HEIGHT scaled by UIScale, so the assertion
            // holds at any screen scale.
            table.setRowHeight(16);
            buttons.add(table);

            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab("Form", form);
            tabs.addTab("Buttons", buttons);
            CydarioLayout.apply(tabs);

            assertEquals(new Dimension(100, CydarioLayout.CONTROL_HEIGHT), field.getPreferredSize());
            assertEquals(new Dimension(CydarioLayout.CONTROL_HEIGHT, CydarioLayout.CONTROL_HEIGHT), button.getPreferredSize());
            assertEquals(UIScale.scale(CydarioLayout.TABLE_ROW_HEIGHT), table.getRowHeight());
            GridBagConstraints normalized = ((GridBagLayout) form.getLayout()).getConstraints(caption);
            assertEquals(GridBagConstraints.EAST, normalized.anchor);
            assertEquals(new Insets(8, 0, 0, 8), normalized.insets);
            FlowLayout flow = (FlowLayout) buttons.getLayout();
            assertEquals(CydarioLayout.GAP, flow.getHgap());
            assertEquals(CydarioLayout.GAP, flow.getVgap());
            // The form page gets an empty border of 12 on every side.
            assertInstanceOf(EmptyBorder.class, form.getBorder());
            assertEquals(new Insets(12, 12, 12, 12), form.getInsets());
        });
    }

    @Test
    void windowIsNormalizedWhenShown() throws Exception {
        JButton button = new JButton("x");
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            button.setPreferredSize(new Dimension(20, 24));
            frame.add(button);
            frame.pack();
            frame.setVisible(true);
        });
        try {
            // The test does not assume the button is normalized when setVisible returns; it polls
            // for up to 10 seconds, in 50 ms steps, before asserting.
            long end = System.currentTimeMillis() + 10_000;
            while (button.getPreferredSize().height != CydarioLayout.CONTROL_HEIGHT && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // This assertion also runs after a timeout, so a hook that never applied fails here
            // with the button's last size.
            assertEquals(new Dimension(CydarioLayout.CONTROL_HEIGHT, CydarioLayout.CONTROL_HEIGHT), button.getPreferredSize());
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
