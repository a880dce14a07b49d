/*
 * Abstract terminal input and output that every command handler writes through, so the same
 * handlers work with any console a subclass provides. It covers reading a line with an optional
 * prompt and mask character, printing and flushing, setting the prompt, clearing the screen and
 * adding a completer.
 */
package com.calvodex.adap.dataengine.xnode.terminal;

import java.io.IOException;

public abstract class IOHandler {

    /*****************************************************************************************************************************************************/
    /* READLINE */
    public abstract String readLine() throws IOException;

    public abstract String readLine(String prompt) throws IOException;

    public abstract String readLine(String prompt, Character mask) throws IOException;

    /*****************************************************************************************************************************************************/
    /* OUTPUT METHODS */
    public abstract void print(CharSequence p);

    public abstract void println(CharSequence p);

    public abstract void println();

    public abstract void flush();

    /*****************************************************************************************************************************************************/
    /* SET PROMPTS, CLEARSCREEN */
    public abstract void setPrompt(String p) throws IOException;

    public abstract void clearScreen() throws IOException;

    /**
     * The completer is a plain Object, so its type is up to the implementation.
     */
    public abstract void addCompleter(Object completer);

}
