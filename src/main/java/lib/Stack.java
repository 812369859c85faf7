package lib;

import java.util.Vector;

/**
 * Base of a package's Static: classes register their ids in the Vector, and the two switches call
 * each registered class's own cinitclone and clears.
 */
public abstract class Stack {
  /**
   * The subclass passes its own static list, which keeps its ids in the order the classes loaded.
   */
  protected final Vector classes;

  protected Stack(Vector classes) {
    this.classes = classes;
  }

  public abstract void cinitclones(int id);

  public abstract void clears(int id);
}
