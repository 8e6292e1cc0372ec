/*
 * Turns the controller name a served screen asks for into a new controller instance. The
 * constructor fills a name-to-supplier map once, and register can add or replace entries later.
 * create looks the name up and calls the supplier, so every call yields a fresh object rather than
 * a shared one. A null name or one missing from the map falls back to a plain ScreenController, so
 * creation never fails on an unknown name.
 */
package screens;

import java.util.HashMap;
import java.util.function.Supplier;

/**
 * Creates the controller that a served screen names in its osController: the controller's class
 * simple name unless the controller gives another.
 */
public class ScreenFactory {
	/**
	 * Holds one supplier per name, so registering the same name again replaces the earlier entry.
	 */
	private final HashMap<String, Supplier<ScreenController>> controllers = new HashMap<>();

	/**
	 * These keys must match the names screens are served with; a screen naming "ChatScreen" gets a
	 * new ChatScreen.
	 */
	public ScreenFactory() {
		register("ScreenController", ScreenController::new);
		register("MenuController", app.screens.MenuController::new);
		register("AllergyEntryScreen", app.screens.AllergyEntryScreen::new);
		register("BiometricsScreen", app.screens.BiometricsScreen::new);
		register("BlockingViewController", app.screens.BlockingViewController::new);
		register("WaitingRoomViewController", app.waitingroom.WaitingRoomViewController::new);
		register("VideoVisitActivity", app.screens.VideoVisitActivity::new);
		register("ServiceRequestController", app.screens.ServiceRequestController::new);
		register("BaseListScreen", app.screens.BaseListScreen::new);
		register("BhProviderListScreen", app.screens.BhProviderListScreen::new);
		register("FilesListController", app.screens.FilesListController::new);
		register("ConsultationListScreen", app.screens.ConsultationListScreen::new);
		register("ConfirmScreen", app.screens.ConfirmScreen::new);
		// This key is read from a field of the controller instead of being written out, so the
		// entry follows whatever name that class declares.
		register(app.screens.BiometricsController.controllerName, app.screens.BiometricsController::new);
		register("PharmacySectionsScreen", app.screens.PharmacySectionsScreen::new);
		register("OnDemandConsultScreen", app.screens.OnDemandConsultScreen::new);
		register("ReportProblemScreen", app.screens.ReportProblemScreen::new);
		register("ProviderSearchScreen", app.screens.ProviderSearchScreen::new);
		register("ProviderEditScreen", app.screens.ProviderEditScreen::new);
		register("InvoiceListScreen", app.screens.InvoiceListScreen::new);
		register("PhoneFaxScreen", app.screens.PhoneFaxScreen::new);
		register("SolteTixController", app.screens.SolteTixController::new);
		register("ServerSwitchScreen", app.screens.ServerSwitchScreen::new);
		register("ScheduleDateScreen", app.screens.ScheduleDateScreen::new);
		register("MedicationEntryScreen", app.screens.MedicationEntryScreen::new);
		register("MyMedicalHistoryScreen", app.screens.MyMedicalHistoryScreen::new);
		register("TreatmentEditScreen", app.screens.TreatmentEditScreen::new);
		register("TreatmentEntryScreen", app.screens.TreatmentEntryScreen::new);
		register("LocationAlertsScreen", app.screens.LocationAlertsScreen::new);
		register("FilterScreen", app.screens.FilterScreen::new);
		register("ProviderDetailsScreen", app.screens.ProviderDetailsScreen::new);
		register("PharmacyMapScreen", app.screens.PharmacyMapScreen::new);
		register("PharmacyResultController", app.screens.PharmacyResultController::new);
		register("ProgressLineScreen", app.screens.ProgressLineScreen::new);
		register("PhotoUploadScreen", app.screens.PhotoUploadScreen::new);
		register("PhotoUploadController", app.screens.PhotoUploadController::new);
		register("PcpScreen", app.screens.PcpScreen::new);
		register("ChatScreen", app.screens.ChatScreen::new);
		register("PaymentScreen", screens.PaymentScreen::new);
		register("CysaRexScreen", cysarex.CysaRexScreen::new);
		register("AppointmentTimesController", app.screens.AppointmentTimesController::new);
		register("ConsultSearchController", app.screens.ConsultSearchController::new);
	}

	/**
	 * Can run after construction to add a controller or override a built-in one; the last
	 * registration for a name wins.
	 */
	public void register(String name, Supplier<ScreenController> controller) {
		controllers.put(name, controller);
	}

	/**
	 * A new controller of the given name; a name that no controller has gets the plain one.
	 */
	public ScreenController create(String name) {
		// A null name goes straight to the fallback without a lookup.
		Supplier<ScreenController> controller = name == null ? null : controllers.get(name);
		// The supplier runs on each call, so two creates of the same name give two separate
		// controllers; create("Unknown") returns a new ScreenController.
		return controller != null ? controller.get() : new ScreenController();
	}
}
