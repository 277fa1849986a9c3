/*
 * Command that binds one RotinasClisitef instance so that a later execute() call runs its
 * showMessage() step on that instance.
 */
package br.com.jaldazo.msitef.model.command;

import br.com.jaldazo.msitef.model.RotinasClisitef;

public class ShowMessageCommand implements ClisitefCommand {

    private RotinasClisitef actualActivity;

    public ShowMessageCommand(RotinasClisitef actualActivity) {
        this.actualActivity = actualActivity;
    }

    @Override
    public void execute() {
        this.actualActivity.showMessage();
    }
}
