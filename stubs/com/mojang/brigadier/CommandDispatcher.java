// Stand-in for brigadier's CommandDispatcher: holds the registered trees and runs a typed command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    // Walks the trees word by word. A node whose requirement fails for the source is not seen at
    // all, so a command the source may not use reads as unknown.
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        List<ArgumentBuilder<S, ?>> nodes = roots;
        ArgumentBuilder<S, ?> found = null;

        for (String word : input.trim().split(" +")) {
            found = null;
            for (ArgumentBuilder<S, ?> node : nodes) {
                Object value = node.requirement.test(source) ? node.parse(word) : null;
                if (value != null) {
                    context.arguments.put(node.name, value);
                    found = node;
                    break;
                }
            }
            if (found == null) {
                break;
            }
            nodes = found.children;
        }

        if (found == null || found.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return found.command.run(context);
    }
}
