package com.nordedex.bip.config;

import com.google.inject.Guice;
import com.google.inject.Injector;

import lombok.experimental.UtilityClass;

/**
 * Holds the Guice injector used to build the plugin's objects.
 */
@UtilityClass
public final class InjectorHolder {

    private static Injector injector;

    public static void initializeInjector(){
        injector = Guice.createInjector(new GuiceConfig());
    }

    /**
     * Returns null until initializeInjector has run. Calling initializeInjector again replaces the
     * injector.
     */
    public static Injector get() {
        return injector;
    }
}
