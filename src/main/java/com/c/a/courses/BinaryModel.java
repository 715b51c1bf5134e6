/*
 * Carries a raw byte array as a payload; getData hands back the same array object it was given.
 */
package com.c.a.courses;

public class BinaryModel implements Payload {
    private byte[] data;

    public BinaryModel(byte[] aData) {
        data = aData;
    }

    public static BinaryModel wrap(Payload aData) {
        return (aData instanceof BinaryModel) ? 
                (BinaryModel)aData : 
                    null;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        // Reports only the length, with 0 for a null array, so logs never print the bytes.
        return "BinaryModel data size=" + (data == null ? 0 : data.length);
    }
}
