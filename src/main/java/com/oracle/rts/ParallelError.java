/*
 * An Error that bundles a set of throwables from a parallel run. Its message and string forms list
 * every member in sorted order, while getCause and rethrowOne use whichever element the set's
 * iterator yields first.
 */
package com.oracle.rts;

import java.util.Set;
import java.util.stream.Collectors;

public class ParallelError extends Error {
   private Set<Throwable> throwables;

   ParallelError(Set<Throwable> throwables) {
      this.throwables = throwables;
   }
   @Override public Throwable getCause() {
      Throwable e;
      if (throwables.size() == 0) {
         e = null;  // Shouldn't happen, but ...
      } else {
         // Choose one and return it
         e = throwables.iterator().next();
      }
      return e;
   }

   @Override
   public String getMessage() {
      int size = throwables.size();
      // Sorting makes the joined text independent of the set's iteration order; a null message is
      // replaced by the class name, so the sort never sees null.
      String s = throwables.stream()
              .map(e -> getThrowableMessage(e))
              .sorted()
              .collect(Collectors.joining(" "));
      return "ParallelError of " + size + " " + s;

   }
   private static String getThrowableMessage(Throwable e) {
      String message =  e.getMessage();
      if (message == null) {
         message =  "null (" + e.getClass().getSimpleName() + ")"; 
      }
      return message;
}

   @Override
   public String toString() {
      int size = throwables.size();
      String s = throwables.stream()
              .map(e -> e.toString())
              .sorted()
              .collect(Collectors.joining(" "));
      return "ParallelError of " + size + " " + s;

   }

   /**
    * Does nothing on an empty set. A checked exception cannot be thrown unwrapped from here, so it
    * is wrapped in a new Error.
    */
   public void rethrowOne() {
      if (throwables.size() > 0) {
         Throwable e = throwables.iterator().next();
         if (e instanceof Error) {
            throw (Error) e;
         } else if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
         } else {
            throw new Error("Unexpected throwable " + e);
         }
      }
   }
   /**
    * With exactly one throwable the original itself is rethrown; with two or more, this aggregate
    * is thrown.
    */
   public void rethrowIfOne() {
      if (throwables.size() == 1) {
         rethrowOne();
      } else if (throwables.size() > 0) {
         throw this;
      }
   }
   public Set<Throwable> getThrowables() {
      return throwables;
      }
}
