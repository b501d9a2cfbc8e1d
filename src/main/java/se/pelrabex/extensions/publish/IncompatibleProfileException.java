package se.pelrabex.extensions.publish;

/**
 * Thrown when a publish service is given a profile of a type it does not
 * handle.
 */
public class IncompatibleProfileException extends PublishProfileException {

    private final String serviceType;
    private final String profileType;

    public IncompatibleProfileException(String serviceType, String profileType) {
        super("Profile of type " + profileType + " is not compatible with service of type " + serviceType);
        this.serviceType = serviceType;
        this.profileType = profileType;
    }

    /** Returns the profile type of the service. */
    public String getServiceType() {
        return serviceType;
    }

    /** Returns the type of the refused profile. */
    public String getProfileType() {
        return profileType;
    }
}
