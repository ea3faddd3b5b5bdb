// Stand-in for brigadier's ArgumentType: reads one typed word.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    T parse(String word);
}
