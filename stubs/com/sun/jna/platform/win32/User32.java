/*
 * Stand-in for Windows' user32, which this machine lacks: it replaces JNA's
 * binding of it for runs and tests here (stubs/ is compiled with the tests
 * only). Only the members that the project and the stand-in client call, with
 * JNA's signatures. Windows live in this process: SendMessage calls the target
 * window's procedure directly, and GetMessage blocks.
 */
package com.sun.jna.platform.win32;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef.ATOM;
import com.sun.jna.platform.win32.WinDef.HINSTANCE;
import com.sun.jna.platform.win32.WinDef.HMENU;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.LPVOID;
import com.sun.jna.platform.win32.WinDef.LRESULT;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinUser.MSG;
import com.sun.jna.platform.win32.WinUser.WNDCLASSEX;
import com.sun.jna.platform.win32.WinUser.WindowProc;

public interface User32 {

   User32 INSTANCE = new InProcessWindows();

   ATOM RegisterClassEx(WNDCLASSEX lpwcx);

   HWND CreateWindowEx(int dwExStyle, String lpClassName, String lpWindowName, int dwStyle, 
         int x, int y, int nWidth, int nHeight, HWND hWndParent, HMENU hMenu, HINSTANCE hInstance, LPVOID lpParam);

   LRESULT SendMessage(HWND hWnd, int msg, WPARAM wParam, LPARAM lParam);

   LRESULT DefWindowProc(HWND hWnd, int msg, WPARAM wParam, LPARAM lParam);

   int GetMessage(MSG lpMsg, HWND hWnd, int wMsgFilterMin, int wMsgFilterMax);

   boolean TranslateMessage(MSG lpMsg);

   LRESULT DispatchMessage(MSG lpMsg);

   final class InProcessWindows implements User32 {
      
      private final Map<String, WindowProc> classes = new ConcurrentHashMap<>();
      private final Map<Long, WindowProc> windows = new ConcurrentHashMap<>();
      private final AtomicLong lastHandle = new AtomicLong(0x10000);
      private final AtomicLong lastAtom = new AtomicLong();

      @Override
      public ATOM RegisterClassEx(WNDCLASSEX lpwcx) {
         // A name registered twice gives null here, where Windows fails with a zero atom.
         if (classes.putIfAbsent(lpwcx.lpszClassName, (WindowProc)lpwcx.lpfnWndProc) != null) {
            return null;
         }
         return new ATOM(lastAtom.incrementAndGet());
      }

      @Override
      public HWND CreateWindowEx(int dwExStyle, String lpClassName, String lpWindowName, int dwStyle, 
            int x, int y, int nWidth, int nHeight, HWND hWndParent, HMENU hMenu, HINSTANCE hInstance, LPVOID lpParam) {
         final WindowProc windowProc = classes.get(lpClassName);
         if (windowProc == null) {
            return null;
         }
         final long handle = lastHandle.incrementAndGet();
         windows.put(handle, windowProc);
         return new HWND(new Pointer(handle));
      }

      @Override
      public LRESULT SendMessage(HWND hWnd, int msg, WPARAM wParam, LPARAM lParam) {
         final WindowProc windowProc = hWnd == null ? null : windows.get(Pointer.nativeValue(hWnd.getPointer()));
         // Runs the target's procedure at once on the caller's thread; for a window of another
         // thread Windows runs it on that thread, inside its message loop.
         return windowProc == null ? new LRESULT(0) : windowProc.callback(hWnd, msg, wParam, lParam);
      }

      @Override
      public LRESULT DefWindowProc(HWND hWnd, int msg, WPARAM wParam, LPARAM lParam) {
         // Returns 0 for every message, without Windows' default handling.
         return new LRESULT(0);
      }

      @Override
      public int GetMessage(MSG lpMsg, HWND hWnd, int wMsgFilterMin, int wMsgFilterMax) {
         // nothing is ever posted here: wait until the thread is interrupted, then quit
         try {
            // lpMsg is never filled; in Windows GetMessage returns with each message it retrieves.
            Thread.sleep(Long.MAX_VALUE);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
         return 0;
      }

      @Override
      public boolean TranslateMessage(MSG lpMsg) {
         return false;
      }

      @Override
      public LRESULT DispatchMessage(MSG lpMsg) {
         return SendMessage(lpMsg.hWnd, lpMsg.message, lpMsg.wParam, lpMsg.lParam);
      }
   }
}
