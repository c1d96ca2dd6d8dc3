/*
 * Runs a hidden message-only window that hands each incoming WM_COPYDATA's code and bytes to the
 * subclass's onMessage and returns its int as the message result. run must come first and keeps
 * the calling thread: it registers a window class, creates the window, tells the callback window
 * its handle by sending code 0, then loops on GetMessage. Answers go back through
 * sendWMCopyStruct, which prefixes a random IV and AES-encrypts once communicationKey is set;
 * decryptPayload undoes that for incoming data.
 */
package com.selbelio.nativeremote;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD.ULONG_PTR;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.LRESULT;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinUser;

/**
 * The window side of a remote control task: a message-only window that hands
 * each WM_COPYDATA to {@link #onMessage(long, byte[])} and sends the answers
 * back to the native client's callback window.
 */
public abstract class WMRemoteControlTaskCallbackWnd {
   
   /**
    * PKCS5 padding fills every payload to whole 16-byte blocks, so even an empty one encrypts to
    * one block.
    */
   private static final String CIPHER = "AES/CBC/PKCS5Padding";
   private static final int IV_LENGTH = 16;
   
   private final HWND callBackWindow;
   private HWND window;
   // kept in a field, so the callback is not collected while the window lives
   private final WinUser.WindowProc windowProc = this::windowProc;
   
   /**
    * Null means payloads travel plain; once set, it is the AES key for both directions, and its
    * length must be 16, 24 or 32 bytes or the cipher init fails.
    */
   protected byte[] communicationKey = null;

   public WMRemoteControlTaskCallbackWnd(long callBackWindow) {
      this.callBackWindow = new HWND(new Pointer(callBackWindow));
   }

   public abstract int onMessage(long code, byte[] data);

   private LRESULT windowProc(HWND hwnd, int uMsg, WPARAM wParam, LPARAM lParam) {
      if (uMsg == WinUser.WM_COPYDATA) {
         // lParam points to the sender's structure, which lasts only for this call, so the bytes
         // are copied out first; a zero count gives an empty array since lpData may then be null.
         final WinUser.COPYDATASTRUCT copyData = new WinUser.COPYDATASTRUCT(new Pointer(lParam.longValue()));
         final byte[] data = copyData.cbData > 0 
               ? copyData.lpData.getByteArray(0, copyData.cbData) : new byte[0];
         return new LRESULT(onMessage(copyData.dwData.longValue(), data));
      }
      return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
   }

   public void run() {
      final User32 user32 = User32.INSTANCE;
      final WinUser.WNDCLASSEX windowClass = new WinUser.WNDCLASSEX();
      windowClass.lpfnWndProc = windowProc;
      // The callback handle in the name keeps the classes of one subclass apart when several
      // instances serve different client windows.
      windowClass.lpszClassName = getClass().getSimpleName() + "_" + Pointer.nativeValue(callBackWindow.getPointer());
      user32.RegisterClassEx(windowClass);
      
      window = user32.CreateWindowEx(0, windowClass.lpszClassName, windowClass.lpszClassName, 
            0, 0, 0, 0, 0, WinUser.HWND_MESSAGE, null, null, null);
      if (window == null) {
         throw new WMRemotingException("Cannot create the message window");
      }
      // Sent before the loop and outside sendWMCopyStruct, so it is never encrypted; wParam
      // carries the new window's handle.
      sendCopyData(0, new byte[0]);
      
      final WinUser.MSG msg = new WinUser.MSG();
      // Sent messages reach windowProc from inside GetMessage, so this thread must keep looping
      // for onMessage to run; 0 for WM_QUIT or -1 on error ends the loop.
      while (user32.GetMessage(msg, null, 0, 0) > 0) {
         user32.TranslateMessage(msg);
         user32.DispatchMessage(msg);
      }
   }

   public void sendWMCopyStruct(int code, byte[] payload) {
      if (communicationKey == null) {
         sendCopyData(code, payload);
         return;
      }
      try {
         sendCopyData(code, encrypt(communicationKey, payload));
      } catch (Exception e) {
         throw new WMRemotingException("Error encrypting data", e);
      }
   }

   /** The payload encrypted with the key, behind the random IV that it was encrypted with. */
   static byte[] encrypt(byte[] key, byte[] payload) throws GeneralSecurityException {
      final byte[] iv = new byte[IV_LENGTH];
      new SecureRandom().nextBytes(iv);
      final Cipher cipher = Cipher.getInstance(CIPHER);
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      final byte[] encrypted = cipher.doFinal(payload);
      // IV first, ciphertext after: a 5-byte payload pads to 16, giving 32 bytes in all.
      final byte[] data = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
      System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
      return data;
   }

   /** A WM_COPYDATA structure in native memory that carries the data. */
   static WinUser.COPYDATASTRUCT copyDataOf(long code, byte[] data) {
      final WinUser.COPYDATASTRUCT copyData = new WinUser.COPYDATASTRUCT();
      copyData.dwData = new ULONG_PTR(code);
      copyData.cbData = data.length;
      if (data.length > 0) {
         // JNA frees Memory once it is collected, and after return only the structure's lpData
         // field holds it, so callers must keep the structure until SendMessage returns.
         final Memory memory = new Memory(data.length);
         memory.write(0, data, 0, data.length);
         copyData.lpData = memory;
      }
      copyData.write();
      return copyData;
   }

   private void sendCopyData(long code, byte[] data) {
      final WinUser.COPYDATASTRUCT copyData = copyDataOf(code, data);
      // window is null until run creates it, so this may only be called after run.
      User32.INSTANCE.SendMessage(callBackWindow, WinUser.WM_COPYDATA, 
            new WPARAM(Pointer.nativeValue(window.getPointer())), 
            new LPARAM(Pointer.nativeValue(copyData.getPointer())));
   }

   protected byte[] decryptPayload(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, 
         NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, 
         InvalidAlgorithmParameterException {
      return communicationKey == null ? data : decrypt(communicationKey, data);
   }

   /** The reverse of {@link #encrypt(byte[], byte[])}. */
   static byte[] decrypt(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, 
         NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, 
         InvalidAlgorithmParameterException {
      final Cipher cipher = Cipher.getInstance(CIPHER);
      // Data shorter than 16 bytes makes IvParameterSpec throw IllegalArgumentException; a wrong
      // key or altered bytes usually ends in BadPaddingException.
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
      return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
   }
}
