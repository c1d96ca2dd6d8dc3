/*
 * Unchecked exception for failures of the window messaging, with an optional cause.
 */
package com.selbelio.nativeremote;

public class WMRemotingException extends RuntimeException {
   
   private static final long serialVersionUID = 1L;

   public WMRemotingException(String message) {
      super(message);
   }

   public WMRemotingException(String message, Throwable cause) {
      super(message, cause);
   }
}
