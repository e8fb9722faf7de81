/*
 * Plain holder for the identifiers of one CAN request, with the response size for two of the
 * identifiers, the source component and a start byte and start bit. Every field is an int that
 * defaults to 0, and nothing here validates ranges or checks that the fields fit together.
 */
package com.cat.csmw_ble.data_model;

public class CanRequestPropertyID {
    private int pgn;
    private int pid;
    private int spn;
    /**
     * The response size for the pid request, kept apart from the spn size below so the two can
     * differ.
     */
    private int pidResponceSize;
    private int spnResponceSize;
    private int sourceComponent;
    /**
     * Together with spnStartByte, this gives a starting position as a byte index plus a bit index.
     * This class does not combine them.
     */
    private int spnStartBit;
    private int spnStartByte;

    public int getPgn() {
        return pgn;
    }

    public void setPgn(int pgn) {
        this.pgn = pgn;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getSpn() {
        return spn;
    }

    public void setSpn(int spn) {
        this.spn = spn;
    }

    public int getPidResponceSize() {
        return pidResponceSize;
    }

    public void setPidResponceSize(int pidResponceSize) {
        this.pidResponceSize = pidResponceSize;
    }

    public int getSpnResponceSize() {
        return spnResponceSize;
    }

    public void setSpnResponceSize(int spnResponceSize) {
        this.spnResponceSize = spnResponceSize;
    }

    public int getSourceComponent() {
        return sourceComponent;
    }

    public void setSourceComponent(int sourceComponent) {
        this.sourceComponent = sourceComponent;
    }

    public int getSpnStartBit() {
        return spnStartBit;
    }

    public void setSpnStartBit(int spnStartBit) {
        this.spnStartBit = spnStartBit;
    }

    public int getSpnStartByte() {
        return spnStartByte;
    }

    public void setSpnStartByte(int spnStartByte) {
        this.spnStartByte = spnStartByte;
    }
}
