/*
 * Stand-in for the LZMA decoder that the program was built with: it reads the .lzma format (the
 * one "xz --format=lzma" writes) by handing the data on to org.tukaani.xz.LZMAInputStream.
 */
package lzma;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

/**
 * Decompresses an .lzma stream.
 */
public class LzmaInputStream extends FilterInputStream {

    /**
     * Reads the .lzma header from the compressed stream.
     * @param in The compressed stream.
     * @throws IOException when the header can't be read or is not valid.
     */
    public LzmaInputStream(InputStream in) throws IOException {
        super(new LZMAInputStream(in));
    }
}
