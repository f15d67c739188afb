/*
 * Holds a set of test point ids that callers edit through add and remove and query through in. The
 * in method binary-searches a sorted int array that update builds from the list. The in method
 * builds that array itself only on first use, while items is still null, so an add or remove after
 * that stays invisible to in until update runs again. Subclasses supply the group id through getId
 * and the members through createGroup, and point names are an optional lookup kept beside the ids.
 */
package com.mirabex.tunekast3.test;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class TestPointGroup {

    protected ArrayList<Integer> unsorted = new ArrayList<Integer>();
    protected int[] items;
    protected SparseArray<String> pointNames = new SparseArray<>();


    public TestPointGroup add(int testPointId) {
        unsorted.add(testPointId);
        return this;
    }

    public void putPointName(int testPointId, String name) {
        pointNames.put(testPointId, name);
    }

    public String getPointName(int testPointId, String defaultName) {
        String result = pointNames.get(testPointId);
        if (result != null) {
            return result;
        } else {
            return defaultName;
        }
    }

    public String getPointName(int testPointId) {
        String result = pointNames.get(testPointId);
        if (result != null) {
            return result;
        } else {
            return "<unknown point>";
        }
    }

    public String getName() {
        return "";
    }

    public TestPointGroup remove(int testPointId) {
        // Boxing the id selects ArrayList.remove(Object), which removes the first entry equal to
        // the id; a plain int argument would be taken as an index.
        unsorted.remove(Integer.valueOf(testPointId));
        return this;
    }

    /**
     * Пересобирает отсортированный массив точек для бинарного поиска.
     */
    public void update() {
        if (unsorted == null) {
            items = new int[0];
            return;
        }
        items = new int[unsorted.size()];
        for (int i = 0; i < unsorted.size(); i ++)
            items[i] = unsorted.get(i);

        // Sorting is what makes the binarySearch in the in method valid; an id added twice stays
        // twice in both the list and the array.
        Arrays.sort(items);
    }

    public ArrayList<Integer> getItems() {
        return unsorted;
    }

    /**
     * Проверяет на вхлждение тестовой точки в группу.
     * @param testPointId - тестовая точка.
     * @return true если тестовая точка вравна хоть одному значению группы.
     */
    public boolean in(int testPointId) {
        if (items == null) {
            update();
            if (items == null) {
                return false;
            }
        }
        boolean result = Arrays.binarySearch(items, testPointId) >= 0;
        return result;
    }

    /**
     * Добавляет наполнение для данной группы;
     */
    public abstract void createGroup();

    public abstract int getId();

}
