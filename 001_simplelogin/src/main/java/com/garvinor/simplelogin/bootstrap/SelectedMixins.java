/*
 * Mixin config plugin that defers every decision to AdapterSelection, so only the detected
 * version's mixins are listed and applied.
 */
package com.garvinor.simplelogin.bootstrap;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class SelectedMixins implements IMixinConfigPlugin {

    @Override
    public void onLoad(String mixinPackage) {
        // The call forces AdapterSelection to initialize, so a detection failure surfaces as soon
        // as the config loads.
        AdapterSelection.property("package");
    }

    @Override
    public String getRefMapperConfig() {
        String refMap = AdapterSelection.property("refmap");
        // An empty refmap entry means no refmap, which is reported as null.
        return refMap.isEmpty() ? null : refMap;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // A mixin outside the selected package throws instead of being quietly skipped.
        String prefix = AdapterSelection.property("mixinPackage") + ".";
        if (mixinClassName.startsWith(prefix)) {
            return true;
        }
        throw new IllegalStateException("Inactive SimpleLogin adapter was selected: " + mixinClassName);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // The entries are split on commas and not trimmed, so spaces around names stay part of the
        // names.
        return Arrays.asList(AdapterSelection.property("mixins").split(","));
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
