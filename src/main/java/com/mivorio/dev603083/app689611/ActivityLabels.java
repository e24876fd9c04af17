package com.mivorio.dev603083.app689611;

import android.content.Context;

public final class ActivityLabels {
	private ActivityLabels() {
	}

	/** The label of the screen at this index of activity_000_classes, "" when there is none. */
	public static String getLabel(Context context, int index) {
		String[] labels = context.getResources().getStringArray(R.array.activity_000_labels);
		return index >= 0 && index < labels.length ? labels[index] : "";
	}
}
