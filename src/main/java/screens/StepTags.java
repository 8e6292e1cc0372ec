/*
 * Attaches each field's progress value to its view as a tag, where progress views can read it
 * later. tag must run after the fields' views exist, because fields without a view are skipped.
 */
package screens;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;

/**
 * The tags of step views: a bullet of a stepped screen carries the progress (percent) that its
 * step stands for, served as its field data "step_percent".
 */
public final class StepTags {
	private StepTags() {
	}

	public static final class Step {
		public final float percent;

		public Step(float percent) {
			this.percent = percent;
		}
	}

	/** Tags the view of each field of the screen that gives a step_percent. */
	public static void tag(FormScreen screen) {
		for (FormField field : screen.fields) {
			Object percent = field.data.get("step_percent");
			// Only numeric values count: a string "50" or a field with no view leaves the tag
			// unchanged.
			if (percent instanceof Number && field.view != null) {
				field.view.setTag(new Step(((Number) percent).floatValue()));
			}
		}
	}
}
