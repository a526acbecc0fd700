package com.elveria.tsscale;

//Scale state, updated by the read thread as weight messages are parsed.

//Weight is encapsulated in a TADWeight object.

class TADScale 
{

    static String weightStr = "";

    static TADWeight weight;
    static boolean isStable = false;
    static boolean isTared = false;
    static boolean isZero = false;

    static int platform = 0;//taken from bit 5 of the message bitmask

    static double max = 30.0;
    static double division = 1.0;
    static int wholeCount = 0;
    /**
     * Digits after the point in the last weight frame. It is left unchanged when the value has no
     * point.
     */
    static int decimalCount = 0;
    static double taredValue = 0.0;

    public TADWeight getWeight() {
        return weight;
    }

    public boolean isStable() {
        return isStable;
    }

    public boolean isTared() {
        return isTared;
    }

    public boolean isZero(){
        return isZero;
    }

    public int getPlatform() {
        return platform;
    }
    public String getWeightStr(){ return weightStr;}
}
