/*
 * Builds inbox and file rows from JSON and checks that each row exposes the JSON's fields and
 * keeps the very JSON object it was built from. An inbox row also defaults to selectable with no
 * accessory and no position.
 */
package messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.SpannableStringBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.gardafen.members.sdk.data.FileData;

import inbox.MessageV2;

@RunWith(RobolectricTestRunner.class)
public class MessageRowsTest {
	@Test
	public void inboxMessagesAndFilesMakeRowsOfTheirData() throws Exception {
		JSONObject served = new JSONObject("{title:'T', subtitle:'S', id:7}");
		MessageInboxTableRowData row = new MessageInboxTableRowData(new MessageV2(served), null, null, name -> 0);
		assertEquals("T", row.getTitle());
		// The subtitle comes back as a spannable rather than a plain string, so callers compare it
		// through toString.
		assertTrue(row.getSubtitle() instanceof SpannableStringBuilder);
		assertEquals("S", row.getSubtitle().toString());
		assertSame(served, row.getRawData());
		assertTrue(row.getSelectable());
		assertNull(row.getAccessory());
		assertNull(row.getRowPosition());

		JSONObject file = new JSONObject("{filename:'a.pdf'}");
		FileMessageRowData fileRow = new FileMessageRowData(FileData.JsonDeserializer.INSTANCE.fromJson(file), new screens.ScreenController());
		assertEquals("a.pdf", fileRow.getTitle());
		// A file with only a filename still gets a non-null subtitle whose text is empty.
		assertEquals("", fileRow.getSubtitle().toString());
		assertSame(file, fileRow.getRawData());
	}
}
