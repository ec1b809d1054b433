// Stand-in for Fabric's DedicatedServerModInitializer: the `server` entrypoint of fabric.mod.json.
package net.fabricmc.api;

public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
