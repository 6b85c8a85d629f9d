package app.provider;

import app.component.ProviderComponent;
import app.factory.BaseProviderFactory;

/**
 * Each call returns a new ProviderComponent; no instance is shared between callers.
 */
public class ProviderFactory extends BaseProviderFactory {
    @Override
    public ProviderComponent createProvider() {
        return new ProviderComponent();
    }
}
