package unnamed;

/**
 * Functions offered to templates as $util.
 */
public class UtilityFunctions {
}
