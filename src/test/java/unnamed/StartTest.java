/*
 * Sets the four network properties before the MIDlet starts, since DeviceInfo reads them in its
 * constructor. The test then checks each line of the device screen and that Exit replaces the
 * current MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
  @Test
  public void deviceScreenListsTheDeviceAndExitEndsTheMidlet() throws Exception {
    System.setProperty("com.sonyericsson.net.cellid", "4711");
    System.setProperty("com.sonyericsson.net.lac", "12");
    System.setProperty("com.sonyericsson.net.mnc", "01");
    System.setProperty("com.sonyericsson.net.mcc", "262");
    // Port 1 is never contacted, because OK is not pressed.
    Phone phone = new Phone("127.0.0.1:1/");
    String screen = phone.text();
    assertTrue(phone.display().getCurrent() instanceof DeviceInfo);
    // "1.0.0" is the MIDlet-Version expected in the shipped JAD.
    for (String line : new String[] {"Version: 1.0.0", "Screen: " + DeviceInfo.screenWidth + " x " + DeviceInfo.screenHeight,
        "Cell id: 4711", "LAC: 12", "MNC: 01", "MCC: 262", "User agent: " + DeviceInfo.userAgent}) {
      assertTrue(screen, screen.contains(line));
    }
    assertTrue(DeviceInfo.screenWidth > 0 && DeviceInfo.screenHeight > 0);
    phone.press("Exit");
    // Polls for up to 5 s, 50 times 100 ms, for Exit to take effect.
    for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == phone.midlet; i++) {
      Thread.sleep(100);
    }
    assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
