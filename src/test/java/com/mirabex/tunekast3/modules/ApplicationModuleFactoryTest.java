package com.mirabex.tunekast3.modules;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import roboguice.RoboGuice;

/** The modules Application.onCreate attaches from the config keys, through the app's module factory. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationModuleFactoryTest {

    /** supportFlurry=true with no flurryApiKey: the Flurry SDK refuses to start. */
    public static class FlurryWithoutKey extends StationConfigApplication {
        @Override
        protected String[] keys() {
            return new String[] {"supportFlurry", "true", "flurryApiKey", ""};
        }
    }

    private ApplicationModuleFactory factory() {
        // This is the base injector that StationConfigApplication and onCreate use, so the factory
        // holds the modules onCreate attached.
        return RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(ApplicationModuleFactory.class);
    }

    @Test
    public void configKeysChooseTheModules() {
        ApplicationModuleFactory factory = factory();
        // Disabled and unknown names all resolve to this one instance, so assertSame checks
        // identity.
        ApplicationModule empty = factory.getModule(ApplicationModule.MODULE_EMPTY);
        // the shipped config turns on comScore, Nielsen and the ad id provider, and leaves the others off
        assertTrue(factory.getModule("ComScore") instanceof ComScoreModule);
        assertTrue(factory.getModule("Nielsen") instanceof NielsenModule);
        assertTrue(factory.getModule("AdIdProvider") instanceof AdIdProviderModule);
        for (String off : new String[] {"Flurry", "Omniture", "OneSignal", "Gigya", "Testing", "AmazonS3"}) {
            // The module name is the failure message, so a failure shows which one was on.
            assertSame(off, empty, factory.getModule(off));
        }
        // An unknown name is accepted without error, and it still resolves to the empty module.
        factory.addModule("NoSuchSdk");
        assertSame(empty, factory.getModule("NoSuchSdk"));
    }

    @Test
    @Config(application = FlurryWithoutKey.class)
    public void aModuleThatFailsToStartIsDropped() {
        ApplicationModuleFactory factory = factory();
        // The failed Flurry module is replaced by the shared empty module.
        assertSame(factory.getModule(ApplicationModule.MODULE_EMPTY), factory.getModule("Flurry"));
    }
}
