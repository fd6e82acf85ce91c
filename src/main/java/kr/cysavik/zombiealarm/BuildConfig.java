package kr.cysavik.zombiealarm;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
