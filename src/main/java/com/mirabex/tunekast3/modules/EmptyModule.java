/*
 * Fallback module returned by the factory; it inherits every no-op hook.
 */
package com.mirabex.tunekast3.modules;

public class EmptyModule extends ApplicationModule {

    public EmptyModule() {
        super();
    }


    @Override
    public String getName(){
        return MODULE_EMPTY;
    }

}
