/*
 * Lets the user pick the API server the app talks to. onAction routes "switchServer" to
 * applyServerSelection, and bindScreen shows the current base URL in the currentServer field.
 * applyServerSelection turns the environment choice into a URL. If it differs from
 * ApiClient.baseUrl, the new URL is stored in preferences and cached SDK state is reset.
 */
package app.screens;

import android.view.View;

import api.ApiClient;

import app.ui.AppStartup;
import app.ui.FieldView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.TdFormField;

import screens.ScreenController;

public final class ServerSwitchScreen extends ScreenController {
	
	private void applyServerSelection(){
		View serverView	=	fieldViews.get("environment");
		if(serverView instanceof FieldView){
			// A preset choice is used as the URL directly. "Other" takes the typed URL. The
			// Cervalis variants insert the typed name into a fixed host pattern. AWS combines a
			// server name and a cluster. If the extra field view is missing, server keeps the
			// option label.
			String server	=	((FieldView)serverView).getFieldValue().toString(); 
			if(server.equals("Other")){
				serverView	=	fieldViews.get("other_server");
				if(serverView instanceof TdFormField){
					server	=	((TdFormField)serverView).getFieldValue();
				}
			}
			else if(server.equals("Other-Cervalis")){
				serverView	=	fieldViews.get("other_cervalis_server");
				if(serverView instanceof TdFormField){
					server	=	"https://mobile-api-"+ ((TdFormField)serverView).getFieldValue()+".vendor.example/";
				}
			}
			else if(server.equals("Other-Cervalis-VPN")){
				serverView	=	fieldViews.get("other_cervalis_vpn_server");
				if(serverView instanceof TdFormField){
					server	=	"https://"+ ((TdFormField)serverView).getFieldValue()+"-mobile-api.dev.us3.vendor.example/";
				}
			}
			else if(server.equals("AWS")){
			        View awsServerName	=	fieldViews.get("aws_server_name");
			        View awsServerCluster	=	fieldViews.get("aws_server_cluster");
				if((awsServerName instanceof TdFormField) && (awsServerCluster instanceof TdFormField)){
					String awsServerNameValue	=	((TdFormField)awsServerName).getFieldValue();
					String awsServerClusterValue	=	((TdFormField)awsServerCluster).getFieldValue();
					// Both AWS values must be non-empty, or server stays "AWS". A cluster of
					// "other" is replaced by the typed cluster. Name and cluster become dotted
					// host labels in that order.
					if(awsServerNameValue != null && !awsServerNameValue.isEmpty() &&
						awsServerClusterValue != null && !awsServerClusterValue.isEmpty()){
						if(awsServerClusterValue.equals("other")){
							View otherServerCluster		=	fieldViews.get("other_aws_server_cluster");
							if(otherServerCluster instanceof TdFormField){
								awsServerClusterValue	=	((TdFormField)otherServerCluster).getFieldValue();
							}
						}
						server	=	"https://mobile-api."+awsServerNameValue+"."+awsServerClusterValue+".vendorcloud.example/";
					}
				}
			}
			
			// A changed URL persists pref_server, clears the tracker and sets both
			// screen-retrieval timestamps to -1. It then marks startup not ready, refreshes
			// screens, cancels the current API call and dismisses loading.
			if(!server.equals(ApiClient.baseUrl)){
				ApiClient.baseUrl	=	server;
				GardafenSdk.setStringPreference("pref_server", ApiClient.baseUrl);
				GardafenSdk.piwikTracker				=	null;
				GardafenSdk.setLongPreference("pref_last_screens_retrieval", -1);
				GardafenSdk.setLongPreference("pref_last_screens_logged_in__retrieval", -1);
				GardafenSdk.analyticsConfig.setValue(AppStartup.AppStartupStatus.APP_STARTUP_STATUS_NOT_READY);
				activity.refreshScreens();
				GardafenSdk.apiClientInstance.cancelCall();
				activity.dismissLoading();
			}
			// The controller refresh runs even when the server did not change.
			navigator.controller.refresh();
		}
	}

	@Override
	public void onAction(String key) {
		// Every other action key goes to the base handler.
		if(key.equals("switchServer")){
			applyServerSelection();
		}
		else{
			super.onAction(key);
		}
	}

	@Override
	public void bindScreen(FormScreen screen) {
		// The title is set before the base bind, so the field shows the URL in use when the screen
		// opens.
		FormField field	=	FormField.getFieldByName(screen.fields, "currentServer");
		if(field != null){
			field.title			=	"Current Server:\n"+ApiClient.baseUrl;
		}
		super.bindScreen(screen);
	}

}
