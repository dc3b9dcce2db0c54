package com.veltetro.relax;

/**
 * Use this class to register components to be used at runtime / without the Equinox extension registry.
 */
public class KdataRuntimeModule extends AbstractKdataRuntimeModule {
}
