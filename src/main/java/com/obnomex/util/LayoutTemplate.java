/*
 * Wraps a layout id: fromLayout and then build yield the template, and each inflate makes a new
 * view tree from it.
 */
package com.obnomex.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout resource to be inflated again and again (for example the loading view shown over a
 * link while its content loads): LayoutTemplate.fromLayout(id).build().
 */
public class LayoutTemplate {

	protected final int layoutId;

	protected LayoutTemplate(int layoutId) {
		this.layoutId = layoutId;
	}

	public static LayoutTemplate fromLayout(int layoutId) {
		return new LayoutTemplate(layoutId);
	}

	public LayoutTemplate build() {
		// Hands back this same template.
		return this;
	}

	public View inflate(Context context, ViewGroup parent) {
		// With attachToRoot false the parent only supplies layout params, and the caller adds the
		// view itself.
		return LayoutInflater.from(context).inflate(layoutId, parent, false);
	}
}
