/*
 * Holds one row of a provider list. The name, subtitle, JSON and owning screen are fixed at
 * construction. The display fields below are mutable and filled in one by one afterwards.
 */
package messages;

import org.json.JSONObject;

import app.screens.BaseListScreen;

/**
 * One provider row of a provider list: name, subtitle, the provider's flags and labels, and the
 * served provider data; a tap opens the provider's profile on its screen.
 */
public class ProviderCell {
	public final String title;
	public final String subtitle;
	public final JSONObject rawData;
	public final BaseListScreen listener;
	/**
	 * The text fields start empty rather than null, so a field that is never set still shows as
	 * empty text.
	 */
	public String locationSubtitle = "";
	public String availableNow = "";
	/**
	 * These flags stay false until they are set.
	 */
	public boolean bhAcceptsVideo;
	public boolean bhCanPrescribe;
	public boolean bhIsPsychiatrist;
	public boolean bhNotAcceptingNewPatients;
	public String profileImage = "";
	public String graySubtitle = "";
	public String vpcpLabel = "";
	public String vpcpTooltip = "";

	public ProviderCell(String title, String subtitle, JSONObject rawData, BaseListScreen listener) {
		this.title = title;
		this.subtitle = subtitle;
		this.rawData = rawData;
		this.listener = listener;
	}
}
