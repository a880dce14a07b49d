package com.adventnet.sym.adsm.common.server.automation.orchestration;

/**
 * One macro of an orchestration message: the text between a pair of '%' marks, written as
 * prefix.name. The prefix names the source of the value ("ad", "m365", "env", "api", "act", "fx",
 * or the id of the webhook whose response holds it); the name is everything after the first dot,
 * so it may itself hold dots or nested #%...%# macros. Text without a dot is a name with an empty
 * prefix.
 */
public class Macro {

    private final String macro;
    private final String prefix;
    private final String name;

    public Macro(String macro) {
        // Null reads as empty text, with an empty prefix and an empty name.
        this.macro = macro == null ? "" : macro;
        // Only the first dot splits: "ad.a.b" gives prefix "ad" and name "a.b"; ".x" gives an
        // empty prefix and name "x".
        int dotIndex = this.macro.indexOf('.');
        if (dotIndex >= 0) {
            this.prefix = this.macro.substring(0, dotIndex);
            this.name = this.macro.substring(dotIndex + 1);
        } else {
            this.prefix = "";
            this.name = this.macro;
        }
    }

    /** The whole macro text, without the '%' marks. */
    public String getMacro() {
        return macro;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash use the whole text, case included, so "ad.x" and "AD.x" are different
        // macros.
        return other instanceof Macro && ((Macro) other).macro.equals(macro);
    }

    @Override
    public int hashCode() {
        return macro.hashCode();
    }

    @Override
    public String toString() {
        return "%" + macro + "%";
    }
}
