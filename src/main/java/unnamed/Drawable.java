/*
 * Something that draws itself and gives the y used for depth ordering.
 */
package unnamed;

public interface Drawable
{
    void draw();

    int getY();
}
