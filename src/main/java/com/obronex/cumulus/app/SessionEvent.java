package com.obronex.cumulus.app;

/**
 * App session events, each with a readable description.
 */
public enum SessionEvent {
    
    /**
     * A demo mode started.
     */
    DEMO_STARTED("Demo mode started"),
    
    /**
     * A demo mode ended.
     */
    DEMO_ENDED("Demo mode ended"),
    
    /**
     * The app was accessed from a mobile network.
     */
    ACCESS_FROM_MOBILE("Accessed from mobile network");
    
    /**
     * Holds the same text that getDescription returns.
     */
    public final String description;
    
    /**
     * @return A readable description of the event.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Each constant supplies its own readable description.
     */
    SessionEvent(String description) {
        this.description = description;
    }
}
