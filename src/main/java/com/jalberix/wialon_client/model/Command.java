/*
 * Value object describing a command: its name, command type, connection type, a long access value,
 * a parameter string and an icon URL that can be set after construction. It is Serializable.
 * equals and hashCode both cover all six fields, icon URL included, so two instances match only
 * when every field matches.
 */
package com.jalberix.wialon_client.model;

import java.io.Serializable;

public class Command implements Serializable {
    private String name;
    private String commandType;
    private String connectionType;
    private long access;
    private String params;
    private String iconUrl;

    public Command(String name, String commandType, String connectionType, long access, String params) {
        this.name = name;
        this.commandType = commandType;
        this.connectionType = connectionType;
        this.access = access;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public long getAccess() {
        return access;
    }

    public String getParams() {
        return params;
    }

    public String getCommandType() {
        return commandType;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public int hashCode() {
        final int prime = 3;
        // The seed is 51 plus the long folded to int by subtracting its upper 32 bits. For
        // example, access = 5 gives 51 + (5 - 0) = 56; each string field then multiplies the
        // result by 3 and adds its hash, or 0 when null.
        int result = 51 + (int) (access - (access >>> 32));
        result = prime * result + getHash(name);
        result = prime * result + getHash(commandType);
        result = prime * result + getHash(connectionType);
        result = prime * result + getHash(params);
        result = prime * result + getHash(iconUrl);

        return result;
    }

    private int getHash(String string) {
        return (string == null) ? 0 : string.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        Command c = (Command) obj;
        return !(access != c.access
                || !eqls(name, c.name)
                || !eqls(commandType, c.commandType)
                || !eqls(connectionType, c.connectionType)
                || !eqls(params, c.params)
                || !eqls(iconUrl, c.iconUrl));
    }

    /**
     * Null-tolerant equality: when a is null it is true only if b is also null.
     */
    private boolean eqls(Object a, Object b) {
        return (a != null) ? a.equals(b) : a == b;
    }
}
