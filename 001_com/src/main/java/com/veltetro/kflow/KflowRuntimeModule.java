/*
 * Guice runtime bindings for this language: global scoping uses the shared Ksmile provider instead
 * of the inherited default.
 */
package com.veltetro.kflow;

import org.eclipse.xtext.scoping.IGlobalScopeProvider;

import com.veltetro.ksmile.scoping.KsmileGlobalScopeProvider;

public class KflowRuntimeModule extends AbstractKflowRuntimeModule {

	@Override
	public Class<? extends IGlobalScopeProvider> bindIGlobalScopeProvider() {
		return KsmileGlobalScopeProvider.class;
	}
}
