/*
 * Only a holder for the ActionHandler callback: the private constructor keeps it from being made,
 * and form screens implement the interface.
 */
package app.screens;

import messages.ListItem;

/**
 * What a form screen does with an item picked for it on a list screen opened from it.
 */
public final class FormActions {
	private FormActions() {
	}

	/** A form that fills its provider fields from a picked provider (the list item's rawData.provider). */
	public interface ActionHandler {
		void populateProviderFields(ListItem selection);
	}
}
