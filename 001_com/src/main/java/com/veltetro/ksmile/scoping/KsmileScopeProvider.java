package com.veltetro.ksmile.scoping;

public class KsmileScopeProvider extends AbstractKsmileScopeProvider {
}
