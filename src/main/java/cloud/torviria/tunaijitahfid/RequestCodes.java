/*
 * Process-wide counter whose first code is 1; AtomicInteger keeps codes distinct across threads,
 * and the count starts again in each new process.
 */
package cloud.torviria.tunaijitahfid;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so intents that differ only in
 * their extras do not replace each other.
 */
public class RequestCodes {
  private static final AtomicInteger last = new AtomicInteger();

  public static int nextRequestCode() {
    return last.incrementAndGet();
  }
}
