package wmt.radiodist.app;

import java.lang.reflect.InvocationTargetException;

/**
 * RadioWmtBuilder is the program's start: it runs the application class through
 * BZipedMainProxy, which unpacks the compressed application jar first when one is on the class path.
 */
public class RadioWmtBuilder {

    /**
     * Runs the application class's main with the command line.
     * @param args Command line arguments.
     */
    public static void main(String[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The class is named as a string, so this class has no compile-time reference to it.
        new BZipedMainProxy("wmt.common.gui.utilities.StringDictionary").main(args);
    }
}
