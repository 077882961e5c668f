/*
 * A single non-final int identifier, 2131755008, matching its name.
 */
package app.resources.ids;

public abstract class MipmapIds {

    public static int mipmap_2131755008 = 2131755008;

}
