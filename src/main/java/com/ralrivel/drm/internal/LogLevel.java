package com.ralrivel.drm.internal;

/**
 * Controls the level at which logging is performed.
 * A message is logged only if its level is at or below the configured level.
 * For example a log level may be set to log only errors, so DEBUG log messages are not sent, but ERROR messages are.
 */
public enum LogLevel { OFF, ERROR, WARN, DEBUG, INFO, VERBOSE, ALL;}
