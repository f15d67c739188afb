/*
 * Registry that maps module names to class names and lazily creates one shared instance per name.
 * addModule records the class name for a known name. getModule then loads and instantiates that
 * class by reflection on first request and caches the result. Every failure path falls back to the
 * single shared EmptyModule. getModule never calls initialize, so a new instance stays
 * unconfigured until something calls it with that module's parameters.
 */
package com.mirabex.tunekast3.modules;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * There are several in-app modules that can be "attached" to application as plug-in (analytics, ads, etc)
 */
@Singleton
public class ApplicationModuleFactory {

    /**
     * Instance cache keyed by module name; once a name is here, getModule returns this entry
     * without consulting moduleClasses.
     */
    private HashMap<String, ApplicationModule> modules = new HashMap<String, ApplicationModule>();
    /**
     * Maps a name to a fully qualified class name; filled by addModule and read only on a cache
     * miss.
     */
    private HashMap<String, String> moduleClasses = new HashMap<String, String>();
    private ApplicationModule emptyModule;

    @Inject
    public ApplicationModuleFactory() {
        this.emptyModule = new EmptyModule();
        this.modules.put(ApplicationModule.MODULE_EMPTY, this.emptyModule);
        // Empty is registered both as an instance and as a class name, so getModule("Empty") hits
        // the cache directly.
        this.moduleClasses.put(ApplicationModule.MODULE_EMPTY, ApplicationModule.class.getPackage().getName() + ".EmptyModule");
    }


    /**
     * Can be used for connecting SDK for specific library
     *
     * @param name of (affiliate)library
     */
    public void addModule(String name) {
        // Only the listed names are accepted; for example, "ComScore" maps to
        // com.mirabex.tunekast3.modules.ComScoreModule. Adding a name does not replace an instance
        // already cached in modules.
        String packageName = ApplicationModule.class.getPackage().getName();
        // Null or empty names are ignored without a warning.
        if (!TextUtils.isEmpty(name)) {
            if (ApplicationModule.MODULE_COM_SCORE.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_COM_SCORE, packageName + ".ComScoreModule");
            } else if (ApplicationModule.MODULE_OMNITURE.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_OMNITURE, packageName + ".OmnitureModule");
            } else if (ApplicationModule.MODULE_TESTING.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_TESTING, packageName + ".TestingModule");
            } else if (ApplicationModule.MODULE_NIELSEN.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_NIELSEN, packageName + ".NielsenModule");
            } else if (ApplicationModule.MODULE_ADID_PROVIVER.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_ADID_PROVIVER, packageName + ".AdIdProviderModule");
            } else if (ApplicationModule.MODULE_ONE_SIGNAL.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_ONE_SIGNAL, packageName + ".OneSignalModule");
            } else if (ApplicationModule.MODULE_FLURRY.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_FLURRY, packageName + ".FlurryModule");
            } else if (ApplicationModule.MODULE_GIGYA.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_GIGYA, packageName + ".GigyaModule");
            } else if (ApplicationModule.MODULE_AMAZON_S3.equals(name)) {
                moduleClasses.put(ApplicationModule.MODULE_AMAZON_S3, packageName + ".AmazonS3Module");
            } else {
                LogFactory.get().w(ApplicationModuleFactory.class, "Can`t add module: Unknown name =" + name);
            }
        }
    }

    /**
     * Can be used for disabling SDK for specific library
     *
     * @param name of (affiliate)library
     */
    public void removeModule(String name) {
        // Clears both the cached instance and the class name; the warning fires only when no class
        // name was registered. Helpers that already hold the instance keep using it.
        modules.remove(name);
        String module = moduleClasses.remove(name);
        if (module == null) {
            LogFactory.get().w(ApplicationModuleFactory.class, "Can`t remove module: " + name + ", module not found.");
        }
    }

    private Class<? extends ApplicationModule> getModuleClass(String moduleClass) {
        // The raw Class is returned unchecked. A class that is not an ApplicationModule surfaces
        // as a ClassCastException at newInstance, which getModule catches and replaces with
        // EmptyModule.
        Class clazz = null;
        try {
            clazz = Class.forName(moduleClass);
        } catch (Exception e) {
            LogFactory.get().w(ApplicationModuleFactory.class, "can`t find class `" + moduleClass + "`, use default - EmptyModule");
            clazz = EmptyModule.class;
        }
        return clazz;
    }

    public ApplicationModule getModule(String moduleName) {
        ApplicationModule module = modules.get(moduleName);
        if (module == null) {
            String moduleClass = moduleClasses.get(moduleName);
            // An unregistered name yields the shared emptyModule, which is then cached under that
            // name too.
            if (TextUtils.isEmpty(moduleClass)) {
                module = emptyModule;
            } else {
                Class<? extends ApplicationModule> moduleCls = getModuleClass(moduleClass);
                if (moduleCls == null || EmptyModule.class.equals(moduleCls)) {
                    module = emptyModule;
                } else {
                    try {
                        // Needs a public no-argument constructor; any Throwable here falls back to
                        // EmptyModule.
                        module = moduleCls.newInstance();
                    } catch (Throwable e) {
                        LogFactory.get().e(ApplicationModuleFactory.class, "Problems while create new module. Name=" + moduleName + ", class=" + moduleClass + ", error: " + e.toString());
                        module = emptyModule;
                    }

                }
            }
            if (module == null) {
                module = emptyModule;
            }
            // The fallback is cached as well, so addModule must come before the first getModule
            // for a name, or removeModule must clear it.
            modules.put(moduleName, module);
        }
        return module;
    }

    public String listModuleNames() {
        StringBuilder sb = new StringBuilder("");
        for (Map.Entry<String, ApplicationModule> entry : modules.entrySet()) {
            // Example output: "{Empty : EmptyModule}, {ComScore : ComScoreModule}, " with a
            // trailing separator; HashMap order is unspecified.
            sb.append("{" + entry.getKey() + " : " + entry.getValue().getClass().getSimpleName() + "}, ");
        }
        return sb.toString();
    }
}
