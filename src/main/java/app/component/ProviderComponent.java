package app.component;

/**
 * A provider component made by a provider factory.
 */
public class ProviderComponent {
}
