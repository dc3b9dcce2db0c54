/*
 * Enumerates module kinds as plain constants without fields or methods.
 */
package com.veltetro.relax;

public enum ModuleType {
    DATA,
    MONGO,
    SLICK,
    SEARCH,
    PROCESS,
    FLOW,
    STREAM,
    DOMAIN,
    QUERY,
    SCRIPT,
    PLAY,
    VUE,
    VIEW



}
