package lib;

/**
 * Base of the suite's MIDlets; the host starts them as MIDP MIDlets.
 */
public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}
