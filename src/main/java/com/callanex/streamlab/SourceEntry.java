/*
 * Holds a source's kind, label and detail. The label and detail are trimmed and null becomes an
 * empty string, but kind is stored as given.
 */
package com.callanex.streamlab;

public final class SourceEntry {
  public final String kind;
  public final String label;
  public final String detail;

  public SourceEntry(String kind, String label, String detail) {
    this.kind = kind;
    this.label = label == null ? "" : label.trim();
    this.detail = detail == null ? "" : detail.trim();
  }
}
