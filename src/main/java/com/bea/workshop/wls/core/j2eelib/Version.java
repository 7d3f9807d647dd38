package com.bea.workshop.wls.core.j2eelib;

/**
 * A dotted version such as "1.2.3", compared segment by segment as numbers; a missing segment
 * counts as 0, so "1.0" and "1" are the same version.
 */
public final class Version implements Comparable<Version> {

  private final String text;

  private final int[] segments;

  public Version(String version) {
    this.text = version.trim();
    String[] parts = text.split("\\.");
    this.segments = new int[parts.length];
    for (int i = 0; i < parts.length; i++)
      segments[i] = Integer.parseInt(parts[i]);
  }

  public int compareTo(Version other) {
    int n = Math.max(segments.length, other.segments.length);
    for (int i = 0; i < n; i++) {
      int a = i < segments.length ? segments[i] : 0;
      int b = i < other.segments.length ? other.segments[i] : 0;
      if (a != b)
        return a < b ? -1 : 1;
    }
    return 0;
  }

  @Override
  public String toString() {
    return text;
  }
}
