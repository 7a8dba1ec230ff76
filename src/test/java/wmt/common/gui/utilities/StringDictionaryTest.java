package wmt.common.gui.utilities;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * Tests the version that StringDictionary prints.
 */
public class StringDictionaryTest {

    /**
     * Runs the code and returns what it printed to standard out, trimmed.
     * @param code The code to run.
     * @return The printed text.
     */
    public static String printedBy(ThrowingRunnable code) throws Throwable {
        PrintStream standardOut = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so everything printed is already in the buffer when it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            code.run();
        }
        finally {
            // Restored in finally so code that throws doesn't leave System.out captured for later
            // tests.
            System.setOut(standardOut);
        }
        // Trimmed so the line end after the printed text doesn't take part in comparisons.
        return printed.toString().trim();
    }

    @Test
    public void printsTheVersionWithUnderscoresForTheSingleTagArgument() throws Throwable {
        assertEquals("5.0.315", printedBy(() -> StringDictionary.main(new String[0])));
        assertEquals("5_0_315", printedBy(() -> StringDictionary.main(new String[] {"-tag"})));
        // Only a lone "-tag" gives underscores; any second argument brings back the dotted form.
        assertEquals("5.0.315", printedBy(() -> StringDictionary.main(new String[] {"-tag", "x"})));
    }
}
