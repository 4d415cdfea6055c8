package com.tordenia.seagull;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.tordenia.seagull";
}
