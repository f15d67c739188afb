package com.mirabex.tunekast3.test;

import android.util.SparseArray;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Коллекция групп тестовых точек. Группы тестовых точек - способ
 * динамически группировать тестовые точки. Такой подход позволяет
 * как бы разложить все тестовые точки по полочкам. Это дает много
 * возможностей.
 * 1) Упрощает чтение кода. Если встречаем в коде тестовую точку,
 * то к какой группе она отнсится становится очевидно. Можно сразу
 * посмотреть описание группы тестовых точек. Таким образом становт-
 * ся понятней и читабельней тестовые точки - есть уверенность,
 * что последующий расширитель спрет написанное туда куда нужно.
 * 2) Упрощаются многие действия. Например становится возможным
 * указать что тестовая точка находится не в нескольких группах,
 * а только в одной из них.
 * 3) Появляется возможность в динамике проверить к какой группе
 * относится текущая тестовая точка. Это очень сильно влияет
 * на динамические особенности интерфейса. Например появляется
 * возможность поменять наполение линии статусов в интерфейсе при
 * появлении каких-то тестовых точек. Такой функционал может выручить
 * когда работает много тестеров (тестирование распределено по домену)
 * и возможно они будут переклбючаться между сценариями. При такой
 * возможности они не будут мешать друг другу и не нужно будет о
 * каких-то вещах договариваться или слушать чатиков.
 *
 *  Внимание, внутреннюю структуру данных группы не мотреть!
 *  Она может быть изменена.
 *
 */
@Singleton
public class TestPointGroups {

    /**
     * Коллекция групп тестовых точек.
     */
    private SparseArray<TestPointGroup> groups;

    
    /**
     * Singleton, so one injector shares one collection of groups.
     */
    @Inject
    public TestPointGroups() {
        groups = new SparseArray<TestPointGroup>();
    }

    /**
     * Добавляет группу тестовых точек.
     * @param group - группа
     */
    public void add(TestPointGroup group) {
        // The key is getId() at insertion time; a group whose id is already present replaces the
        // earlier one. createGroup() is not called here.
        groups.append(group.getId(), group);
    }

    /**
     * Удаляет группу тестовых точек.
     * @param groupId - group Id
     */
    public void remove(int groupId) {
        groups.remove(groupId);
    }

    /**
     * Возвращает группу тестовых точек.
     * @param groupId - group Id
     */
    public TestPointGroup get(int groupId) {
        // Returns null for an unknown id.
        return groups.get(groupId);
    }

    /**
     * Проверяет что тестовая точка находится в группе.
     * @param groupId - group Id
     */
    public boolean in(int groupId, int testPointId) {
        // An unknown group id gives false, never an exception.
        TestPointGroup group = get(groupId);
        if (group != null) {
            return group.in(testPointId);
        } else {
            return false;
        }
    }


    /**
     * GroupsIds для всех групп.
     *  Идентификаторы групп. Могут быть только положительными.
     *  Переопределение идентификаторов гарантировано не будет.
     */
    public static class GroupIds {
        /**
         * 0 means no group; real group ids are positive and, per the note above, never reassigned.
         */
        public static final int NO_GROUP_ID = 0;       // No group ID
        public static final int INTERSTITIALS = 1;     // Прохождение рекламных объявлений
        public static final int PLAYLIST = 2;
    }

}
