package com.veltetro.kstream;

/**
 * Use this class to register components to be used at runtime / without the Equinox extension registry.
 */
public class KstreamRuntimeModule extends AbstractKstreamRuntimeModule {
}
