/*
 * Forwards emptiness checks to DataHandler.isEmpty, so its rules decide the result.
 */
package com.mc.utils;

import com.mc.common.DataHandler;

public class EmptyUtils {

    public static boolean isEmpty(Object value) {
        return DataHandler.isEmpty(value);
    }
}
