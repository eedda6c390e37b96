/*
 * Defines integer status codes and logStatus, which maps a code to its constant name as a string
 * for logging.
 */
package com.pelnenix.android.data;

public abstract class State {

    /**
     * DB_FINISHED and DB_MODIFIED share the value 0, so they cannot be told apart, and logStatus
     * reports both as "DB_MODIFIED".
     */
    public static final int DB_FINISHED = 0;
    public static final int DB_MODIFIED = 0;

    public static final int DB_UPLOADED = 1;
    public static final int DB_PLANNED_UPLOADED = 2;
    public static final int DB_PLANNED = 3;
    public static final int DB_ACTIVE = -1;


    /**
     * Codes with no matching case, such as 4, fall through the switch and return the empty string.
     */
    public static String logStatus(int status) {
        String toReturn = "";
        switch(status) {
            case DB_FINISHED:
                toReturn = "DB_MODIFIED";
                break;
            case DB_UPLOADED:
                toReturn = "DB_UPLOADED";
                break;
            case DB_PLANNED:
                toReturn = "DB_PLANNED";
                break;
            case DB_PLANNED_UPLOADED:
                toReturn = "DB_PLANNED_UPLOADED";
                break;
            case DB_ACTIVE:
                toReturn = "DB_ACTIVE";
                break;
        }
        return toReturn;
    }

}
