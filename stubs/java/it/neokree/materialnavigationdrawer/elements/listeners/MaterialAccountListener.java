/*
 * Stand-in for the MaterialNavigationDrawer library's account listener (it.neokree), written for this
 * project from its caller MainActivity.
 */
package it.neokree.materialnavigationdrawer.elements.listeners;

import it.neokree.materialnavigationdrawer.elements.MaterialAccount;

public interface MaterialAccountListener {

    /** The account header was tapped. */
    void onAccountOpening(MaterialAccount account);

    /** Another account became the current one (this stand-in shows one account, so it never calls this). */
    void onChangeAccount(MaterialAccount newAccount);
}
