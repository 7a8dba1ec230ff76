package wmt.common.gui.utilities;

/**
 * StringDictionary is a utility class that holds static Strings
 * for the program.
 */
public class StringDictionary {

    /**
     * The Application VERSION ID.
     *
     * This is 3 numbers separated by dots: the major version, the minor version and the revision number.
     */
    public static final String VERSION_ID = "5.0.315";

    /**
     * Private constructor to prevent instance creation.
     */
    private StringDictionary() {
        // Prohibit instantiation
        super();
    }

    /**
     * Prints out the VERSION_ID to standard out.
     * @param args Command line arguments.
     */
    public static void main(String[] args) {
        // With the single argument "-tag" the dots become underscores, so "5.0.315" prints as
        // "5_0_315"; any other arguments print the version unchanged.
        if (args.length == 1 && "-tag".equals(args[0]) == true) {
            System.out.println(VERSION_ID.replace('.','_'));
        }
        else {
            System.out.println(VERSION_ID);
        }
    }

}
