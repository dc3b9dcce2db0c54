package com.veltetro.kscript;

/**
 * Use this class to register components to be used at runtime / without the Equinox extension registry.
 */
public class KscriptRuntimeModule extends AbstractKscriptRuntimeModule {
}
