// Stand-in for Brigadier's CommandNode: a literal with children and an optional command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandNode<S> {
    private final String literal;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String literal, Command<S> command) {
        this.literal = literal;
        this.command = command;
    }

    public String getLiteral() { return literal; }
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    /**
     * Replaces a child of the same literal; Brigadier merges into it instead.
     */
    public void addChild(CommandNode<S> node) { children.put(node.getLiteral(), node); }
}
