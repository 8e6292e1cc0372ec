/*
 * Collects an allergy entry from the form, hands it to the modal delegate and then returns to the
 * medical history screen. bindScreen attaches saveAllergy to the add button. saveAllergy takes the
 * reactant from screen_data when a list item was picked, and otherwise from the reactant text
 * field. It also reads the reaction text and the status switch, then passes everything to the
 * AllergyCallback.
 */
package app.screens;

import android.view.View;

import app.ui.AppUtils;

import com.gardafen.members.sdk.views.SwitchCellView;
import com.gardafen.members.sdk.views.TdFormField;

import com.gardafen.members.sdk.data.FormScreen;

import org.json.JSONObject;

import screens.ScreenController;

public final class AllergyEntryScreen extends ScreenController {

	
	/**
	 * Returns without saving if validation fails. A picked list item supplies a name and code but
	 * no id.
	 */
	private void saveAllergy(){
		activity.hideKeyboard();
		if(!validateForm()){
			return;
		}
		
		View view			=	fieldViews.get("allergy_reactantName");
		String reactantId	=	"";
		String reactantNm	=	"";
		String code			=	"";
		boolean nameFromList	=	false;
		
		Object screenData	=	formScreen.data.get("screen_data");
		if(screenData != null && screenData instanceof JSONObject){
			nameFromList	=	true;
			JSONObject item	=	(JSONObject)screenData;
			reactantNm		=	item.optString("name");
			code			=	item.optString("code");
		}else if(view != null && view instanceof TdFormField){
			TdFormField field	=	(TdFormField)view;
			reactantId			=	field.getFieldValue();
			reactantNm			=	field.getText();
		}
		
		String reactionNm		=	"";
		view					=	fieldViews.get("allergy_reaction");
		if(view != null && view instanceof TdFormField){
			TdFormField field	=	(TdFormField)view;
			reactionNm			=	field.getText();
		}
		
		boolean statusQuestion	=	false;
		view					=	fieldViews.get("statusQuestion");
		if(view != null && view instanceof SwitchCellView){
			statusQuestion		=	((SwitchCellView)view).isChecked();
		}
		
		// A list pick, or a free-text field with no field value, sends the name as the id. For
		// example, picking {"name":"Peanut","code":"X"} sends id "Peanut".
		if(reactantId.isEmpty()){
			reactantId			=	reactantNm;
		}
		
		if(formScreen.modalDelegate != null && formScreen.modalDelegate instanceof ScreenCallbacks.AllergyCallback){
			((ScreenCallbacks.AllergyCallback)formScreen.modalDelegate).onSave(reactantId, reactantNm, code, reactionNm, nameFromList, statusQuestion);
		}
		// The screen switch is posted 100 ms later on the activity handler, so the callback has
		// already run.
		activity.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				navigator.openScreen(true, false, "MyMedicalHistory");
			}
		}, 100);
	}
	
	@Override
	public void bindScreen(FormScreen screen) {
		// The addButton lookup follows the base bind. If no such view exists, nothing triggers a
		// save.
		super.bindScreen(screen);
		
		View view	=	fieldViews.get("addButton");
		if(view != null){
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					saveAllergy();
				}
			});
		}
	}
}
