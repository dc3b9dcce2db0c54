package com.veltetro.kscript.scoping;

/**
 * This class contains custom scoping description.
 */
public class KscriptScopeProvider extends AbstractKscriptScopeProvider {
}
