/*
 * Holds shared values for reaching the PC: download locations for version data and instructions,
 * the Bluetooth service UUID, the multicast group and ports, and the integer codes sent between
 * phone and PC. A_ codes are sent by the Android side and P_ codes by the PC side.
 */
package de.mivivan;

import java.util.UUID;

/**
 * <p>
 * This class should be used to store constants.
 *
 */
public class Constant {

    public static final String VERSION_URL = "https://downloads.example/PowerPoint%20Remote/Version/version.properties";
    public static final String INSTRUCTION_BASE_URL = "https://downloads.example/PowerPoint%20Remote/Instruction/";
    public static final String MANUAL_PRESENTATION = "Manual.pptx";

    /**
     * The two longs become the most and least significant 64 bits of the UUID; both ends of a
     * Bluetooth connection must use the same UUID to find each other.
     */
    public static final UUID SHARED_UUID = new UUID(547895135L, 9654144587623L);
    public static final String MULTI_CAST_IP = "239.2.5.6";
    public static final int DEFAULT_PORT = 53819;
    public static final int START_PORT = 52754;
    /**
     * Five consecutive ports, 57033 through 57037.
     */
    public static final int[] ECHO_PORTS = new int[]{57033, 57034, 57035, 57036, 57037};

    public static final String PC_APP_VERSION = "4.3.0";

    public static final int DO_NOTHING = 0;

    /**
     * Android instructions.
     */
    public static final int A_TIME_GAPS = 1000;
    /**
     * Every code in this class is a distinct value, including SUCCESS and FILE_NOT_FOUND, so no
     * value stands for two meanings; a new code must avoid all existing values.
     */
    public static final int A_CANCEL = 2463;
    public static final int A_SCREEN_SIZE = 9471;
    @Deprecated
    public static final int A_CLOSE_CONNECTION = 1296;
    /**
     * From 1123 to 1133 every value is taken, by A_RETRIEVE_FULL_IMAGE, these codes and the file
     * codes below.
     */
    public static final int A_RESET_POSITION = 1124;
    public static final int A_PLAY_VIDEO = 1125;
    public static final int A_PAUSE_VIDEO = 1126;
    public static final int A_HAS_PRESENTATION = 1127;
    public static final int A_OPEN_PRESENTATION = 1128;
    public static final int A_INIT_PRESENTATION = 5927;
    public static final int A_NEXT_PAGE = 1489;
    public static final int A_PREVIOUS_PAGE = 2548;
    public static final int A_PAGE_NR = 4732;
    public static final int A_START_PRESENTATION = 6532;
    public static final int A_STOP_PRESENTATION = 6749;
    public static final int A_BLACK_PAGE = 3971;
    public static final int A_WHITE_PAGE = 4128;
    public static final int A_PRESENTATION_HASH = 1129;
    public static final int A_RETRIEVE_FULL_IMAGE = 1123;
    public static final int A_GET_PC_FILE = 1131;
    public static final int A_PC_FILE_SIZE = 1130;
    public static final int A_SEND_FILE = 1132;
    public static final int A_PC_FILE_NAME = 1133;

    /**
     * PC instructions.
     */
    @Deprecated
    public static final int P_PAGE_COUNT = 7412;
    /**
     * Result codes, adjacent to each other at 4589 and 4590 and apart from every instruction code.
     */
    public static final int SUCCESS = 4589;
    public static final int FILE_NOT_FOUND = 4590;
}
