package com.elveria.tsscale;

import com.elveria.tslog.TSLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * One parsed reading. The unit constants are grams per unit and convert a reading to grams.
 */
public class TADWeight
{
    public static double GRAM = 1.0;
    public static double KILOGRAM = 1000.0 * GRAM;
    public static double MILLIGRAM = 0.001 * GRAM;
    public static double POUND = 453.59237 * GRAM;
    public static double OUNCE = 28.34952 * GRAM;

    private final String TAG = "TADWeight";

    // private variable
    private String rawWeight;
    private double weight;
    private int whole, decimal;
    private boolean positive;
    private boolean isStable;
    private boolean validWeight;
    private double weightInGram;
    private boolean isTared, isZero;
    private double unit;


    private int DEFAULT_DIGIT_COUNT = 3;
    public static boolean crcCloseTareFlag = false;

    private String STABLE_WEIGHT = "ST";
    private String GROSS_WEIGHT = "GS";


    //create a hashtable for type string to double unit
    @SuppressWarnings("serial")
    private Hashtable<String, Double> unitTable = new Hashtable<String, Double>() {
        {
            put("kg", KILOGRAM);
            put("g", GRAM);
            put("mg", MILLIGRAM);
            put("lb", POUND);
            put("oz", OUNCE);
        }
    };

    // TADWeight constructor
    // weight string: xxx.xxx
    TADWeight(String sign, String isStable, String isTared, String weightStr, String unitStr){

        try {
            // A number that does not parse or a unit not in the table makes the reading invalid:
            // positive, isStable and isTared stay false, and getWeightString returns the raw text.
            weight = Double.parseDouble(weightStr);
            unit = unitToValue(unitStr);
            // Taken from the shared zero status at construction time, not from the weight value.
            isZero = CommonStatus.getIsZero();
            validWeight = true;
            rawWeight = weightStr;
        }catch(NumberFormatException | NullPointerException e){
            validWeight = false;
            isZero = false;
            weight = 0.0;
            unit = 0.0;
            rawWeight = weightStr;
            return;
        }

        // weight stays unsigned (getWeightString formats it after the sign); weightInGram takes
        // the sign.
        this.positive = !sign.equals("-");
        this.isStable = isStable.equals(STABLE_WEIGHT);
        // Anything other than "GS", including an empty string, counts as tared.
        this.isTared = !isTared.equals(GROSS_WEIGHT);
        weightInGram = (positive ? weight : -weight) * unit;
        // count whole and decimal digits
        String weightStrSplit[] = weightStr.split("\\.");
        try {
            // whole comes from the parsed double, so leading zeros drop; decimal comes from the
            // raw string. For "001.250", whole is 1 and decimal is 3, giving pattern "0.000" and
            // output " 1.250kg".
            whole = String.valueOf(weight).split("\\.")[0].trim().length();
            decimal = weightStrSplit[1].trim().length();
        } catch (Exception e) {
            TSLog.console(4, "Decimal Parsing Error: "+weight);
            decimal = 0;
        }

    }

    public String getWeightString(){
        String ret = "";

        if(!validWeight){

            TSLog.console(1, "Invalid Weight Received");
            ret += getRawWeight();
            return ret;
        }

        //sign
        if (positive) {
            ret += " ";//positive allows for a character to align with "-" for negative
        }else {
            ret += "-";
        }

        //decimal
        String wholeCount = "";
        for (int i = 0; i < whole; i++) {
            wholeCount += "0";
        }
        String deciCount = "";
        for (int i = 0; i < decimal; i++) {
            deciCount += "0";
        }

        TSLog.console(1, "Whole: " + whole + " Decimal: " + decimal);

        //construct string format
        String separator = ".";
        // With no decimals the pattern has no point, e.g. "000".
        if (decimal <= 0) {
            separator = "";
        }

        DecimalFormat df = new DecimalFormat(wholeCount + separator + deciCount,
                DecimalFormatSymbols.getInstance(Locale.ROOT));
        ret += df.format(weight);

        //unit
        String unitStr = valueToUnit(unit);
        if (unitStr == null) {
            unitStr = "--";
        }

        ret += unitStr;

        return ret;
    }

    public boolean isStable(){
        return isStable;
    }

    public boolean isTared(){
        return isTared;
    }

    public boolean isZero(){
        return  isZero;
    }

    public boolean isValidWeight(){
        return validWeight;
    }
    public double getWeightInGram(){
        return weightInGram;
    }

    public double getWeightInUnit(double unit){
        return weightInGram / unit;
    }

    public String getRawWeight(){return rawWeight;}

    public double unitToValue(String unitStr) {

        String lowerCaseUnit = unitStr.trim().toLowerCase();
        // The lookup is exact after trimming and lowercasing, so the read thread's "g " is grams.
        // An unknown unit gives null and a NullPointerException, which the constructor catches.
        return unitTable.get(lowerCaseUnit).doubleValue();
    }


    public double getUnit(){ return unit;}

    public String getUnitString(){
        return valueToUnit(unit);
    }

    public String valueToUnit(double value){

        for (Map.Entry<String, Double> entry : unitTable.entrySet()) {
            if (entry.getValue().doubleValue() == value) {
                return entry.getKey();

            }

        }
        return null;

     }

}
