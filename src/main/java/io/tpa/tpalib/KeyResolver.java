package io.tpa.tpalib;

/**
 * Resolves a key from the current token.
 */
final class KeyResolver {

	private TokenSource tokenSource;
	private ResourceResolver resourceResolver;
	
	KeyResolver(TokenSource tokenSource, ResourceResolver resourceResolver) {
		this.tokenSource = tokenSource;
		this.resourceResolver = resourceResolver;
	}
	
	/**
	 * Returns the key resolved from the token, or null if there is no token.
	 */
	Keys.Key resolve() {
		// With no token, null is returned and the resource resolver is never called.
		String token = tokenSource.getToken();
		if (token == null) return null;
		return resourceResolver.resolve(token);
	}
	
}
