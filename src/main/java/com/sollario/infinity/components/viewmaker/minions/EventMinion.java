package com.sollario.infinity.components.viewmaker.minions;

import com.sollario.infinity.components.viewmaker.events.EventDispatcher;
import com.sollario.infinity.fragments.TemplateFragment;

/**
 * Handles the events of a template's views through its dispatcher.
 */
public class EventMinion {
	public EventDispatcher mDispatcher;

	public EventMinion(TemplateFragment fragment) {
		mDispatcher = new EventDispatcher(fragment);
	}
}
