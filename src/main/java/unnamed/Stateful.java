/*
 * Contract for objects with an int state, per-slot active flags and reset.
 */
package unnamed;

public interface Stateful {
    void setActive(boolean active, int slot);

    void setState(int value);

    int getState();

    void reset();
}
