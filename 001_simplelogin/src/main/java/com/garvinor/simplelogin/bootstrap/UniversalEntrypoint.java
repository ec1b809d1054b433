/*
 * Registers under the id "simplelogin" for both Forge and NeoForge, and its constructor hands off
 * to the selected adapter.
 */
package com.garvinor.simplelogin.bootstrap;

import net.minecraftforge.fml.common.Mod;

@Mod("simplelogin")
@net.neoforged.fml.common.Mod("simplelogin")
public final class UniversalEntrypoint {

    public UniversalEntrypoint() {
        AdapterSelection.initialize();
    }
}
