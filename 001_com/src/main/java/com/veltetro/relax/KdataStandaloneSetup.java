package com.veltetro.relax;

/**
 * Initialization support for running Xtext languages without Equinox extension registry.
 */
public class KdataStandaloneSetup extends KdataStandaloneSetupGenerated {

	public static void doSetup() {
		new KdataStandaloneSetup().createInjectorAndDoEMFRegistration();
	}
}
