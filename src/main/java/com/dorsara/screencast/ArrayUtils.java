/*
 * Linear search reporting whether an array holds a value, matching null by null and every other
 * element by equals.
 */
package com.dorsara.screencast;

class ArrayUtils {

    static <T> boolean contains(T[] collection, T object) {
        for (T item : collection) {
            if (item == null) {
                if (object == null) {
                    return true;
                }
            } else {
                if (item.equals(object)) {
                    return true;
                }
            }
        }
        return false;
    }
}
