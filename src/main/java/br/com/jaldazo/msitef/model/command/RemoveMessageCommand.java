/*
 * Command that binds one RotinasClisitef instance so that a later execute() call runs its
 * removeMessage() step on that instance.
 */
package br.com.jaldazo.msitef.model.command;

import br.com.jaldazo.msitef.model.RotinasClisitef;

public class RemoveMessageCommand implements ClisitefCommand {

    private RotinasClisitef actualActivity;

    public RemoveMessageCommand(RotinasClisitef actualActivity) {
        this.actualActivity = actualActivity;
    }

    @Override
    public void execute() {
        this.actualActivity.removeMessage();
    }
}
