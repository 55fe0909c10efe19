/*
 * Walks an AC codeset binary with one forward cursor. Every read advances pos, so callers must
 * read fields in the order the binary stores them; u16 and str are built on u8 and bytes.
 */
package com.elvora.codeset;

import java.nio.charset.StandardCharsets;

/**
 * Bounds-checked big-endian reader over an AC codeset binary; running past the end throws
 * IllegalArgumentException.
 */
class CodesetReader {
    private final byte[] data;
    private int pos = 0;

    CodesetReader(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("no data");
        }
        this.data = data;
    }

    int u8() {
        if (pos >= data.length) {
            throw new IllegalArgumentException("codeset truncated at " + pos);
        }
        return data[pos++] & 0xFF;
    }

    int u16() {
        // Java evaluates the left operand first, so the first byte becomes the high byte: 0x12
        // then 0x34 gives 0x1234.
        return (u8() << 8) | u8();
    }

    byte[] bytes(int n) {
        if (pos + n > data.length) {
            throw new IllegalArgumentException("codeset truncated at " + pos);
        }
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }

    String str() {
        return new String(bytes(u8()), StandardCharsets.UTF_8);
    }
}
