package beldetia.alchemist.utils.menu;

/**
 * Marks an action of an Alchemist application: the application's configurer stores the
 * application instance in it under {@code AlchemistApplication.PROPERTY_KEY_APP_INSTANCE}.
 */
public interface AlchemistAction {
}
