package com.veltetro.kslick;

/**
 * Initialization support for running Xtext languages without Equinox extension registry.
 */
public class KslickStandaloneSetup extends KslickStandaloneSetupGenerated {

	public static void doSetup() {
		new KslickStandaloneSetup().createInjectorAndDoEMFRegistration();
	}
}
