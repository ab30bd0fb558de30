/*
 * Keeps one referer string in a static field that AnalyticsTracker reads and replaces for each
 * page view.
 */
package app.clock;

public final class RefererHolder {

   private static String referer = "";

   public static final String getReferer() {
      return referer;
   }

   public static final void setReferer(String value) {
      referer = value;
   }
}
