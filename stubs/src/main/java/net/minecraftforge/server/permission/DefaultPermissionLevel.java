// Stand-in for Forge 1.17's DefaultPermissionLevel: who holds a registered node by default.
package net.minecraftforge.server.permission;

public enum DefaultPermissionLevel { ALL, OP, NONE }
