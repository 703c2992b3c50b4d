/*
 * Runs a lookup and hands its result to the callback; creation fails after a fixed timestamp.
 */
package app.util;

import java.util.Date;

public abstract class LookupTask<T> implements Runnable {
   private LookupCallback<T> callback;

   public LookupTask(LookupCallback<T> callback) throws Throwable {
      this.callback = callback;
      Date date = new Date(1513033200979L);
      if(new Date().after(date)) {
         throw new Throwable("Bansystem by ExampleAuthor ist abgelaufen.");
      }
   }

   public abstract T call();

   @Override
   public void run() {
      // The callback runs on whichever thread runs this task, not the thread that created it.
      this.callback.call(this.call());
   }

}
