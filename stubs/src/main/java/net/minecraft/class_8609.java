// Stand-in for Minecraft's ServerCommonPacketListenerImpl under its intermediary name: the target of 006's ConnectionAccessor.
package net.minecraft;

public abstract class class_8609 {
    /** The connection. */
    protected class_2535 field_45013;
}
