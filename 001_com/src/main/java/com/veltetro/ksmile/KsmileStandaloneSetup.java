package com.veltetro.ksmile;

/**
 * Initialization support for running Xtext languages without Equinox extension registry.
 */
public class KsmileStandaloneSetup extends KsmileStandaloneSetupGenerated {

	public static void doSetup() {
		new KsmileStandaloneSetup().createInjectorAndDoEMFRegistration();
	}
}
