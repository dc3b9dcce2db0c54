package com.veltetro.kscript;

/**
 * Initialization support for running Xtext languages without Equinox extension registry.
 */
public class KscriptStandaloneSetup extends KscriptStandaloneSetupGenerated {

	public static void doSetup() {
		new KscriptStandaloneSetup().createInjectorAndDoEMFRegistration();
	}
}
