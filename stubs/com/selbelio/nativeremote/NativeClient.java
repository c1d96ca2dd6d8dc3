/*
 * Stand-in for the native Windows program that drives the task: it creates its
 * own window through User32, starts RemoteJNIEnvControlTask.main with that
 * window's handle, sends messages to the task's window and collects what comes
 * back, does the client's half of the key exchange and of the encryption, and
 * answers callbacks (119) through a handler that its caller sets.
 */
package com.selbelio.nativeremote;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.crypto.Cipher;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.LRESULT;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinUser;

public class NativeClient {
   
   public static final int RESULT = 101;
   public static final int EXCEPTION = 102;
   public static final int CALLBACK = 119;
   public static final int HANDSHAKE = 301;
   
   /** Indices into the task's prime table, and the primes that stand there. */
   private static final int[][] PRIMES = { {74, 1401623}, {75, 1401767}, {76, 1402019}, {77, 1402439} };
   private static final int GENERATOR = 5;
   
   public static final class Message {
      public final long code;
      public final byte[] payload;

      public Message(long code, byte[] payload) {
         this.code = code;
         this.payload = payload;
      }
   }
   
   public static final class Reply {
      public final int result;
      public final List<Message> messages;

      Reply(int result, List<Message> messages) {
         this.result = result;
         this.messages = messages;
      }

      /** The payload of the message with that code; fails when the task sent none. */
      public StructureReader get(long code) {
         for (final Message message : messages) {
            if (message.code == code) {
               return new StructureReader(message.payload);
            }
         }
         throw new IllegalStateException("no message " + code + " in " + describe());
      }

      public String describe() {
         final StringBuilder text = new StringBuilder("result " + result);
         for (final Message message : messages) {
            text.append("; message ").append(message.code);
            if (message.code == EXCEPTION) {
               final StructureReader reader = new StructureReader(message.payload);
               reader.readLong();
               text.append(" [").append(reader.readString()).append("] ").append(reader.readString());
            }
         }
         return text.toString();
      }
   }
   
   private final WinUser.WindowProc windowProc = this::windowProc;
   private final HWND window;
   private final CountDownLatch announced = new CountDownLatch(1);
   private volatile HWND taskWindow;
   private List<Message> received = new ArrayList<>();
   private byte[] key = null;
   private Function<Message, Message> callbackHandler = null;

   public NativeClient() throws InterruptedException {
      final WinUser.WNDCLASSEX windowClass = new WinUser.WNDCLASSEX();
      windowClass.lpfnWndProc = windowProc;
      windowClass.lpszClassName = "NativeClient_" + System.identityHashCode(this);
      User32.INSTANCE.RegisterClassEx(windowClass);
      window = User32.INSTANCE.CreateWindowEx(0, windowClass.lpszClassName, "", 0, 0, 0, 0, 0, 
            WinUser.HWND_MESSAGE, null, null, null);
      
      final String handle = Long.toString(Pointer.nativeValue(window.getPointer()));
      final Thread task = new Thread(() -> RemoteJNIEnvControlTask.main(new String[] {handle}));
      task.setDaemon(true);
      task.start();
      if (!announced.await(10, TimeUnit.SECONDS)) {
         throw new IllegalStateException("the task did not make its window known");
      }
   }

   public HWND getTaskWindow() {
      return taskWindow;
   }

   /** Sets what answers a callback (119): a message 101 or 102 that is sent back. */
   public void setCallbackHandler(Function<Message, Message> callbackHandler) {
      this.callbackHandler = callbackHandler;
   }

   private LRESULT windowProc(HWND hwnd, int uMsg, WPARAM wParam, LPARAM lParam) {
      if (uMsg != WinUser.WM_COPYDATA) {
         return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
      }
      final WinUser.COPYDATASTRUCT copyData = new WinUser.COPYDATASTRUCT(new Pointer(lParam.longValue()));
      final long code = copyData.dwData.longValue();
      if (code == 0) {
         taskWindow = new HWND(new Pointer(wParam.longValue()));
         announced.countDown();
         return new LRESULT(0);
      }
      final byte[] data = copyData.cbData > 0 ? copyData.lpData.getByteArray(0, copyData.cbData) : new byte[0];
      final Message message = new Message(code, crypt(Cipher.DECRYPT_MODE, data));
      received.add(message);
      if (code == CALLBACK && callbackHandler != null) {
         final Message answer = callbackHandler.apply(message);
         send(answer.code, answer.payload);
      }
      return new LRESULT(0);
   }

   /** Sends a message, encrypted once a key is agreed. */
   public Reply send(long code, byte[] payload) {
      return sendRaw(code, crypt(Cipher.ENCRYPT_MODE, payload));
   }

   /** Sends the bytes as they are. */
   public Reply sendRaw(long code, byte[] data) {
      final List<Message> outer = received;
      received = new ArrayList<>();
      try {
         final WinUser.COPYDATASTRUCT copyData = WMRemoteControlTaskCallbackWnd.copyDataOf(code, data);
         final LRESULT result = User32.INSTANCE.SendMessage(taskWindow, WinUser.WM_COPYDATA, 
               new WPARAM(Pointer.nativeValue(window.getPointer())), 
               new LPARAM(Pointer.nativeValue(copyData.getPointer())));
         return new Reply(result.intValue(), received);
      } finally {
         received = outer;
      }
   }

   private byte[] crypt(int mode, byte[] data) {
      if (key == null) {
         return data;
      }
      try {
         return mode == Cipher.DECRYPT_MODE ? WMRemoteControlTaskCallbackWnd.decrypt(key, data) 
               : WMRemoteControlTaskCallbackWnd.encrypt(key, data);
      } catch (Exception e) {
         throw new IllegalStateException("cannot " + (mode == Cipher.DECRYPT_MODE ? "decrypt" : "encrypt"), e);
      }
   }

   /** The client's half of message 301: from its answer on, every payload is encrypted. */
   public Reply exchangeKey() {
      final SecureRandom random = new SecureRandom();
      final int[] secrets = new int[PRIMES.length];
      final StructureWriter writer = StructureWriter.getNew().writeInt(PRIMES.length);
      for (int i = 0; i < PRIMES.length; i++) {
         secrets[i] = 1 + random.nextInt(PRIMES[i][1] - 2);
         writer.writeInt(PRIMES[i][0]).writeInt(GENERATOR)
               .writeInt(BigInteger.valueOf(GENERATOR).modPow(BigInteger.valueOf(secrets[i]), 
                     BigInteger.valueOf(PRIMES[i][1])).intValue());
      }
      final Reply reply = send(HANDSHAKE, writer.getPayload());
      final StructureReader reader = reply.get(RESULT);
      final int count = reader.readInt();
      final byte[] newKey = new byte[count * Integer.BYTES];
      for (int i = 0; i < count; i++) {
         final int b = reader.readInt();
         final long k = BigInteger.valueOf(b).modPow(BigInteger.valueOf(secrets[i]), 
               BigInteger.valueOf(PRIMES[i][1])).longValue();
         System.arraycopy(StructureWriter.leLongToByteArray(k, Integer.BYTES), 0, newKey, 
               i * Integer.BYTES, Integer.BYTES);
      }
      key = newKey;
      return reply;
   }

   /** A short session: the connection test, a key, and a StringBuilder made from the arguments. */
   public static void main(String[] args) throws InterruptedException {
      final String first = args.length > 0 ? args[0] : "hello";
      final String second = args.length > 1 ? args[1] : " world";
      final NativeClient client = new NativeClient();
      System.out.println("task window: " + Pointer.nativeValue(client.getTaskWindow().getPointer()));
      
      final StructureReader test = client.send(100, new byte[0]).get(100);
      System.out.println("test: " + test.readBoolean() + ", " + test.readByte() + ", " + test.readChar() 
            + ", " + test.readShort() + ", " + test.readInt() + ", " + test.readLong() 
            + ", " + test.readFloat() + ", " + test.readDouble() + ", " + test.readString());
      
      final StructureReader keys = client.exchangeKey().get(RESULT);
      final StringBuilder numbers = new StringBuilder();
      for (int i = keys.readInt(); i > 0; i--) {
         numbers.append(' ').append(keys.readInt());
      }
      System.out.println("key exchange: task's numbers" + numbers + "; key " + client.key.length + " bytes");
      
      final long classId = client.call(104, StructureWriter.getNew().writeString("java/lang/StringBuilder"));
      System.out.println("class java/lang/StringBuilder: " + classId);
      final long constructorId = client.call(105, StructureWriter.getNew().writeLong(classId)
            .writeString("<init>").writeString("(Ljava/lang/String;)V"));
      System.out.println("constructor (Ljava/lang/String;)V: " + constructorId);
      final long appendId = client.call(105, StructureWriter.getNew().writeLong(classId)
            .writeString("append").writeString("(Ljava/lang/String;)Ljava/lang/StringBuilder;"));
      System.out.println("method append: " + appendId);
      final long objectId = client.call(108, StructureWriter.getNew().writeLong(constructorId)
            .writeByte((byte)10).writeString(first));
      System.out.println("new StringBuilder(\"" + first + "\"): " + objectId);
      final long appendedId = client.call(110, StructureWriter.getNew().writeLong(objectId).writeLong(appendId)
            .writeByte((byte)10).writeString(second));
      System.out.println("append(\"" + second + "\"): " + appendedId);
      final Reply text = client.send(111, StructureWriter.getNew().writeLong(appendedId).getPayload());
      System.out.println("string: " + text.get(RESULT).readString());
   }

   private long call(long code, StructureWriter payload) {
      return send(code, payload.getPayload()).get(RESULT).readLong();
   }
}
