package com.veltetro.ksmile;

/**
 * Use this class to register components to be used at runtime / without the Equinox extension registry.
 */
public class KsmileRuntimeModule extends AbstractKsmileRuntimeModule {
}
