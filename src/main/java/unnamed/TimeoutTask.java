package unnamed;

import java.util.TimerTask;

/**
 * A ConnectionThread timeout: action 2 closes the secondary connection, action 3 disconnects.
 */
public class TimeoutTask extends TimerTask {
  private ConnectionThread thread;
  private int action;

  public TimeoutTask(ConnectionThread thread, int action) {
    this.thread = thread;
    this.action = action;
  }

  public void run() {
    if (this.action == 2) {
      this.thread.closeSecondary();
    } else if (this.action == 3) {
      this.thread.disconnect();
    }
  }
}
