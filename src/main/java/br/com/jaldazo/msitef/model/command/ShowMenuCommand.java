/*
 * Command that binds one RotinasClisitef instance so that a later execute() call runs its
 * showMenu() step on it.
 */
package br.com.jaldazo.msitef.model.command;

import br.com.jaldazo.msitef.model.RotinasClisitef;

public class ShowMenuCommand implements ClisitefCommand {

    private RotinasClisitef actualActivity;

    public ShowMenuCommand(RotinasClisitef actualActivity) {
        this.actualActivity = actualActivity;
    }

    @Override
    public void execute() {
        this.actualActivity.showMenu();
    }
}
