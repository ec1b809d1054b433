// Stand-in for Minecraft's Player under its intermediary name: an entity holding an item in each hand.
package net.minecraft;

public interface class_1657 extends class_1297 {
    /** The stack held in the hand. */
    class_1799 method_5998(class_1268 hand);
}
