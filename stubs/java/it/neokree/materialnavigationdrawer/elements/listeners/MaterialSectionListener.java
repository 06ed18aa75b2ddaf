/*
 * Stand-in for the MaterialNavigationDrawer library's section listener (it.neokree), written for this
 * project from its caller MainActivity.
 */
package it.neokree.materialnavigationdrawer.elements.listeners;

import it.neokree.materialnavigationdrawer.elements.MaterialSection;

public interface MaterialSectionListener {

    /** The section was tapped in the drawer. */
    void onClick(MaterialSection section);
}
