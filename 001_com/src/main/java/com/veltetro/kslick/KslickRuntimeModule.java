package com.veltetro.kslick;

/**
 * Use this class to register components to be used at runtime / without the Equinox extension registry.
 */
public class KslickRuntimeModule extends AbstractKslickRuntimeModule {
}
