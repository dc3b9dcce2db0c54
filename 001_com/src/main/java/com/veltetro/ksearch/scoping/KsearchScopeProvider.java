package com.veltetro.ksearch.scoping;

/**
 * This class contains custom scoping description.
 */
public class KsearchScopeProvider extends AbstractKsearchScopeProvider {
}
