// Stand-in for the Wialon SDK (not served by any registry): a small working replacement with the members this app calls.
package com.wialon.item;

/** A user item (class user); its mobile apps (mapps) are a plugin over user/update_mobile_app. */
public class User extends Item {
    public enum dataFlag {
        flags(0x100), notifications(0x200), connSettings(0x400), mobileApps(0x800);

        private final long value;

        dataFlag(long value) { this.value = value; }
        public long getValue() { return value; }
    }

    public enum events { changeMobileApps }
    public ItemProperties getMobileAppsPlugin() { return plugin("mapps", "user/update_mobile_app"); }

    @Override
    protected Enum<?> pluginEvent(String key) {
        return key.equals("mapps") ? events.changeMobileApps : super.pluginEvent(key);
    }
}
