/*
 * Command that binds one RotinasClisitef instance so that a later execute() call runs its
 * showHeader() step on that instance.
 */
package br.com.jaldazo.msitef.model.command;

import br.com.jaldazo.msitef.model.RotinasClisitef;

public class ShowHeaderCommand implements ClisitefCommand {

    private RotinasClisitef actualActivity;

    public ShowHeaderCommand(RotinasClisitef actualActivity) {
        this.actualActivity = actualActivity;
    }

    @Override
    public void execute() {
        this.actualActivity.showHeader();
    }
}
