package screens;

import java.util.HashMap;
import java.util.function.Supplier;

/**
 * Creates the controller that a served screen names in its osController: the controller's class
 * simple name unless the controller gives another.
 */
public class ScreenFactory {
	private final HashMap<String, Supplier<ScreenController>> controllers = new HashMap<>();

	public ScreenFactory() {
		register("ScreenController", ScreenController::new);
	}

	public void register(String name, Supplier<ScreenController> controller) {
		controllers.put(name, controller);
	}

	/**
	 * A new controller of the given name; a name that no controller has gets the plain one.
	 */
	public ScreenController create(String name) {
		Supplier<ScreenController> controller = name == null ? null : controllers.get(name);
		return controller != null ? controller.get() : new ScreenController();
	}
}
