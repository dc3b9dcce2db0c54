package com.veltetro.relax.scoping;

public class KdataScopeProvider extends AbstractKdataScopeProvider {
}
