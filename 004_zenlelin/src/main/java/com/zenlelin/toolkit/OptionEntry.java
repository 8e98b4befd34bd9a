package com.zenlelin.toolkit;

/**
 * Holds a key, value and command kind for the CommandThread that owns it.
 */
class OptionEntry {
    protected CommandType kind = CommandType.exit;
    
    protected String key = null;
    protected String value = null;
    protected String label = null;

    final CommandThread owner;
    
    OptionEntry(CommandThread owner, CommandType kind, String key, String value) {
        this.owner = owner;
        this.kind = kind;
        this.key = key;
        this.value = value;
    }
}
