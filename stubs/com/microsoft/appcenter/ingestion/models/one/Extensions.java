// Stand-in for AppCenter's ingestion.models.one.Extensions.
package com.microsoft.appcenter.ingestion.models.one;

public class Extensions {

    /**
     * Made here with the object; AppCenter's Extensions holds null until each is set.
     */
    private final AppExtension app = new AppExtension();
    private final UserExtension user = new UserExtension();
    private final DeviceExtension device = new DeviceExtension();

    public AppExtension getApp() {
        return app;
    }

    public UserExtension getUser() {
        return user;
    }

    public DeviceExtension getDevice() {
        return device;
    }
}
