/*
 * Static wrappers that reset the native runtime's profile data or write it out under a file-name
 * prefix, which is empty by default.
 */
package com.oracle.rts;

public class Profile {
   
   public static void reset() {
      RTS.profileResetJNI();
   }
   
   public static void output(String fileNamePrefix) {
      RTS.profileOutputJNI(fileNamePrefix);
   }
   
   public static void output() {
      output("");
   }
   
   private Profile() { }
}
