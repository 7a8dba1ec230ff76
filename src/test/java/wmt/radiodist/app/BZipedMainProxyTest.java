/*
 * Tests the start with and without a compressed application jar on the class path. The helpers
 * zip() and lzma() build a zip from name-to-text pairs and compress it into the .lzma file. Each
 * test then checks the printed version, the unpacked jar's entries, that an already extracted jar
 * is kept, or that cut-off data gives null and an empty extraction directory.
 * removeExtractedAndCompressed runs before and after every test, so each starts with neither the
 * compressed file nor the extraction directory.
 */
package wmt.radiodist.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wmt.common.gui.utilities.StringDictionaryTest.printedBy;

import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Tests the start through BZipedMainProxy, with and without the compressed application jar.
 */
public class BZipedMainProxyTest {

    /**
     * Written under target/test-classes so that it lies on the test class path, where the start
     * looks for the compressed jar.
     */
    private static final File COMPRESSED = new File("target/test-classes/application.jar.lzma");
    /**
     * The jar name carries the same version, 5.0.315, that StringDictionary prints.
     */
    private static final File EXTRACTED = new File("extracted", "radio5.0.315.jar");
    /**
     * A TreeMap compares by name whatever order the jar lists its entries in, and the empty entry
     * checks that zero-length content survives unpacking.
     */
    private static final Map<String, String> ENTRIES = new TreeMap<>(Map.of(
        "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n", "wmt/readme.txt", "application", "wmt/empty.txt", ""));

    /**
     * A caller's class that records what reaches it.
     */
    public static class Caller {
        /**
         * Set only by the proxy's calls, so proxyReachesTheCallersClass can tell that each call
         * reached this object.
         */
        private String _argument;
        private boolean _ran;

        public void addCommandLineArgument(String key, String value) {
            _argument = key + "=" + value;
        }

        public void run() {
            _ran = true;
        }
    }

    /**
     * listFiles gives null when the directory is missing, hence the empty array, and the directory
     * can only be deleted once its files are gone.
     */
    @Before
    @After
    public void removeExtractedAndCompressed() {
        COMPRESSED.delete();
        File[] left = EXTRACTED.getParentFile().listFiles();
        for (File file : left == null ? new File[0] : left) {
            file.delete();
        }
        EXTRACTED.getParentFile().delete();
    }

    @Test
    public void startRunsTheApplicationFromTheClassPath() throws Throwable {
        assertEquals("5_0_315", printedBy(() -> RadioWmtBuilder.main(new String[] {"-tag"})));
        // Without the compressed file nothing is extracted, so the directory must not even be
        // made.
        assertFalse(EXTRACTED.getParentFile().exists());
    }

    @Test
    public void firstCompressedStartUnpacksTheJarAndDisposesTheDialog() throws Throwable {
        Files.write(COMPRESSED.toPath(), lzma(zip(ENTRIES)));

        assertEquals("5_0_315", printedBy(() -> RadioWmtBuilder.main(new String[] {"-tag"})));
        Map<String, String> unpacked = new TreeMap<>();
        try (ZipFile jar = new ZipFile(EXTRACTED)) {
            for (ZipEntry entry : jar.stream().toArray(ZipEntry[]::new)) {
                unpacked.put(entry.getName(), new String(jar.getInputStream(entry).readAllBytes()));
            }
        }
        assertEquals(ENTRIES, unpacked);
        // Exactly one file means no temporary file was left next to the jar.
        assertEquals(1, EXTRACTED.getParentFile().list().length);
        assertNoDialogLeft();
    }

    @Test
    public void laterStartReusesTheExtractedJar() throws Throwable {
        Files.write(COMPRESSED.toPath(), lzma(zip(ENTRIES)));
        EXTRACTED.getParentFile().mkdirs();
        // These bytes differ from what ENTRIES would unpack to, so finding them unchanged shows
        // the jar was not extracted again.
        byte[] existing = zip(Map.of("old.txt", "old"));
        Files.write(EXTRACTED.toPath(), existing);

        assertEquals("5_0_315", printedBy(() -> RadioWmtBuilder.main(new String[] {"-tag"})));
        assertArrayEquals(existing, Files.readAllBytes(EXTRACTED.toPath()));
    }

    @Test
    public void cutOffCompressedDataLeavesNothingBehind() throws Throwable {
        byte[] compressed = lzma(zip(ENTRIES));
        // Cut within the data, and within the header that is read before the temporary jar is made.
        for (int length : new int[] {compressed.length / 2, 5}) {
            Files.write(COMPRESSED.toPath(), Arrays.copyOf(compressed, length));

            // Unpacking failed, so newInstance gives null; list() also needs the directory to
            // exist, and it must hold no partial jar.
            assertNull(new BZipedMainProxy("wmt.common.gui.utilities.StringDictionary").newInstance());
            assertEquals(0, EXTRACTED.getParentFile().list().length);
            assertNoDialogLeft();
        }
    }

    @Test
    public void proxyReachesTheCallersClass() {
        BZipedMainProxy proxy = new BZipedMainProxy(Caller.class.getName());
        Caller caller = (Caller) proxy.newInstance();
        proxy.addCommandLineArgument(caller, "key", "value");
        proxy.run(caller);
        assertEquals("key=value", caller._argument);
        assertTrue(caller._ran);

        // An unknown class name yields null rather than an exception.
        assertNull(new BZipedMainProxy("wmt.radiodist.app.NoSuchApplication").newInstance());
    }

    private static void assertNoDialogLeft() throws Exception {
        // Running an empty task and waiting lets any dispose already queued on the event thread
        // finish before the windows are checked.
        SwingUtilities.invokeAndWait(() -> { });
        for (Window window : Window.getWindows()) {
            assertFalse(window instanceof Dialog && window.isDisplayable());
        }
    }

    private static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] lzma(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A size of -1 writes an unknown size and an end marker, giving the .lzma format that
        // LzmaInputStream reads.
        try (LZMAOutputStream out = new LZMAOutputStream(bytes, new LZMA2Options(), -1)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }
}
