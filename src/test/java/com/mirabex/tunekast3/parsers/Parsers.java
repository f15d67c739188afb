package com.mirabex.tunekast3.parsers;

import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** The parsers as the app gets them: from the ParserFactory of the application's injector. */
final class Parsers {
    private Parsers() {
    }

    /**
     * Goes through the application's injector, so each test gets the parser bindings the app
     * itself would use.
     */
    static <T> Parser<T> of(Class<T> model) {
        return RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication())
                .getInstance(ParserFactory.class).getParser(model);
    }
}
