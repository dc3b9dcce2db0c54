package com.veltetro.kstream.scoping;

public class KstreamScopeProvider extends AbstractKstreamScopeProvider {
}
