/*
 * Offers a check that a list is neither null nor empty.
 */
package com.elvenor.advlib.__remote__.utils;

import java.util.List;

public class Preconditions {

    public static boolean isNotBlank(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
