package com.sollario.infinity.components.viewmaker;

import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.fragments.TemplateFragment;

/**
 * Makes the views of a template fragment, and owns the minions that handle their events.
 */
public class ViewMaker {
	public EventMinion eventMinion;

	public ViewMaker(TemplateFragment fragment) {
		eventMinion = new EventMinion(fragment);
	}
}
