// Stand-in for Brigadier's CommandDispatcher: literal commands separated by spaces.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Follows the words down the literal tree and runs the command of the last node. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        int pos = 0;
        // Only literal words split on whitespace are matched; Brigadier also parses argument
        // nodes, quoted strings and redirects.
        for (String word : input.trim().split("\\s+")) {
            CommandNode<S> next = node.getChild(word);
            if (next == null) {
                throw new CommandSyntaxException((node == root ? "Unknown or incomplete command" : "Incorrect argument for command")
                        + ", see below for error at position " + pos + ": " + input.substring(0, pos) + "<--[HERE]");
            }
            node = next;
            pos += word.length() + 1;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input + "<--[HERE]");
        return node.getCommand().run(new CommandContext<>(source));
    }
}
