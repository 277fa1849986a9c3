/*
 * Command that binds one RotinasClisitef instance so that a later execute() call runs its
 * collectField() step on that instance.
 */
package br.com.jaldazo.msitef.model.command;

import br.com.jaldazo.msitef.model.RotinasClisitef;

public class CollectFieldCommand implements ClisitefCommand {

    private RotinasClisitef actualActivity;

    public CollectFieldCommand(RotinasClisitef actualActivity) {
        this.actualActivity = actualActivity;
    }

    @Override
    public void execute() {
        this.actualActivity.collectField();
    }
}
