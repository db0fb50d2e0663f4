/*
 * Immutable pair of an option's shown text and the param reported when it is chosen.
 */
package com.jalberix.wialon_client.ui.commands.views;

public final class Value {

    final String displayed;
    final String param;

    public Value(String displayed, String param) {
        this.displayed = displayed;
        this.param = param;
    }
}
