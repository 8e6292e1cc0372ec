/*
 * Checks that the FilesList screen builds rows only for the served entries that are files. The
 * result is two rows under a "Your files" heading. Tapping list child 1 opens the FileDetail
 * screen.
 */
package app.screens;

import static org.junit.Assert.assertEquals;

import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class FilesListControllerTest {
	@Test
	public void listsTheServedFilesSkippingEntriesThatAreNoFiles() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "FilesList");
		FilesListController screen = (FilesListController) activity.navigator.controller;
		// Only two of the served entries become rows; the skipped entries add no text to the
		// container.
		assertEquals(2, screen.getFileRows().size());
		assertEquals(Arrays.asList("Your files", "lab-results.pdf", "x-ray.png"), App.texts(screen.container));
		screen.getListView().getChildAt(1).performClick();
		assertEquals("FileDetail", activity.navigator.controller.formScreen.name);
	}
}
