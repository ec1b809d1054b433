// Stand-in for the fabric-permissions-api's Permissions: a permission the stand-in server granted the player, else the default.
package me.lucko.fabric.api.permissions.v0;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_2168;

public final class Permissions {
    private static final Set<String> granted = ConcurrentHashMap.newKeySet();

    private Permissions() {
    }

    public static boolean check(class_2168 source, String permission, boolean defaultValue) {
        class_1297 entity = source.method_9228();
        return entity != null && granted.contains(entity.method_5667() + " " + permission) || defaultValue;
    }

    /** What the stand-in server's "grant" line does. */
    public static void grant(UUID player, String permission) {
        granted.add(player + " " + permission);
    }
}
