/*
 * Builds and parses frames for a binary command/response protocol: two header bytes, a bitmask
 * byte, a type byte, a length byte, the parameter bytes and a two-byte CRC. Each static factory
 * turns one request into parameter bytes, either a single code byte or ASCII decimal text. It then
 * calls the building constructor, which computes the CRC and keeps the finished frame in
 * rawMessage. The parsing constructor splits a received frame at fixed offsets, and isValid
 * recomputes the CRC to check it. Both paths share calcChecksum, and frames and parameters are
 * logged through TSLog.
 */
package com.elveria.tsscale;

import com.elveria.tslog.TSLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * TADMessage is a class that represents the TSCP message format and all its related methods
 * Message format:
 * HEADER    -   0xA8
 *           -   0xFF               (Command)
 *           -   0xFE               (Response)
 * Bitmask   -   xxxyyyyy
 * Type      -   Type ID
 * Length    -   No. of bytes of the Param field
 * Param     -   Param data
 * Checksum  -   2 bytes, using CRC-CCITT polynomial
 */
class TADMessage {

    //    TSCP VERSION NUMBER PACKET SPECIFICS
    public static final short CHECK_VERSION_NONE = 0;

    //    READ WEIGHT PACKET SPECIFICS
    public static final short READ_WEIGHT_CONTINUOUS = 0;
    public static final short READ_WEIGHT_STABLE_ONLY = 1;
    public static final short READ_WEIGHT_IMMEDIATELY = 2;
    public static final short READ_WEIGHT_STOP = 3;

    //    ZERO PACKET SPECIFICS
    public static final short ZERO_STABLE_ONLY = 0;
    public static final short ZERO_IMMEDIATELY = 1;
    
    //    TARE PACKET SPECIFICS
    public static final short TARE_STABLE_ONLY = 0;
    public static final short TARE_CLEAR = 1;
    public static final short TARE_IMMEDIATELY = 2;
    public static final short TARE_READ = 3;    

    //    READ PARAMETERS PACKET SPECIFICS
    public static final short READ_PARAMS = 0;

    //    SCALE SWITCH PACKET SPECIFICS
    public static final short SCALE_SWITCH_MAIN_ONLY = 0;
    public static final short SCALE_SWITCH_REMOTE_ONLY = 1;
    public static final short SCALE_SWITCH_DUAL = 2;
    
    //    CALIBRATION SWITCH PACKET SPECIFICS
    public static final short CALIBRATION_EVENT = 0;
    
    //    RANGE MODE PACKET SPECIFICS
    public static final short RANGE_MODE_SINGLE = 0;
    public static final short RANGE_MODE_DUAL_INTERVAL = 1;
    public static final short RANGE_MODE_DUAL_RANGE = 2;
    
    //    DECIMAL DIGITS PACKET SPECIFICS
    public static final short DECIMAL_0 = 0;
    public static final short DECIMAL_1 = 1;
    public static final short DECIMAL_2 = 2;
    public static final short DECIMAL_3 = 3;
    public static final short DECIMAL_4 = 4;
    
    //    DIVISION PACKET SPECIFICS
    public static final short DIVISION_2_1 = 0;
    public static final short DIVISION_2_2 = 1;
    public static final short DIVISION_2_5 = 2;
    public static final short DIVISION_2_10 = 3;
    public static final short DIVISION_2_20 = 4;
    /**
     * The second set of division codes reuses the values 0 to 4 of the first set, so a code alone
     * does not tell which set it came from.
     */
    public static final short DIVISION_1_1 = 0;
    public static final short DIVISION_1_2 = 1;
    public static final short DIVISION_1_5 = 2;
    public static final short DIVISION_1_10 = 3;
    public static final short DIVISION_1_20 = 4;
    
    //    ZERO TRACKING PACKET SPECIFICS
    public static final short ZERO_TRACKING_OFF = 0;
    public static final short ZERO_TRACKING_0_5D = 1;
    public static final short ZERO_TRACKING_1D = 2;
    public static final short ZERO_TRACKING_2D = 3;
    public static final short ZERO_TRACKING_4D = 4;
    
    //    AUTO ZERO PACKET SPECIFICS
    public static final short AUTO_ZERO_0P = 0;
    public static final short AUTO_ZERO_2P = 1;
    public static final short AUTO_ZERO_4P = 2;
    public static final short AUTO_ZERO_10P = 3;
    public static final short AUTO_ZERO_20P = 4;
    public static final short AUTO_ZERO_50P = 5;
    public static final short AUTO_ZERO_100P = 6;
    
    //    MANUAL ZERO PACKET SPECIFICS
    public static final short MANUAL_ZERO_0P = 0;
    public static final short MANUAL_ZERO_2P = 1;
    public static final short MANUAL_ZERO_4P = 2;
    public static final short MANUAL_ZERO_10P = 3;
    public static final short MANUAL_ZERO_20P = 4;
    public static final short MANUAL_ZERO_50P = 5;
    public static final short MANUAL_ZERO_100P = 6;
    
    //    CONSTANTS FOR PACKET FORMAT LOGIC
    static final int HEADER_START_INDEX = 0;
    /**
     * Frame offsets: header at 0 and 1, bitmask at 2, type at 3, length at 4, parameters from 5,
     * and the checksum right after the parameters at 5 + dataLength.
     */
    static final int BITMASK_START_INDEX = 2;
    static final int TYPE_START_INDEX = 3;
    static final int LENGTH_START_INDEX = 4;
    static final int PARAM_START_INDEX = 5;
    static final int HEADER_LENGTH = 2;
    static final int BITMASK_LENGTH = 1;
    static final int TYPE_LENGTH = 1;
    static final int LENGTH_LENGTH = 1;
    static final int CHECKSUM_LENGTH = 2;
    /**
     * 7 = 2 header + 1 bitmask + 1 type + 1 length + 2 checksum, the fixed bytes around the
     * parameters, so a whole frame is 7 + dataLength bytes long; with one parameter byte that
     * gives 8.
     */
    static final int MSG_FORMAT_LENGTH = 7;
    /**
     * Every factory in this class starts its frame with COMMAND_HEADER.
     */
    static final byte[] COMMAND_HEADER = {(byte) 0xA8, (byte) 0xFF};
    static final byte[] RESPONSE_HEADER = {(byte) 0xA8, (byte) 0xFE};

    //    CONSTANTS FOR DEFINING COMMAND / RESPONSE TYPE
    static final short TYPE_VOLTAGE = 10;	
	/**
	 * Parameter codes for the voltage request, numbered apart from TYPE_VOLTAGE, which is the type
	 * byte itself.
	 */
	public static final short VOLTAGE_STOP = 0;
	public static final short VOLTAGE_START = 1;
	public static final short VOLTAGE_READ = 2;
    static final short TYPE_TSCP_VERSION = 0;
    static final short TYPE_TSCP_FUNCTION_TYPE = 1;
    static final short TYPE_READ_WEIGHT = 2;
    static final short TYPE_ZERO = 3;
    static final short TYPE_TARE = 4;
    static final short TYPE_READ_PARAMS = 5;
    static final short TYPE_SCALE_SWITCH = 6;
    static final short TYPE_CALIBRATION_EVENT = 9;
    static final short TYPE_SET_RANGE_MODE = 51;
    static final short TYPE_SET_MAXIMUM = 52;
    static final short TYPE_SET_RANGE_1 = 53;
    static final short TYPE_SET_DECIMAL = 54;
    static final short TYPE_SET_DIV_1 = 55;
    static final short TYPE_SET_DIV_2 = 56;
    static final short TYPE_CALIBRATE_ZERO = 57;
    static final short TYPE_CALIBRATE_WEIGHT = 58;
    static final short TYPE_SET_ZERO_TRACKING = 59;
    static final short TYPE_SET_AUTO_ZERO = 60;
    static final short TYPE_SET_MANUAL_ZERO = 61;
    static final short TYPE_INTERNAL_COUNT = 64;
    static final short TYPE_PRETARE = 67;
    static final short TYPE_GRAVITY_ACCELERATION = 62;
    static final short TYPE_CRC = 74;
    public static final short CRC_CLOSE = 0;
    public static final short CRC_OPEN = 1;
    /**
     * Public mutable statics, so every TADMessage and every caller in the package sees the same
     * two values; both start false.
     */
    public static boolean crcFlag = false;
    public static boolean crcCloseFlag = false;
    static final short TYPE_IS_ZERO = 73;

    private static final int MAX_WEIGHT_DIGITS = 5;
    private static final int MAX_WEIGHT_DECIMALS = 1;
    private static final int RANGE1_WEIGHT_DIGITS = 5;
    private static final int RANGE1_WEIGHT_DECIMALS = 1;
    /**
     * calibrateWeight starts from these counts and pads towards a seven-character width: 5 digits
     * + 1 point + 1 decimal = 7.
     */
    private static final int CALIBRATE_WEIGHT_DIGITS = 5;
    private static final int CALIBRATE_WEIGHT_DECIMALS = 1;
    private static final int CALIBRATE_WEIGHT_MAX_CHAR = 7;
    
    //    TAG
    private final String TAG = "TSMessage";

    /**
     * rawMessage is the whole frame with its checksum; parameters holds exactly dataLength bytes,
     * and checksum holds the two CRC bytes.
     */
    private byte[] rawMessage;
    private byte[] header;
    private short bitmask;
    private short type;
    private short dataLength;
    private byte[] parameters;
    private byte[] checksum;

    /**
     * Parses a received frame. rawData must hold at least 7 + its own length byte bytes, otherwise
     * the copies below throw ArrayIndexOutOfBoundsException.
     */
    TADMessage(byte[] rawData){
        this.rawMessage = rawData.clone();
        this.header = new byte[HEADER_LENGTH];
        System.arraycopy(rawData, HEADER_START_INDEX, this.header, 0, HEADER_LENGTH);
        // The bitmask, type and length bytes are widened from signed bytes, so a byte of 0x80 or
        // above is stored as a negative short.
        this.bitmask = rawData[BITMASK_START_INDEX];
        this.type = rawData[TYPE_START_INDEX];
        this.dataLength = rawData[LENGTH_START_INDEX];
        // parseParameters copies out of rawMessage, so it has to run after rawMessage is set and
        // before the checksum offset is computed from dataLength.
        this.parseParameters();
        this.checksum = new byte[CHECKSUM_LENGTH];
        // The checksum is taken as received and not checked here; callers use isValid for that.
        System.arraycopy(rawData, PARAM_START_INDEX + this.dataLength, this.checksum, 0, CHECKSUM_LENGTH);
    }

    /**
     * Builds an outgoing frame from its parts. Only the low 8 bits of params.length fit in the
     * length byte, and header and params are cloned, so later changes by the caller do not reach
     * the frame.
     */
    TADMessage(byte[] header, short bitmask, short type, byte[] params){
        this.header = header.clone();
        this.bitmask = bitmask;
        this.type = type;
        this.dataLength = (short) params.length;
        this.parameters = params.clone();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] tmp;
        try{
            output.write(this.header);
            output.write((byte)this.bitmask);
            output.write((byte)this.type);
            output.write((byte)this.dataLength);
            output.write(this.parameters);
            // This snapshot is header through parameters, the exact span the CRC covers.
            tmp = output.toByteArray();
            output.close();
            TSLog.console(1, this.toHexString(tmp));
            this.checksum = calcChecksum(tmp);
            // toByteArray recomputes the CRC over the same bytes, so the appended checksum matches
            // this.checksum.
            this.rawMessage = this.toByteArray().clone();
            TSLog.console(1, this.toHexString(this.rawMessage));
        }
        catch (IOException e){
            // If a write fails, checksum and rawMessage stay null.
            TSLog.console(5, "Fail to create byte array.");
        }
    }

    /**
     * Formats each byte as two uppercase hex digits separated by single spaces, for example {0xA8,
     * 0x0F} gives "A8 0F".
     */
    static String toHexString(byte[] array){
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        // An empty array would need a char array of length -1 below, which would throw, so it
        // returns early.
        if(array.length == 0)
            return "";
        // Three chars per byte minus the trailing space: 2 bytes need 5 chars.
        char[] hexChars = new char[array.length * 3 - 1];
        for (int i = 0; i < array.length; i++) {
            int v = array[i] & 0xFF;
            hexChars[i * 3] = hexArray[v >>> 4];
            hexChars[i * 3 + 1] = hexArray[v & 0x0F];
            if(i == array.length - 1)
                break;
            hexChars[i * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021 and initial value 0, taking each byte most significant
     * bit first; the result comes out high byte first. Example: {0x80} gives 0x1021 after the
     * first bit, then shifts to 0x8108, folds to 0x1231, and ends at {0x91, 0x88}.
     */
    static byte[] calcChecksum(byte[] msg){
        byte[] checksum = new byte[CHECKSUM_LENGTH];
        short crc = 0;
        for(int i = 0; i < msg.length; i++){
            // The byte's sign extension is dropped by the short cast, so the data byte sits in the
            // top 8 bits of current.
            short current = (short) (msg[i] << 8);
            for(int j = 0; j < 8; j++){
                // A negative short means bit 15 of crc XOR the data bit is set, which decides
                // whether the polynomial is folded in.
                if((short)(crc ^ current) < 0)
                    crc = (short) ((crc << 1) ^ 0x1021);
                else
                    crc <<= 1;
                current <<= 1;
            }
        }
        // The high byte comes first, matching the order in which the checksum is written to the
        // frame.
        checksum[0] = (byte)(crc >> 8);
        checksum[1] = (byte)(crc & 0xFF);
        return checksum;
    }

    // The acknowledgement flag is bit 7, held in a byte so the result is sign-extended.
    static short getBitmask(boolean acknowledgement){
        byte bitmask = 0;
        bitmask |= (acknowledgement ? 0b1 : 0) << 7;
        // toByteArray casts back to byte, so the frame carries 0x80 for true and 0x00 for false.
        return (short) bitmask;
    }

    /**
     * Creates the TSCP version number command.
     * @param type
     * @return  the constructed TADMessage object
     */
    static TADMessage checkVersionNumberCommand(int type){
        // The int is cast to a byte, so only its low 8 bits are sent. Like most factories here it
        // sets the acknowledgement bit.
        byte[] params = {(byte) type};
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_TSCP_VERSION,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    /**
     * @param type
     * @return  the constructed TADMessage object
     */
    static TADMessage readWeightCommand(int type){
        // Unlike most factories this one passes false, so the bitmask byte is 0x00.
        byte[] params = {(byte) type};
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(false),
                TYPE_READ_WEIGHT,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    /**
     * Creates the zero command.
     * @param type
     * @return  the constructed TADMessage object
     */
    static TADMessage zeroCommand(int type){
        byte[] params = {(byte) type};
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_ZERO,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }
    
    static TADMessage crcCommand(int type){
        byte[] params = {(byte) type};
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_CRC,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }
    
    static TADMessage voltageCommand(int type){
            byte[] params = {(byte) type};
            TADMessage msg = new TADMessage(
            COMMAND_HEADER,
            getBitmask(true),
            TYPE_VOLTAGE,
            params);
            TSLog.console(2, msg.toString());
            return msg;
    }	

    /**
     * Creates the tare command.
     * @param type
     * @return  the constructed TADMessage object
     */
    static TADMessage tareCommand(int type){
        byte[] params = {(byte) type};
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_TARE,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    /**
     * Creates the read parameters command.
     * @param type
     * @return  the constructed TADMessage object
     */
    static TADMessage readParamsCommand(int type){
        byte[] params = {(byte) type};
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_READ_PARAMS,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    /**
     * Creates the scale switch command.
     * @param type
     * @return  the constructed TADMessage object
     */
    static TADMessage scaleSwitchCommand(int type){
        byte[] params = {(byte) type};
        // This factory also sends a 0x00 bitmask byte, not 0x80.
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(false),
                TYPE_SCALE_SWITCH,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    static TADMessage setRangeCommand(int type){
        byte[] params = {(byte) type};
        TADMessage msg = new TADMessage(
    		COMMAND_HEADER,
            getBitmask(true),
            TYPE_SET_RANGE_MODE,
            params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    /**
     * Sends the int as ASCII text with ".0" added, for example 150 gives the five bytes "150.0".
     * getBytes uses the platform default charset.
     */
    static TADMessage setMaximum(int num){
        String tmp = String.valueOf(num);
        TSLog.console(2, "MAX: " + tmp);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // ByteArrayOutputStream writes into memory; the catch exists only because
        // OutputStream.write declares IOException.
        try{
            output.write(tmp.getBytes());
            output.write(".".getBytes());
            output.write("0".getBytes());
        }
        catch(IOException e){
            TSLog.console(5, e.getMessage());
        }
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_SET_MAXIMUM,
                output.toByteArray());
        TSLog.console(2, msg.toString());
        return msg;
    }

    /**
     * Same encoding as setMaximum, for example 60 becomes "60.0", under a different type byte.
     */
    static TADMessage setRange1(int num){
        String tmp = String.valueOf(num);
        TSLog.console(2, "RANGE1: " + tmp);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try{
            output.write(tmp.getBytes());
            output.write(".".getBytes());
            output.write("0".getBytes());
        }
        catch(IOException e){
            TSLog.console(5, e.getMessage());
        }
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_SET_RANGE_1,
                output.toByteArray());
        TSLog.console(2, msg.toString());
        return msg;
    }

    static TADMessage setDecimalCommand(int type){
        byte[] params = {(byte) type};
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_SET_DECIMAL,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    static TADMessage setDivision1(int type){
        byte[] params = {(byte) type};
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_SET_DIV_1,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    static TADMessage setDivision2(int type){
        byte[] params = {(byte) type};
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_SET_DIV_2,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    /**
     * Sends a frame with a length of 0 and no parameter bytes, so it is exactly 7 bytes long.
     */
    static TADMessage calibrateZero(){
        byte[] params = new byte[0];
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_CALIBRATE_ZERO,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    /**
     * Encodes the weight as fixed-point ASCII aimed at CALIBRATE_WEIGHT_MAX_CHAR characters,
     * widening the longer side of the point. Example: 12.5f gives "12.5", so 2 digits and 1
     * decimal make 4 chars; the 3 missing go to the digits, giving pattern "00000.0" and
     * "00012.5". For 0.25f the 3 go to the decimals, giving "0.25000".
     */
    static TADMessage calibrateWeight(float num){
        String weight = String.valueOf(num);
        int decimalCount = CALIBRATE_WEIGHT_DECIMALS;
        int digitCount = CALIBRATE_WEIGHT_DIGITS;
        int maxChar = CALIBRATE_WEIGHT_MAX_CHAR;
        // get strings from split()
        String[] weightStrSplit = weight.split("\\.");
        try{
            // If the text has no second part after the split, the exception leaves decimalCount at
            // its default of 1 while digitCount is already updated.
            digitCount = weightStrSplit[0].length();
            decimalCount = weightStrSplit[1].length();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        int sumCount = digitCount + decimalCount + 1; // 1 for the point "."
        if(sumCount != maxChar){
            // extCount is negative when the text is longer than 7, so the wider side then loses
            // places; DecimalFormat still prints every integer digit, so the result can be longer
            // than 7.
            int extCount = maxChar - sumCount;
            if(digitCount > decimalCount)
                digitCount += extCount;
            else
                decimalCount += extCount;
        }
        String wholeCount = "";
        for(int i = 0; i < digitCount; i++){
            wholeCount += "0";
        }
        String deciCount = "";
        for (int i = 0; i < decimalCount; i++) {
            deciCount += "0";
        }
        // digitCount zeros, a point, then decimalCount zeros; these force leading and trailing
        // zeros to fill the width. The point is kept whatever the device's locale.
        DecimalFormat df = new DecimalFormat(wholeCount + "." + deciCount,
                DecimalFormatSymbols.getInstance(Locale.ROOT));
        // When decimals are cut, DecimalFormat rounds, by default half-even.
        String tmp = df.format(num);
        TSLog.console(2, "CALIBRATE WEIGHT: " + tmp);
        byte[] params = tmp.getBytes();
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_CALIBRATE_WEIGHT,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    static TADMessage setZeroTracking(int type){
        byte[] params = {(byte) type};
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_SET_ZERO_TRACKING,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    static TADMessage setAutoZeroRange(int type){
        byte[] params = {(byte) type};
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_SET_AUTO_ZERO,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    static TADMessage setManualZeroRange(int type){
        byte[] params = {(byte) type};
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_SET_MANUAL_ZERO,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    
    static TADMessage getInternalCount(){
        byte[] params = {0};
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
                getBitmask(true),
                TYPE_INTERNAL_COUNT,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }
    
    /**
     * Negative values become 0, which is sent as "0.0". Any text longer than 7 chars is replaced
     * by "0", for example 1234.567 (8 chars).
     */
    static TADMessage pretareCommand(double value){
    	if(value < 0){
    		value = 0;
    	}
       	String stringValue = String.valueOf(value);
    	if(stringValue.length() == 0 || stringValue.length() > 7){
    		stringValue = "0";
    	}
        byte[] params = stringValue.getBytes();
        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
        		getBitmask(true),
        		TYPE_PRETARE,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }
   
    /**
     * The accepted range is 9.5 to 10.0 inclusive; anything outside it is replaced by the default
     * before formatting.
     */
    static TADMessage setGravityAcceleration(double value){
    	double DEFAULT_GRAVITY = 9.794;
    	if(value < 9.5 || value > 10.0){
    		value = DEFAULT_GRAVITY;
    	}
    	// Always five decimals: 9.8 becomes "9.80000" and the fallback becomes "9.79400", seven
    	// bytes each, with a point whatever the device's locale.
    	DecimalFormat df = new DecimalFormat("0.00000", DecimalFormatSymbols.getInstance(Locale.ROOT));
    	String stringValue = df.format(value);

        byte[] params = stringValue.getBytes();

        TADMessage msg = new TADMessage(
                COMMAND_HEADER,
        		getBitmask(true),
        		TYPE_GRAVITY_ACCELERATION,
                params);
        TSLog.console(2, msg.toString());
        return msg;
    }

    /**
     * Whether the stored checksum is the CRC of the header through the parameters.
     */
    boolean isValid(){
        // Recomputes the CRC over bytes 0 to 4 + dataLength of rawMessage and compares it with the
        // stored two bytes.
        return Arrays.equals(this.checksum, calcChecksum(Arrays.copyOfRange(
                        this.rawMessage,
                        HEADER_START_INDEX,
                        PARAM_START_INDEX + this.dataLength)));
    }

    int getDataLength()
    {
        return this.dataLength;
    }

    /**
     * Returns the internal array, not a copy. A frame with no parameters returns an empty array.
     */
    byte[] getParams(){
        return this.parameters;
    }

    boolean getResponseStatus(){
        // Bit 6 of the bitmask: a clear bit gives true, so 0x80 gives true and 0x40 gives false.
        // Sign extension only affects bits above 7.
        return ((this.bitmask >> 6) & 1) == 0;
    }

    private void parseParameters(){
        // A zero length gives an empty array, as for a built frame.
        if(this.dataLength == 0){
            this.parameters = new byte[0];
            return;
        }
        this.parameters = Arrays.copyOfRange(this.rawMessage, PARAM_START_INDEX, PARAM_START_INDEX + this.dataLength);
    }

    byte[] getChecksum(){
        return this.checksum.clone();
    }

    /**
     * Rebuilds the frame from the fields and computes a fresh CRC, so for a parsed frame with a
     * bad checksum the result differs from rawMessage. Returns null if a write fails.
     */
    byte[] toByteArray(){
        byte[] result = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try{
            output.write(this.header);
            output.write((byte)this.bitmask);
            output.write((byte)this.type);
            output.write((byte)this.dataLength);
            output.write(this.parameters);
            result = output.toByteArray();
            // The CRC covers the first snapshot, which holds everything before the checksum.
            output.write(calcChecksum(result));
            result = output.toByteArray();
            output.close();
        }
        catch(IOException e){
            TSLog.console(5, "Fail to create byte array.");
        }
        return result;
    }

    /**
     * Zeroes the arrays in place without replacing them. Any array already handed out by getParams
     * therefore reads as zeros afterwards, and the arrays keep their lengths while dataLength
     * becomes 0.
     */
    void clear(){
        clearByteArray(this.rawMessage);
        clearByteArray(this.header);
        clearByteArray(this.parameters);
        clearByteArray(this.checksum);
        this.bitmask = 0;
        this.type = 0;
        this.dataLength = 0;
    }

    String toHexString(){
        return toHexString(this.rawMessage);
    }

    /**
     * Shows the type as a signed number and the parameters as hex, for example "Type: 2\nParam:
     * 00".
     */
    @Override
    public String toString(){
        String result = "";
        result += "Type: ";
        result += this.type;
        result += "\nParam: ";
        result += toHexString((this.parameters));
        return result;
    }

    private void clearByteArray(byte[] array){
        for(int i = 0 ; i < array.length; i++){
            array[i] = 0;
        }
    }

    /**
     * Runs the same bitwise CRC as calcChecksum, but only over the first len_crc bytes, and
     * returns the 16 bits as one short instead of two bytes.
     */
    private short calc_crc(byte[] msg, int len_crc){
        short crc = 0;
        for(short z = 0; z < len_crc; z++){
            short current = (short) (msg[z] << 8);
            for(short j = 0; j < 8; j++){
                if((short)(crc ^ current) < 0)
                    crc = (short) ((crc << 1) ^ 0x1021);
                else
                    crc <<= 1;
                current <<= 1;
            }
        }
        return crc;
    }
}
