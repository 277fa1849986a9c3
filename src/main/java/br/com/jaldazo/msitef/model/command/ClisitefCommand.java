/*
 * A single parameterless action that implementations run through execute().
 */
package br.com.jaldazo.msitef.model.command;

public interface ClisitefCommand {
    public void execute();
}
