// Stand-in of the host (Minecraft / Forge) for this project: Brigadier's dispatcher (register a tree, parse and run a line).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    public static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    public static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the root's child under this name, which is the earlier node when names merge.
        // Brigadier returns the freshly built node instead.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    /** Parses the whole line against the tree (nodes the source may not use are invisible) and runs the command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Unlike Brigadier, the first full match found depth-first runs at once. This stub has no
        // redirects, forks, result consumers or reusable parse results.
        Match<S> match = parse(root, new StringReader(input), source, new LinkedHashMap<>());
        return match.command.run(new CommandContext<>(source, input, match.arguments));
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments) {
    }

    private Match<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            CommandSyntaxException failure;
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(reader);
                if (!reader.canRead()) {
                    if (child.getCommand() != null) return new Match<>(child.getCommand(), childArguments);
                    throw UNKNOWN_COMMAND.createWithContext(reader);
                }
                reader.skip();
                if (!reader.canRead()) throw UNKNOWN_ARGUMENT.createWithContext(reader);
                return parse(child, reader, source, childArguments);
            } catch (CommandSyntaxException e) {
                failure = e;
            }
            if (best == null || failure.getCursor() > best.getCursor()) best = failure;
        }
        if (best != null) throw best;
        reader.setCursor(start);
        throw (node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
    }
}
