/*
 * Runs named tasks once or repeatedly, either on a dedicated background-priority HandlerThread or
 * on the main looper, through a singleton built at class load. Each registration stores a
 * ScheduledTask under a unique id in its looper's map and posts it; the task reposts itself after
 * each run while its interval is positive and it is still registered. Cancelling removes the id
 * from the map and any pending post from the handler, and a second registration under a live id is
 * dropped.
 */
package org.telrirex.windbroadcasting.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BackgroundScheduler {

  private static final class ScheduledTask implements Runnable {

    public ScheduledTask(Runnable task, long intervalMillis, boolean isInMainLooper) {
      this.task = task;
      this.intervalMillis = intervalMillis;
      this.isInMainLooper = isInMainLooper;
    }

    public void setInterval(long intervalMillis) {
      this.intervalMillis = intervalMillis;
    }

    @Override
    public void run() {
      // A non-positive interval makes the task one-shot: it unregisters itself before running, so
      // the task body may register the same id again.
      if (intervalMillis <= 0) {
        if (isInMainLooper) {
          instance.mainTasks.values().remove(this);
        } else {
          instance.backgroundTasks.values().remove(this);
        }
      }
      task.run();
      // The interval is read after the run, so a setInterval call made during the run already
      // applies to this repost. A task cancelled during its run is no longer in its map and stops.
      if (intervalMillis > 0 && (isInMainLooper ? instance.mainTasks : instance.backgroundTasks).containsValue(this)) {
        if (isInMainLooper) {
          instance.mainHandler.postDelayed(this, intervalMillis);
        } else {
          instance.backgroundHandler.postDelayed(this, intervalMillis);
        }
      }
    }

    Runnable task;
    private long intervalMillis;
    private boolean isInMainLooper;
  }

  private HandlerThread thread;
  private Handler backgroundHandler;
  private Map<String, ScheduledTask> backgroundTasks;
  private Handler mainHandler;
  private Map<String, ScheduledTask> mainTasks;

  private static BackgroundScheduler instance = new BackgroundScheduler();

  private BackgroundScheduler() {
    // note the background thread priority is "background"
    thread = new HandlerThread("BackgroundScheduler", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    // getLooper waits until the thread has prepared its looper, which is why start is called
    // first.
    backgroundHandler = new Handler(thread.getLooper());
    // Tasks are added and removed from the caller's thread and from the handler threads.
    backgroundTasks = new ConcurrentHashMap<>(8);
    mainHandler = new Handler(Looper.getMainLooper());
    mainTasks = new ConcurrentHashMap<>(8);
  }

  public static void cancelBackground(String uniqueIdentifier) {
    Runnable task = instance.backgroundTasks.remove(uniqueIdentifier);
    if (task != null) {
      instance.backgroundHandler.removeCallbacks(task);
    }
  }

  /**
   * Changes the period from the next repost on; a post already pending keeps its delay. An unknown
   * id is ignored.
   */
  public static void setBackgroundInterval(String uniqueIdentifier, long intervelMillis) {
    ScheduledTask task = instance.backgroundTasks.get(uniqueIdentifier);
    if (task != null) {
      task.setInterval(intervelMillis);
    }
  }

  public static void runInBackground(String uniqueIdentifier,
                       long firstDelayedMillis, long intervelMillis, Runnable task) {

    // Duplicates are matched by id only; the new Runnable and its delays are discarded while the
    // earlier task keeps running.
    if (instance.backgroundTasks.containsKey(uniqueIdentifier)) {
      LogUtil.error("BackgroundScheduler", "run: duplicate " + uniqueIdentifier);
      return; // silently ignore/discard the duplicate request
    }

    ScheduledTask st = new ScheduledTask(task, intervelMillis, false);
    instance.backgroundTasks.put(uniqueIdentifier, st);
    if (firstDelayedMillis > 0) {
      instance.backgroundHandler.postDelayed(st, firstDelayedMillis);
    } else {
      instance.backgroundHandler.post(st);
    }
  }

  public static void cancelOnMain(String uniqueIdentifier) {
    Runnable task = instance.mainTasks.remove(uniqueIdentifier);
    if (task != null) {
      instance.mainHandler.removeCallbacks(task);
    }
  }

  public static void runOnMain(String uniqueIdentifier,
                       long firstDelayedMillis, long intervelMillis, Runnable task) {

    if (instance.mainTasks.containsKey(uniqueIdentifier)) {
      LogUtil.error("BackgroundScheduler", "run: duplicate " + uniqueIdentifier);
      return; // silently ignore/discard the duplicate request
    }

    ScheduledTask st = new ScheduledTask(task, intervelMillis, true);
    instance.mainTasks.put(uniqueIdentifier, st);
    // Example: runOnMain(id, 500, 1000, r), as used for play-state reports, runs r 500 ms after
    // the call and then every 1000 ms until cancelled; a first delay of 0 or less posts at once.
    if (firstDelayedMillis > 0) {
      instance.mainHandler.postDelayed(st, firstDelayedMillis);
    } else {
      instance.mainHandler.post(st);
    }
  }

  /**
   * Cancelling first frees the id, so the new task replaces any existing one instead of being
   * dropped as a duplicate.
   */
  public static void rescheduleInBackground(String uniqueIdentifier,
                       long firstDelayedMillis, long intervelMillis, Runnable task) {

    cancelBackground(uniqueIdentifier);
    runInBackground(uniqueIdentifier, firstDelayedMillis, intervelMillis, task);
  }
}
