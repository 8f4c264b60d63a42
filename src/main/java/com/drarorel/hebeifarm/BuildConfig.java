package com.drarorel.hebeifarm;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
