/*
 * Describes a pluggable test. Callers configure it through a configuration object or a view built
 * for an activity, start and stop it, and feed it test point ids with arbitrary objects through
 * prepareTestData and executeTest. getStatus reports one of the TesterStatus values.
 */
package com.mirabex.tunekast3.test;

import android.app.Activity;
import android.view.View;

import com.axhive.utils.RunnableWithParams;

public interface Tester {
    void setListener(RunnableWithParams<Tester> listener);
    int getStatus();
    String getResult();
    Object getConfiguration();
    void setConfiguration(Object configuration);
    String getName();
    String getDescription();
    View createConfigurationView(Activity activity, Runnable readyListener);
    void startTest();
    void stopTest();
    Object prepareTestData(int testPointId, Object sender, Object... objects);
    void executeTest(int testPointId, Object... objects);

    class TesterStatus {
        /**
         * Не стартовали
         */
        public static final int NOT_STARTED = 0;
        /**
         * Выполняем тест
         */
        public static final int EXECUTE = 1;

        /**
         * Тест заявершился удачно
         */
        public static final int SUCCESSFUL = 2;

        /**
         * Тест заваился
         */
        public static final int FAIL = 3;

        /**
         * Any value other than the four constants, such as -1 or 4, yields "unknown".
         */
        public static String toString(int status) {
            switch (status) {
                case TesterStatus.NOT_STARTED:
                    return "not started";
                case TesterStatus.FAIL:
                    return "fail";
                case TesterStatus.EXECUTE:
                    return "executing";
                case TesterStatus.SUCCESSFUL:
                    return "successful";
            }
            return "unknown";
        }

        public static boolean canContinue(int status) {
            // True before and during a run, and false once a run ends with SUCCESSFUL or FAIL or
            // for an unknown value such as 4.
            return status == EXECUTE || status == NOT_STARTED;
        }
    }
}
