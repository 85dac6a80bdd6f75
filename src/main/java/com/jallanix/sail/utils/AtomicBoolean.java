/*
 * Holds one boolean flag whose reads and writes are synchronized on the instance, so threads see
 * each other's updates.
 */
package com.jallanix.sail.utils;

public class AtomicBoolean {
  private static final String TAG = "[LXHVPN]/atomic_bool";

  private boolean mValue = false;

  public AtomicBoolean() { }

  public AtomicBoolean(boolean val) { mValue = val; }

  public synchronized void setValue(boolean value) {
    mValue = value;
  }

  public synchronized boolean getValue() {
    return mValue;
  }
}
