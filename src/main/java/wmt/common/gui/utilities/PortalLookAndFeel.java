package wmt.common.gui.utilities;

import javax.swing.UIManager;

/**
 * PortalLookAndFeel installs the program's Swing look and feel, the platform's own,
 * once, at the first call to instance().
 */
public class PortalLookAndFeel {

    /**
     * The one instance, made by the first call to instance().
     */
    private static PortalLookAndFeel theInstance;

    /**
     * Installs the platform's look and feel; a failure is printed.
     */
    private PortalLookAndFeel() {
        super();
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
            // A failure keeps whatever look and feel Swing had; the instance is still stored, so
            // the install is never tried again.
            e.printStackTrace();
        }
    }

    /**
     * Returns the one instance, installing the look and feel at the first call.
     * @return The one PortalLookAndFeel.
     */
    public static synchronized PortalLookAndFeel instance() {
        // Synchronized so two first calls at once can't both construct, which would install the
        // look and feel twice.
        if (theInstance == null) {
            theInstance = new PortalLookAndFeel();
        }
        return theInstance;
    }
}
