/* Stand-in for the RuStore SDK (no registry serves it): whether the user is signed in to the store. */
package ru.rustore.sdk.billingclient.model.user;

public class UserAuthorizationStatus {
    private final boolean authorized;

    public UserAuthorizationStatus(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean getAuthorized() {
        return authorized;
    }
}
