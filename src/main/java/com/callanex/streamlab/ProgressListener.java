/*
 * Callback reporting progress as bytes done out of a total.
 */
package com.callanex.streamlab;

public interface ProgressListener {
  public void onProgress(long doneBytes, long totalBytes);
}
