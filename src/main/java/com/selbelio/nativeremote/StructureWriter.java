/*
 * Builds a binary payload by appending fixed-width little-endian values to one in-memory buffer
 * through chained calls that return the same writer. Booleans take one byte, chars two, and floats
 * and doubles are written as the int and long holding their IEEE bit patterns. getPayload returns
 * a copy of everything written so far, so the writer can keep growing afterwards.
 */
package com.selbelio.nativeremote;

import java.io.ByteArrayOutputStream;

/**
 * Writes a message payload, little-endian; strings as an int count of UTF-16
 * code units (-1 for null) followed by the units.
 */
public class StructureWriter {
   
   private final ByteArrayOutputStream out = new ByteArrayOutputStream();

   public static StructureWriter getNew() {
      return new StructureWriter();
   }

   /**
    * Keeps the n low-order bytes of value, lowest first: leLongToByteArray(0x1234, 2) shifts by 0
    * and 8 and gives {0x34, 0x12}.
    */
   public static byte[] leLongToByteArray(long value, int n) {
      final byte[] result = new byte[n];
      for (int i = 0; i < n; i++) {
         result[i] = (byte)(value >>> (Byte.SIZE * i));
      }
      return result;
   }

   private StructureWriter writeLE(long value, int n) {
      out.writeBytes(leLongToByteArray(value, n));
      return this;
   }

   public StructureWriter writeBoolean(boolean value) {
      return writeLE(value ? 1 : 0, Byte.BYTES);
   }

   public StructureWriter writeByte(byte value) {
      return writeLE(value, Byte.BYTES);
   }

   public StructureWriter writeChar(char value) {
      return writeLE(value, Character.BYTES);
   }

   public StructureWriter writeShort(short value) {
      return writeLE(value, Short.BYTES);
   }

   public StructureWriter writeInt(int value) {
      return writeLE(value, Integer.BYTES);
   }

   public StructureWriter writeLong(long value) {
      return writeLE(value, Long.BYTES);
   }

   public StructureWriter writeFloat(float value) {
      return writeInt(Float.floatToIntBits(value));
   }

   public StructureWriter writeDouble(double value) {
      return writeLong(Double.doubleToLongBits(value));
   }

   /**
    * A null string is only the count -1 with no units; "ä" costs 4 bytes of count plus 2 for its
    * one UTF-16 unit.
    */
   public StructureWriter writeString(String value) {
      if (value == null) {
         return writeInt(-1);
      }
      writeInt(value.length());
      for (int i = 0; i < value.length(); i++) {
         writeChar(value.charAt(i));
      }
      return this;
   }

   public byte[] getPayload() {
      return out.toByteArray();
   }
}
