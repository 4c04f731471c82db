/*
 * Times one run of ResolveBenchmark.timeRetrieval on the launcher's listener and prints the
 * elapsed milliseconds to standard output.
 */
package app.obrerio.ui;

import app.view.Launcher;
import app.query.ResolveBenchmark;

class ResolveAllTask implements Runnable {
   private final GrepResultsPanel owner;

   public void run() {
      long millis = System.currentTimeMillis();
      ResolveBenchmark.timeRetrieval(Launcher.getListener(), false);
      System.out.println("resolving all in all cuis took: " + (System.currentTimeMillis() - millis));
   }

   ResolveAllTask(GrepResultsPanel owner) {
      this.owner = owner;
      attachOwner(owner);
   }

   private final void attachOwner(GrepResultsPanel owner) {
   }
}
