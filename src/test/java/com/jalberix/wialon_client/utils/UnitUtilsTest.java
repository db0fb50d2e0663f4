/*
 * Checks UnitUtils.getAvailableCommands: a command is listed only if the unit's access mask holds
 * every bit of the command's mask and its name is not hidden, and a null unit yields an empty
 * list.
 */
package com.jalberix.wialon_client.utils;

import com.google.gson.JsonParser;
import com.jalberix.wialon_client.model.Command;
import com.wialon.item.Unit;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Which of a unit's commands the user may run: the rule the commands screen rests on. */
public class UnitUtilsTest {

    /**
     * Builds the unit by applying JSON with its access mask (uacl) and command list (cmds), as the
     * server would send it.
     */
    private static Unit unit(long access, String commands) {
        Unit unit = new Unit();
        unit.applyData(new JsonParser().parse("{\"id\":1,\"nm\":\"u\",\"uacl\":" + access + ",\"cmds\":" + commands + "}")
                .getAsJsonObject(), false);
        return unit;
    }

    private static List<String> names(List<Command> commands) {
        List<String> names = new ArrayList<>();
        for (Command command : commands)
            names.add(command.getName());
        return names;
    }

    @Test
    public void commandsNeedTheExecuteRightAndAllTheirAccessBits() {
        String commands = "[{\"n\":\"stop\",\"c\":\"block_engine\",\"t\":\"\",\"a\":16777216,\"p\":\"\"},"
                + "{\"n\":\"Admin only\",\"c\":\"custom_msg\",\"t\":\"\",\"a\":16777219,\"p\":\"\"},"
                + "{\"n\":\"__app__hidden\",\"c\":\"custom_msg\",\"t\":\"\",\"a\":16777216,\"p\":\"\"},"
                + "{\"n\":\"Beep\",\"c\":\"custom_msg\",\"t\":\"\",\"a\":16777217,\"p\":\"\"}]";
        // The unit's access 0x1000001 is 16777217. stop needs 16777216 (0x1000000) and Beep
        // 16777217 (0x1000001), both covered; Admin only needs 16777219 (0x1000003), whose 0x2 bit
        // is missing; __app__hidden is covered but still left out by its name.
        assertEquals(List.of("Beep", "stop"), names(UnitUtils.getAvailableCommands(unit(0x1000001L, commands))));
        // 0xFFFFFF lacks the 0x1000000 bit that every command's mask holds, so nothing is listed.
        assertTrue(UnitUtils.getAvailableCommands(unit(0xFFFFFFL, commands)).isEmpty());
        assertTrue(UnitUtils.getAvailableCommands(null).isEmpty());
    }
}
