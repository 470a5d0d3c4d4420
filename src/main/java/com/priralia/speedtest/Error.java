/*
 * Collects test errors in the static errorList, each with a code made from the command and the
 * test phase. errorList is never assigned here, so it must be created before errorLogging is
 * called.
 */
package com.priralia.speedtest;

import java.util.ArrayList;

public class Error
{
    int type;
    long timestamp;
    String description;
    public static ArrayList<Error> errorList;
    private static int errCnt;


    public Error(int type, long timestamp, String description)
    {
        this.type = type;
        this.timestamp = timestamp;
        this.description = description;
    }

    /**
     * Commands 0 to 4 add 100 to 500 to testPhase; for example, command 2 in phase 3 gives code
     * 303. Other commands add nothing. errCnt is incremented only in cases 0 to 3.
     */
    public static void errorLogging(int command, int testPhase, String message, long timestamp)
    {
        switch (command)
        {
            case 0:
                errorList.add(new Error((testPhase + 100), timestamp, message));
                errCnt++;
                break;
            case 1:
                errorList.add(new Error((testPhase + 200), timestamp, message));
                errCnt++;
                break;
            case 2:
                errorList.add(new Error((testPhase + 300), timestamp, message));
                errCnt++;
                break;
            case 3:
                errorList.add(new Error((testPhase + 400), timestamp, message));
                errCnt++;
                break;
            case 4:
                errorList.add(new Error((testPhase + 500), timestamp, message));
                break;

        }
    }

}
