/*
 * A data holder for the scale's parameters: every value is a plain field with a public getter and
 * a package-private setter, so code outside com.elveria.tsscale can read an instance but only this
 * package can fill it in. No setter checks or converts its value, and any field never set stays 0
 * or null.
 */
package com.elveria.tsscale;

/**
 * Parameters read from the scale by {@link JNIScale#readParameters()}.
 */
public class ScaleSettings {

    private int mode;
    /**
     * The two range limits are kept as text, unlike the other fields, so a caller gets a string
     * such as "30.0" and must parse it if it needs a number.
     */
    private String max1;
    private String max2;
    private int div1;
    private int div2;
    private int decimal;
    private int zeroTracking;
    private int initZero;
    private int semiAutoZero;

    public int getMode() {
        return mode;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    public String getMax1() {
        return max1;
    }

    void setMax1(String max1) {
        this.max1 = max1;
    }

    public String getMax2() {
        return max2;
    }

    void setMax2(String max2) {
        this.max2 = max2;
    }

    public int getDiv1() {
        return div1;
    }

    void setDiv1(int div1) {
        this.div1 = div1;
    }

    public int getDiv2() {
        return div2;
    }

    void setDiv2(int div2) {
        this.div2 = div2;
    }

    public int getDecimal() {
        return decimal;
    }

    void setDecimal(int decimal) {
        this.decimal = decimal;
    }

    public int getZeroTracking() {
        return zeroTracking;
    }

    void setZeroTracking(int zeroTracking) {
        this.zeroTracking = zeroTracking;
    }

    public int getInitZero() {
        return initZero;
    }

    void setInitZero(int initZero) {
        this.initZero = initZero;
    }

    public int getSemiAutoZero() {
        return semiAutoZero;
    }

    void setSemiAutoZero(int semiAutoZero) {
        this.semiAutoZero = semiAutoZero;
    }
}
