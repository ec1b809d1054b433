// Stand-in for the Fabric API's PacketSender: passed to join listeners; nothing here sends through it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
