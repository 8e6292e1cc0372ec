/*
 * Rebuilds entries from scratch, turning each JSON object in sections into a SectionEntry with its
 * section_title and section_subtitle and skipping items that are not objects.
 */
package app.screens;

import org.json.JSONObject;

import messages.SectionEntry;

public final class PharmacySectionsScreen extends SectionListScreen {
    /* extends */
    @Override
    public void buildEntries() {
        if (sections == null)
            return;
        entries.clear();
        for(int index=0; index< sections.length(); index++) {
            final JSONObject data   = sections.optJSONObject(index);
            if (data == null)
                continue;
            entries.add(new SectionEntry(data.optString("section_title"), data.optString("section_subtitle"), data, this));
        }
    }
}
