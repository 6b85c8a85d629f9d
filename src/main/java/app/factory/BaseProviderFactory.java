/*
 * Subclasses decide which ProviderComponent each createProvider call returns.
 */
package app.factory;

import app.component.ProviderComponent;

/**
 * Creates provider components.
 */
public abstract class BaseProviderFactory {
    public abstract ProviderComponent createProvider();
}
