/*
 * Shared state of the thumbnail loaders: a three-thread pool, the cache key each view target
 * currently wants, one lock per cache key, and a pause flag with its monitor. The key map and the
 * lock table are guarded by this object's monitor. The pause flag is guarded separately by
 * pauseLock.
 */
package com.fc.share.data.thumbnail;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread pool of the loaders, the key each target currently wants, one lock per key, and the
 * pause flag the loaders wait on.
 */
public class LoadExecutor {
   private final ExecutorService pool = Executors.newFixedThreadPool(3);
   /**
    * Entries are found by LoadTarget equality, meaning the same view. A later setKey for that view
    * overwrites the earlier key.
    */
   private final Map<LoadTarget, String> targetKeys = new HashMap<LoadTarget, String>();
   /**
    * A lock is created on the first request for a key, and no shown method removes one.
    */
   private final Map<String, ReentrantLock> keyLocks = new HashMap<String, ReentrantLock>();
   private final AtomicBoolean paused = new AtomicBoolean(false);
   private final Object pauseLock = new Object();

   public void execute(Runnable runnable) {
      pool.execute(runnable);
   }

   public synchronized String keyOf(LoadTarget target) {
      return targetKeys.get(target);
   }

   public synchronized void setKey(LoadTarget target, String key) {
      targetKeys.put(target, key);
   }

   public synchronized void removeKey(LoadTarget target) {
      targetKeys.remove(target);
   }

   public synchronized ReentrantLock lockFor(String key) {
      ReentrantLock lock = keyLocks.get(key);
      if (lock == null) {
         lock = new ReentrantLock();
         keyLocks.put(key, lock);
      }
      return lock;
   }

   public AtomicBoolean pauseFlag() {
      return paused;
   }

   public Object getLock() {
      return pauseLock;
   }

   public void pause() {
      paused.set(true);
   }

   /**
    * The flag is cleared and waiters are notified while holding pauseLock. A thread that checks
    * the flag and waits on the same monitor therefore sees the change.
    */
   public void resume() {
      synchronized (pauseLock) {
         paused.set(false);
         pauseLock.notifyAll();
      }
   }
}
