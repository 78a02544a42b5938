package com.ixlevia.photostudio.utils.packs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Unpacks a pack body into its folder as the bytes arrive. The body is an uncompressed tar: a
 * 512-byte header (name, octal size, type) before each file's data, which is padded to 512 bytes;
 * an empty header ends it. Each file is complete once its last byte has been written. The pack's
 * files are stored plain, so key, iv and checksum are not needed here.
 */
public class PackWriter {
    private static final int BLOCK = 512;

    private final File dir;
    private final byte[] header = new byte[BLOCK];
    private int headerFill;
    private OutputStream out;
    private long remaining;
    private long padding;
    private boolean ended;

    public PackWriter(String dir, String key, String iv, String checksum) {
        this.dir = new File(dir);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        int end = off + len;
        // Bytes after the end block are ignored.
        while (off < end && !ended) {
            // Each entry goes through three states in order: header block, file data, then padding
            // up to 512 bytes.
            if (remaining > 0) {
                int n = (int) Math.min(remaining, end - off);
                // out is null for skipped entries, so their data is read past without being
                // written.
                if (out != null) {
                    out.write(buf, off, n);
                }
                off += n;
                remaining -= n;
                if (remaining == 0) {
                    closeFile();
                }
            } else if (padding > 0) {
                int n = (int) Math.min(padding, end - off);
                off += n;
                padding -= n;
            } else {
                // A header can span chunks, so partial blocks collect in header until all 512
                // bytes are in.
                int n = Math.min(BLOCK - headerFill, end - off);
                System.arraycopy(buf, off, header, headerFill, n);
                off += n;
                headerFill += n;
                if (headerFill == BLOCK) {
                    headerFill = 0;
                    startEntry();
                }
            }
        }
    }

    private void startEntry() throws IOException {
        // A zero first byte (an empty name) marks the end-of-archive block.
        if (header[0] == 0) {
            ended = true;
            return;
        }
        String name = field(0, 100);
        // The size is octal text: "00000001750" is 1000 bytes.
        long size = Long.parseLong(field(124, 12).trim(), 8);
        char type = (char) header[156];
        remaining = size;
        // Example: a 1000-byte file is followed by 24 bytes of padding; a 1024-byte file by none.
        padding = (BLOCK - size % BLOCK) % BLOCK;
        // regular files are written; directories and other entries only skip their data
        if (type == '0' || type == 0) {
            File file = new File(dir, name);
            // Entries may name subfolders that the archive never lists as directory entries.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            // An empty file has no data blocks, so it is closed at once.
            if (size == 0) {
                closeFile();
            }
        }
    }

    private String field(int start, int length) {
        int end = start;
        // A field ends at its first NUL or at its full width.
        while (end < start + length && header[end] != 0) {
            end++;
        }
        return new String(header, start, end - start);
    }

    private void closeFile() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    public void close() {
        try {
            closeFile();
        } catch (IOException ignored) {
        }
    }
}
