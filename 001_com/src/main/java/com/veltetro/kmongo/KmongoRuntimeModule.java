package com.veltetro.kmongo;

import org.eclipse.xtext.scoping.IGlobalScopeProvider;

import com.veltetro.ksmile.scoping.KsmileGlobalScopeProvider;

/**
 * Use this class to register components to be used at runtime / without the Equinox extension registry.
 */
public class KmongoRuntimeModule extends AbstractKmongoRuntimeModule {

	@Override
	public Class<? extends IGlobalScopeProvider> bindIGlobalScopeProvider() {
		return KsmileGlobalScopeProvider.class;
	}
}
