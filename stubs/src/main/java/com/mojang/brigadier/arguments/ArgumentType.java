// Stand-in for Brigadier's ArgumentType: here an argument always takes the rest of the input.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    T parse(String rest);
}
