package com.veltetro.ksearch;

/**
 * Initialization support for running Xtext languages without Equinox extension registry.
 */
public class KsearchStandaloneSetup extends KsearchStandaloneSetupGenerated {

	public static void doSetup() {
		new KsearchStandaloneSetup().createInjectorAndDoEMFRegistration();
	}
}
