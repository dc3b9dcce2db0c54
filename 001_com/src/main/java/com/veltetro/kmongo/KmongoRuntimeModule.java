package com.veltetro.kmongo;

/**
 * Use this class to register components to be used at runtime / without the Equinox extension registry.
 */
public class KmongoRuntimeModule extends AbstractKmongoRuntimeModule {
}
