// Stand-in for the Fabric API's UseItemCallback: the first listener answering other than PASS decides, else PASS.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

public interface UseItemCallback {
    Event<UseItemCallback> EVENT = new Event<>(l -> (p, w, h) -> {
        for (UseItemCallback c : l) {
            class_1271<class_1799> r = c.interact(p, w, h);
            if (r.method_5467() != class_1269.field_5811) return r;
        }
        return class_1271.method_22430(p.method_5998(h));
    });

    class_1271<class_1799> interact(class_1657 player, class_1937 world, class_1268 hand);
}
