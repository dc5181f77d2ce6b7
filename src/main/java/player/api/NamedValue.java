/*
 * Gives a constant a string value; the event enums implement it to supply their names.
 */
package player.api;

public interface NamedValue {
    String getValue();
}
