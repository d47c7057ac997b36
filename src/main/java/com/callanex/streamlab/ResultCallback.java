/*
 * Single-method callback that receives one boolean outcome.
 */
package com.callanex.streamlab;

public interface ResultCallback { public void onResult(boolean b); }
