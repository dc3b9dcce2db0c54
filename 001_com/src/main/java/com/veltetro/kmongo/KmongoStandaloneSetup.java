package com.veltetro.kmongo;

/**
 * Initialization support for running Xtext languages without Equinox extension registry.
 */
public class KmongoStandaloneSetup extends KmongoStandaloneSetupGenerated {

	public static void doSetup() {
		new KmongoStandaloneSetup().createInjectorAndDoEMFRegistration();
	}
}
