package com.veltetro.kflow;

public class KflowRuntimeModule extends AbstractKflowRuntimeModule {
}
