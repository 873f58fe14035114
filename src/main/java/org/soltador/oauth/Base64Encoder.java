/*
 * Encodes bytes three at a time into four characters from TABLE and returns the result as bytes. A
 * final group of one or two bytes is padded with '='.
 */
package org.soltador.oauth;

/**
 * 标准Base64编码(RFC 4648, 带'='补齐)
 */
public class Base64Encoder {
    private static final byte[] TABLE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    public byte[] encode(byte[] data) {
        // Four output bytes per started group of three: 20 input bytes give (20 + 2) / 3 * 4 = 28,
        // and empty input gives an empty array.
        byte[] out = new byte[(data.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
            out[o++] = TABLE[b0 >> 2];
            out[o++] = TABLE[((b0 & 0x03) << 4) | (b1 >> 4)];
            // A group with one real byte ends in two '=', and a group with two real bytes ends in
            // one.
            out[o++] = i + 1 < data.length ? TABLE[((b1 & 0x0f) << 2) | (b2 >> 6)] : (byte) '=';
            out[o++] = i + 2 < data.length ? TABLE[b2 & 0x3f] : (byte) '=';
        }
        return out;
    }
}
