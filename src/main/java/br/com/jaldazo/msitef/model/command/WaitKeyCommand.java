/*
 * Command that binds one RotinasClisitef instance so that a later execute() call runs its
 * waitKey() step on it.
 */
package br.com.jaldazo.msitef.model.command;

import br.com.jaldazo.msitef.model.RotinasClisitef;

public class WaitKeyCommand implements ClisitefCommand {

    private RotinasClisitef actualActivity;

    public WaitKeyCommand(RotinasClisitef actualActivity) {
        this.actualActivity = actualActivity;
    }

    @Override
    public void execute() {
        this.actualActivity.waitKey();
    }

}
