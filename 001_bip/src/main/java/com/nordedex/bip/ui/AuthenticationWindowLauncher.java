/*
 * Declares two launch-decision methods and a login-window launcher that takes a Void callback.
 */
package com.nordedex.bip.ui;

import java.util.function.Consumer;

public interface AuthenticationWindowLauncher {
    void makeUpdateMetadataWindowLaunchDecision();

    void makeEntityRegistrationWindowLaunchDecision();

    void launchLoginWindow(Consumer<Void> action);
}
