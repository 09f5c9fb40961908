/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.tlv;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** BER-TLV list (tags as ints, e.g. 0x9F26), kept in order; constructed values stay packed. */
public class TLVPackage {
    private Map<Integer, byte[]> values = new LinkedHashMap<Integer, byte[]>();

    public void append(int tag, byte[] value) {
        values.put(tag, value);
    }

    public byte[] getValue(int tag) {
        return values.get(tag);
    }

    public byte[] pack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> e : values.entrySet()) {
            int tag = e.getKey();
            byte[] v = e.getValue();
            if (tag > 0xFFFF) {
                out.write(tag >> 16);
            }
            if (tag > 0xFF) {
                out.write(tag >> 8);
            }
            out.write(tag);
            if (v.length > 0xFF) {
                out.write(0x82);
                out.write(v.length >> 8);
            } else if (v.length > 0x7F) {
                out.write(0x81);
            }
            out.write(v.length);
            out.write(v, 0, v.length);
        }
        return out.toByteArray();
    }

    /** Adds the TLVs of data; throws IllegalArgumentException when data is not well formed. */
    public void unpack(byte[] data) {
        int i = 0;
        try {
            while (i < data.length) {
                int tag = data[i++] & 0xFF;
                if ((tag & 0x1F) == 0x1F) {
                    do {
                        tag = (tag << 8) | (data[i] & 0xFF);
                    } while ((data[i++] & 0x80) != 0);
                }
                int len = data[i++] & 0xFF;
                if (len > 0x80) {
                    int n = len & 0x7F;
                    len = 0;
                    while (n-- > 0) {
                        len = (len << 8) | (data[i++] & 0xFF);
                    }
                }
                if (i + len > data.length) {
                    throw new IllegalArgumentException("TLV length beyond data");
                }
                byte[] v = new byte[len];
                System.arraycopy(data, i, v, 0, len);
                values.put(tag, v);
                i += len;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("truncated TLV");
        }
    }
}
