/*
 * Declares a single callback that hands a Boolean value to its implementer.
 */
package belnotro.tremarella.interfacce;

public interface VideoInterface {
    void onDataPass(Boolean dato);
}
