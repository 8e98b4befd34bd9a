package com.zenlelin.toolkit;

/**
 * Holds a target, argument and command kind for the CommandProcessor that owns it.
 */
class OptionEntry {
    protected Command command = Command.exit;
    
    protected String target = null;
    protected String argument = null;
    protected String result = null;

    final CommandProcessor owner;
    
    OptionEntry(CommandProcessor owner, Command kind, String key, String value) {
        this.owner = owner;
        this.command = kind;
        this.target = key;
        this.argument = value;
    }
}
