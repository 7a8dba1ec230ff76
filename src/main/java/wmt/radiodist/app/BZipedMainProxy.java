/*
 * Loads a named application class, either from an LZMA-compressed jar bundled as a classpath
 * resource or, when that resource is absent, through the ordinary class loader, and then calls its
 * members by reflection. The constructor unpacks the resource once into a versioned jar under the
 * "extracted" directory. It writes the jar to a temporary file, renames it into place, and then
 * loads the class through a URLClassLoader that searches that jar first. run,
 * addCommandLineArgument, main and newInstance all use the Class stored by the constructor, which
 * stays null if loading threw.
 */
package wmt.radiodist.app;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import lzma.LzmaInputStream;

import wmt.common.gui.utilities.PortalLookAndFeel;
import wmt.common.gui.utilities.StringDictionary;

/**
 * Proxy that provides access to the real application class within the application.jar.lzma file.
 * The compressed jar is extracted into the "extracted" directory and a new URLClassLoader is created to load it.
 * If no compressed jar is present, the class is loaded through the regular class loader.
 */
public class BZipedMainProxy {
    /**
     * Set only by the constructor, and null when loading failed.
     */
    private Class _mainClass;
    private static final String COMPRESSED_APPLICATION = "/application.jar.lzma";

    public BZipedMainProxy(String className) {
        File extractedJar = extractedJarFile();
        try {
            InputStream compressedStream = RadioWmtBuilder.class.getResourceAsStream(COMPRESSED_APPLICATION);

            if (compressedStream == null) {
                // Use fallback class loader
                _mainClass = RadioWmtBuilder.class.getClassLoader().loadClass(className);
            }
            else {
                // The resource is opened here only to test that it exists; extractJar opens its
                // own fresh stream to it.
                compressedStream.close();
                extractJar(extractedJar);

                URLClassLoader loader = makeClassLoader(extractedJar);
                _mainClass = loader.loadClass(className);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the parent is a URLClassLoader, its URLs are copied behind the extracted jar and the
     * new loader delegates to the parent's own parent, so classes in the jar win over copies on
     * the old classpath. For example, parent URLs [a.jar, b.jar] become [extracted jar, a.jar,
     * b.jar]. Otherwise the jar is only added beneath the parent, which is asked first.
     */
    private static URLClassLoader makeClassLoader(File extractedJar) throws MalformedURLException {
        ClassLoader parent = RadioWmtBuilder.class.getClassLoader();
        if (parent instanceof URLClassLoader) {
            URLClassLoader urlParent = (URLClassLoader) parent;
            URL[] parentURLs = urlParent.getURLs();
            URL[] urls = new URL[parentURLs.length + 1];
            System.arraycopy(parentURLs, 0, urls, 1, parentURLs.length);
            urls[0] = extractedJar.toURL();
            return new URLClassLoader(urls, parent.getParent());
        }
        else {
            return new URLClassLoader(new URL[]{extractedJar.toURL()}, parent);
        }

    }

    /**
     * Does nothing if the versioned jar already exists, so decompression happens once per
     * VERSION_ID.
     */
    private static void extractJar(File extractedJar) throws IOException {
        if (extractedJar.exists() == false) {
            extractedJar.getParentFile().mkdirs();

            byte[] buffer = new byte[1048576];
            JDialog dlog = createProgressDialog();
            ZipInputStream zipIn = null;
            File tmpFile = null;
            ZipOutputStream out = null;
                    try {
                        zipIn = new ZipInputStream(new LzmaInputStream(RadioWmtBuilder.class.getResourceAsStream(COMPRESSED_APPLICATION)));
                        // The temporary file is created in the target's own directory, so renameTo
                        // stays within one directory.
                        tmpFile = File.createTempFile(extractedJar.getName(),".tmp",extractedJar.getParentFile());
                        out = new ZipOutputStream(new FileOutputStream(tmpFile));
                        for (ZipEntry nextEntry = zipIn.getNextEntry(); nextEntry != null; nextEntry = zipIn.getNextEntry()) {
                            writeZipEntry(nextEntry, out, zipIn, buffer);
                        }
                    }
                    catch (IOException ioe) {
                        // The partial temporary file is deleted, so nothing is left behind.
                        if (tmpFile != null) {
                            tmpFile.delete();
                        }
                        throw ioe;
                    }
                    finally {
                        // Runs on success and on failure alike; closing the ZipOutputStream also
                        // writes the archive's central directory.
                        showDialog(dlog, false);
                        if (out != null) {
                            out.close();
                        }
                        if (zipIn != null) {
                            zipIn.close();
                        }
                    }
                    // If the jar appeared while this copy was being written, the existing jar is
                    // kept and the temporary copy is dropped.
                    if (extractedJar.exists() == true) {
                        tmpFile.delete();
                    }
                    else {
                        if (tmpFile.renameTo(extractedJar) == false) {
                            tmpFile.delete();
                        }
                    }
            }
    }

    /**
     * Centers the label dialog on screen and queues it to be shown; the caller must later hide it
     * with showDialog(dlog, false). For example, a 1920-pixel-wide screen and a 300-pixel-wide
     * dialog give x = (1920 - 300) / 2 = 810.
     */
    private static JDialog createProgressDialog() {
        // Called before any Swing component is created here.
        PortalLookAndFeel.instance();
        final JDialog dlog = new JDialog((Frame) null, "Decompressing");
        dlog.getContentPane().setLayout(new BorderLayout(6,6));

        JLabel _progress = new JLabel("Decompressing, Please Wait ...");
        _progress.setHorizontalAlignment(JLabel.CENTER);
        dlog.getContentPane().add(_progress);

        dlog.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        dlog.setLocation(new Point((screenSize.width - dlog.getWidth()) / 2, (screenSize.height - dlog.getHeight()) / 2));
        showDialog(dlog, true);
        return dlog;
    }

    private static void showDialog(final JDialog dlog, final boolean show) {
        // Visibility changes run on the event dispatch thread, so hiding is queued after the
        // earlier show and the dialog always ends hidden and disposed, letting the program end.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dlog.setVisible(show);
                if (show == false) {
                    dlog.dispose();
                }
            }
        });
    }

    /**
     * The new entry copies only the name, comment, extra field and time, so ZipOutputStream fills
     * in sizes, CRC and compression method with its own defaults.
     */
    private static void writeZipEntry(ZipEntry nextEntry, ZipOutputStream out, ZipInputStream zipIn, byte[] buffer) throws IOException {
        int bytesRead;
        ZipEntry outEntry = new ZipEntry(nextEntry.getName());
        outEntry.setComment(nextEntry.getComment());
        outEntry.setExtra(nextEntry.getExtra());
        outEntry.setTime(nextEntry.getTime());
        out.putNextEntry(outEntry);

        // The shared 1 MB buffer is reused for every entry.
        bytesRead = zipIn.read(buffer);
        // A read of -1 marks the end of the current entry, not the end of the whole archive.
        while (bytesRead != -1) {
            out.write(buffer, 0, bytesRead);

            bytesRead = zipIn.read(buffer);

        }
        out.closeEntry();
        zipIn.closeEntry();
    }

    private static File extractedJarFile() {
        // The path is relative to the working directory, giving for example
        // extracted/radio5.0.315.jar; a new VERSION_ID therefore gets a fresh jar instead of
        // reusing an older one.
        return new File("extracted", "radio" + StringDictionary.VERSION_ID + ".jar");
    }

    /**
     * Looks up the public no-argument run method on every call and invokes it on an instance, such
     * as one from newInstance; failures are printed, not rethrown.
     */
    public void run(Object instance) {
        try {
            Method method = _mainClass.getMethod("run");
            method.invoke(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addCommandLineArgument(Object instance, String key, String value) {
        Method method = null;
        try {
            method = _mainClass.getMethod("addCommandLineArgument", new Class[] {String.class, String.class});
            method.invoke(instance, key, value);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other members, this one passes reflection exceptions to the caller. It invokes
     * the static main with a null target, and args is wrapped in an Object[] so the array arrives
     * as a single argument instead of being spread.
     */
    public void main(String[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method method = _mainClass.getMethod("main", new Class[] {String[].class});
        method.invoke(null, new Object[]{args});
    }

    /**
     * Needs an accessible no-argument constructor and returns null after printing any failure.
     */
    public Object newInstance() {
        try {
            return _mainClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
