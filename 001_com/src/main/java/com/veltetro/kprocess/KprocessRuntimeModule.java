package com.veltetro.kprocess;

public class KprocessRuntimeModule extends AbstractKprocessRuntimeModule {
}
