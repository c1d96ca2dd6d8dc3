/*
 * Reads values back from a byte array, little-endian, through one buffer position that every read
 * advances, so callers must read the same types in the same order they were written; a read past
 * the end throws BufferUnderflowException.
 */
package com.selbelio.nativeremote;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a message payload in the format that {@link StructureWriter} writes.
 */
public class StructureReader {
   
   private final ByteBuffer buffer;

   public StructureReader(byte[] data) {
      // A null array reads as empty, so eof is true at once.
      buffer = ByteBuffer.wrap(data == null ? new byte[0] : data).order(ByteOrder.LITTLE_ENDIAN);
   }

   public boolean eof() {
      return !buffer.hasRemaining();
   }

   public boolean readBoolean() {
      return buffer.get() != 0;
   }

   public byte readByte() {
      return buffer.get();
   }

   public char readChar() {
      return buffer.getChar();
   }

   public short readShort() {
      return buffer.getShort();
   }

   public int readInt() {
      return buffer.getInt();
   }

   public long readLong() {
      return buffer.getLong();
   }

   public float readFloat() {
      return buffer.getFloat();
   }

   public double readDouble() {
      return buffer.getDouble();
   }

   public String readString() {
      final int length = readInt();
      // The count -1, as written for null, gives null; a count of 0 gives an empty string.
      if (length < 0) {
         return null;
      }
      final char[] chars = new char[length];
      for (int i = 0; i < length; i++) {
         chars[i] = readChar();
      }
      return new String(chars);
   }
}
