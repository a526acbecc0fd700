package com.elveria.tsscale;

/**
 * TADCallback provide call back method(s).
 */
public interface TADCallback {

    /**
     * Callback method to return weight.
     * @param weight    the weight
     * @param isStable  indicate if the weight is stable
     * @param isTared   indicate if the weight is tared
     * @param isZero    indicate if the weight is zero
     */
    public void onWeightUpdate(TADWeight weight, boolean isStable, boolean isTared, boolean isZero);

    /**
     * Takes no arguments; implementers learn only that the event happened, with no weight value.
     */
    public void onQuickStable();
    
    /**
     * Also carries no arguments.
     */
    public void onCalibrationSwitchEvent();

    /**
     * @param voltage the reported voltage
     */
    public void onVoltageUpdate(int voltage);
}
