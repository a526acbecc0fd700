/*
 * Holds a static boolean flag, false initially, shared across the package.
 */
package com.elveria.tsscale;

class CommonStatus {
    private static boolean isZeroFlag = false;

    static void setZeroStatus(boolean x) {
        isZeroFlag = x;
    }

    static boolean getIsZero() {
        return isZeroFlag;
    }
}
