/*
 * Tracks whether the app is in the foreground and visible by counting activity lifecycle callbacks
 * in static fields, and whether the MainActivity instance is currently resumed. Foreground means
 * more resumes than pauses, and visible means more starts than stops. The static query methods
 * read these counts, so every instance of the handler shares them.
 */
package app.clock;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import jp.or.evnedor.clock.MainActivity;

public final class LifeCycleHandler implements android.app.Application.ActivityLifecycleCallbacks {

   /**
    * Running totals that are never reset; only their differences matter. Android pauses the old
    * activity before resuming the next, so a switch between two activities briefly logs foreground
    * false: after A pauses the counts are 1 resumed and 1 paused, and then B's resume makes them 2
    * against 1.
    */
   private static int pausedCount;
   private static int resumedCount;
   private static int startedCount;
   private static int stoppedCount;
   private static boolean mainActivityResumed;


   @Override
   public void onActivityCreated(Activity activity, Bundle bundle) {
   }

   @Override
   public void onActivityDestroyed(Activity activity) {
   }

   @Override
   public void onActivityPaused(Activity activity) {
      ++pausedCount;
      Log.d("LifeCycleHandler", "onpause" + activity);
      // Compared by identity, so only the instance that MainActivity.getActivity() returns at this
      // moment changes mainActivityResumed.
      if(activity == MainActivity.Companion.getActivity()) {
         Log.d("LifeCycleHandler", "MainActivity paused");
         mainActivityResumed = false;
      }

      StringBuilder message = new StringBuilder();
      message.append("application is in foreground: ");
      boolean foreground = resumedCount > pausedCount;

      message.append(foreground);
      Log.w("LifeCycleHandler", message.toString());
   }

   @Override
   public void onActivityResumed(Activity activity) {
      // Starts true because this call has just added a resume; it is lowered below only when the
      // counts say otherwise.
      boolean foreground = true;
      ++resumedCount;
      Log.d("LifeCycleHandler", "onResume" + activity);
      if(activity == MainActivity.Companion.getActivity()) {
         Log.d("LifeCycleHandler", "MainActivity resumed");
         mainActivityResumed = foreground;
      }

      StringBuilder message = new StringBuilder();
      message.append("application is in foreground: ");
      if(resumedCount <= pausedCount) {
         foreground = false;
      }

      message.append(foreground);
      Log.w("LifeCycleHandler", message.toString());
   }

   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
   }

   @Override
   public void onActivityStarted(Activity activity) {
      ++startedCount;
      StringBuilder message = new StringBuilder();
      message.append("application is visible: ");
      boolean visible = startedCount > stoppedCount;

      message.append(visible);
      Log.w("LifeCycleHandler", message.toString());
   }

   @Override
   public void onActivityStopped(Activity activity) {
      ++stoppedCount;
      StringBuilder message = new StringBuilder();
      message.append("application is visible: ");
      boolean visible = startedCount > stoppedCount;

      message.append(visible);
      Log.w("LifeCycleHandler", message.toString());
   }

      /**
       * Reflects only the callbacks received so far, so it is false before any activity has
       * resumed.
       */
      public static boolean isInForeground() {
         return resumedCount > pausedCount;
      }

      public static boolean isVisible() {
         return startedCount > stoppedCount;
      }

      public static boolean isMainActivityResumed() {
         return LifeCycleHandler.mainActivityResumed;
      }
}
