package com.veltetro.relax;

/**
 * Module kinds. JConsole's extension switch matches strings, not these constants.
 */
public enum ModuleType {
    DATA,
    MONGO,
    SLICK,
    SEARCH,
    PROCESS,
    STREAM,
    DOMAIN,
    QUERY,
    SCRIPT,
    PLAY,
    VUE,
    VIEW



}
