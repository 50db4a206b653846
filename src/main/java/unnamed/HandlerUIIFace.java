package unnamed;

/**
 * What the MIDlet offers the UI: its first screen and its exit.
 */
public interface HandlerUIIFace {
  void startPoint();

  void exitApp();
}
