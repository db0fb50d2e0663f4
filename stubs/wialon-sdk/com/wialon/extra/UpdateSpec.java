// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.extra;

/** One core/update_data_flags spec: {"type":"col"|"id"|"type","data":..,"flags":F,"mode":0 set|1 add|2 remove}. */
public class UpdateSpec {
    private String type;
    private Object data;
    private long flags;
    private int mode;

    public void setType(String type) { this.type = type; }

    public void setData(Object data) { this.data = data; }
    public void setFlags(long flags) { this.flags = flags; }
    public void setMode(int mode) { this.mode = mode; }
}
