/*
 * Command that binds one RotinasClisitef instance so that a later execute() call runs its
 * fillOutField() step on that instance.
 */
package br.com.jaldazo.msitef.model.command;

import br.com.jaldazo.msitef.model.RotinasClisitef;

public class FillOutFieldCommand implements ClisitefCommand {

    private RotinasClisitef actualActivity;

    public FillOutFieldCommand(RotinasClisitef actualActivity) {
        this.actualActivity = actualActivity;
    }

    @Override
    public void execute() {
        this.actualActivity.fillOutField();
    }
}
