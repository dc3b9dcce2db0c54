/*
 * doSetup creates this language's injector and performs its EMF registration for standalone use.
 */
package com.veltetro.kflow;

public class KflowStandaloneSetup extends KflowStandaloneSetupGenerated {

	public static void doSetup() {
		new KflowStandaloneSetup().createInjectorAndDoEMFRegistration();
	}
}
